package com.draravel.deviantart.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The feed's author credit: name, icon link, copyright text and the link it names.
 */
public class AuthorInfo implements Parcelable {

    public String name;
    public String iconLink;
    public String copyright;
    public String copyrightLink;

    public AuthorInfo() {
    }

    private AuthorInfo(Parcel in) {
        name = in.readString();
        iconLink = in.readString();
        copyright = in.readString();
        copyrightLink = in.readString();
    }

    public static final Parcelable.Creator<AuthorInfo> CREATOR = new Parcelable.Creator<AuthorInfo>() {

        public AuthorInfo createFromParcel(Parcel in) {
            return new AuthorInfo(in);
        }

        public AuthorInfo[] newArray(int size) {
            return new AuthorInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(iconLink);
        out.writeString(copyright);
        out.writeString(copyrightLink);
    }
}
