/*
 * Parcelable track description that is passed between components. Identity is by uri alone:
 * isSameAs and areSame compare uris. The type decides whether playback opens an asset, and
 * together with the uri's scheme it decides whether a track counts as remote and whether it may be
 * cached.
 */
package com.ixdaren.acc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist folder) or an
 * http(s) URL, and also serves as the cache key.
 */
public class AudioItem implements Parcelable {

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem() {
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // A null name, written for a null type, reads back as null; any other name gives the enum
        // constant of that name.
        type = typeName != null ? TrackType.valueOf(typeName) : null;
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor's read order; type travels by its enum
        // name.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type != null ? type.name() : null);
    }

    /** The sentinel that matches no item (its uri is null). */
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // The same reference, including two nulls, counts as the same; a null first argument
        // against a non-null second does not. Two distinct items whose uris are both null never
        // match, e.g. areSame(new AudioItem(), new AudioItem()) is false.
        return a == b || (a != null && a.isSameAs(b));
    }

    boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isCacheable() {
        // e.g. an https uri with type STREAM is remote but not cacheable.
        return isRemote() && type != TrackType.STREAM;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    boolean isSameAs(AudioItem other) {
        // Exact, case-sensitive comparison of the two uris.
        return other != null && uri != null && uri.equals(other.uri);
    }
}
