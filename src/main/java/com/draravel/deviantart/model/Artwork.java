package com.draravel.deviantart.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One Sta.sh artwork. creationTime is seconds since the epoch, as a string, and content is the
 * link to the full image.
 */
public class Artwork extends ArtworkBase implements Parcelable {

    public long stashid;

    public String keywords;

    public String creationTime;

    public String comment;

    public String content;

    public Artwork() {
    }

    private Artwork(Parcel in) {
        folderid = in.readLong();
        title = in.readString();
        thumbnail = in.readString();
        stashid = in.readLong();
        keywords = in.readString();
        creationTime = in.readString();
        comment = in.readString();
        content = in.readString();
    }

    public static final Parcelable.Creator<Artwork> CREATOR = new Parcelable.Creator<Artwork>() {

        public Artwork createFromParcel(Parcel in) {
            return new Artwork(in);
        }

        public Artwork[] newArray(int size) {
            return new Artwork[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(folderid);
        out.writeString(title);
        out.writeString(thumbnail);
        out.writeLong(stashid);
        out.writeString(keywords);
        out.writeString(creationTime);
        out.writeString(comment);
        out.writeString(content);
    }
}
