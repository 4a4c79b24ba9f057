package com.draravel.deviantart.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A feed item's description. type is "html" for markup, and content is the text itself.
 */
public class DescriptionInfo implements Parcelable {

    public String type;
    public String content;

    public DescriptionInfo() {
    }

    private DescriptionInfo(Parcel in) {
        type = in.readString();
        content = in.readString();
    }

    public static final Parcelable.Creator<DescriptionInfo> CREATOR = new Parcelable.Creator<DescriptionInfo>() {

        public DescriptionInfo createFromParcel(Parcel in) {
            return new DescriptionInfo(in);
        }

        public DescriptionInfo[] newArray(int size) {
            return new DescriptionInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type);
        out.writeString(content);
    }
}
