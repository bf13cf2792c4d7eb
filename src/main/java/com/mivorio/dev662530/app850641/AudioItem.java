/*
 * Describes one playlist track and carries it between components as a Parcelable. Identity comes
 * from url and title through areSame, not from equals. isRemote and isDownloadable both follow the
 * url being a network URL, while isAsset follows the declared type. The parcel holds all seven
 * fields in a fixed order that CREATOR reads back in the same order.
 */
package com.mivorio.dev662530.app850641;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

/**
 * One track of a playlist. Its url is a path relative to the playlist's asset folder for an asset
 * track, or a web address otherwise.
 */
public class AudioItem implements Parcelable {
    public String url;
    public TrackType type;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    /**
     * Used by CREATOR, which fills every field from the parcel.
     */
    AudioItem() {
    }

    AudioItem(String url, TrackType type, String title, String description) {
        this.url = url;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /**
     * An item that stands for "no track here"; it is the same as no real item.
     */
    public static AudioItem empty() {
        // Uses empty strings rather than nulls, with the ASSET type, so its fields can be read
        // without null checks.
        return new AudioItem("", TrackType.ASSET, "", "");
    }

    /**
     * Two items are the same track when they have the same location and title, even when they are
     * different instances (a playlist read again from its file holds new ones).
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // TextUtils.equals treats two nulls as equal, so items with null url and title match each
        // other, but a null item never matches a non-null one.
        return a == b || (a != null && b != null && TextUtils.equals(a.url, b.url) && TextUtils.equals(a.title, b.title));
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        // Only http and https addresses count, so an asset path such as "songs/a.mp3" is not
        // remote.
        return URLUtil.isNetworkUrl(url);
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        // The type is written as its name, with null kept as null, and read back through valueOf.
        out.writeString(type != null ? type.name() : null);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.url = in.readString();
            String type = in.readString();
            item.type = type != null ? TrackType.valueOf(type) : null;
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
