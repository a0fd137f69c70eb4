package com.selreria.rivera;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It is Parcelable because the screens keep the item whose track info is
 * loading in their saved state and hand items to SetRingtoneService.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    /**
     * A file name under the playlist's asset folder for ASSET items, otherwise a network uri.
     */
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String shoutcastTitle;
    public TrackType type;

    /**
     * The words of the AudioNNN_track_types arrays. A PODCAST entry names a feed whose episodes
     * replace it when the playlist is expanded.
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromString(String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A network uri: it is shared in the share text and it may be downloaded.
     */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Items match when they name the same non-empty uri, so a reloaded copy of the playing item
     * still matches it.
     */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || a != null && a.matches(b);
    }

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(shoutcastTitle);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.shoutcastTitle = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    //endregion
}
