/*
 * One feed entry with its image, thumbnails, author and description, made Parcelable so it can be
 * written to and rebuilt from a Parcel. writeToParcel and the private Parcel constructor must
 * handle the fields in the same order, because a Parcel carries no field names. CREATOR is the
 * entry point Android uses to rebuild an instance.
 */
package com.draravel.deviantart.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MediaItem implements Parcelable {

    public String title;
    public String link;
    public String category;
    public String pubDate;
    public boolean mature;
    public AuthorInfo author;
    public DescriptionInfo description;
    public ImageInfo content;
    public List<ImageInfo> thumbnails;

    @Override
    public int describeContents() {
        return 0;
    }

    public MediaItem() {

    }

    // Constructor used for creating parcelable
    private MediaItem(Parcel in) {
        title = in.readString();
        link = in.readString();
        category = in.readString();
        pubDate = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false.
        mature = in.readByte() != 0;

        // The nested parcelables are read with this class's loader so that their classes can be
        // found.
        ClassLoader loader = getClass().getClassLoader();

        author = in.readParcelable(loader);
        description = in.readParcelable(loader);
        content = in.readParcelable(loader);

        // A null array, written when thumbnails was null, comes back as null; elements that are
        // not ImageInfo are dropped.
        Parcelable[] images = in.readParcelableArray(loader);
        if (images != null) {
            thumbnails = new ArrayList<>();
            for (Parcelable i : images) {
                if (i instanceof ImageInfo)
                    thumbnails.add((ImageInfo) i);
            }
        }
    }

    // Method to recreate a MediaItem from a Parcel object
    public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {

        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    // Write your object's data to the passed-in Parcel
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(link);
        out.writeString(category);
        out.writeString(pubDate);
        out.writeByte((byte) (mature ? 1 : 0));

        out.writeParcelable(author, flags);
        out.writeParcelable(description, flags);
        out.writeParcelable(content, flags);
        // The list is turned into a Parcelable array because the constructor reads it back with
        // readParcelableArray.
        out.writeParcelableArray(thumbnails == null ? null : thumbnails.toArray(new Parcelable[thumbnails.size()]), flags);
    }
}
