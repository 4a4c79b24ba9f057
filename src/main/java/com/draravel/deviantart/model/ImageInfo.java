package com.draravel.deviantart.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image link with its size. Width and height are kept as the feed's strings.
 */
public class ImageInfo implements Parcelable {

    public String link;
    public String width;
    public String height;

    public ImageInfo() {
    }

    private ImageInfo(Parcel in) {
        link = in.readString();
        width = in.readString();
        height = in.readString();
    }

    public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>() {

        public ImageInfo createFromParcel(Parcel in) {
            return new ImageInfo(in);
        }

        public ImageInfo[] newArray(int size) {
            return new ImageInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(link);
        out.writeString(width);
        out.writeString(height);
    }
}
