package com.pelrevo.rizak;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: its texts, its location (an asset path under the playlist folder, or a
 * URL) and its type, taken from the track-types array.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Value of a live stream in the track-types array; any other value ("file") is a file. */
        static final String LIVE_STREAM_VALUE = "live_stream";

        /** Type of a track-types array value: "live_stream" (any case) or else FILE. */
        static Type fromValue(String value) {
            return value != null && LIVE_STREAM_VALUE.equalsIgnoreCase(value.trim()) ? LIVE_STREAM : FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title, description, location, album, artist, year;
    public Type type;

    public AudioItem(String title, String description, String location, Type type) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        location = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        String typeName = in.readString();
        type = typeName == null ? null : Type.valueOf(typeName);
    }

    /** A shared item with empty texts, standing in where there is no current track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when the location has no scheme: the track is an asset under the playlist folder. */
    public boolean isAsset() {
        return location != null && location.length() > 0 && !location.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*");
    }

    public boolean isRemote() {
        if (location == null) return false;
        String lower = location.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A remote file can be downloaded to the cache; a live stream never ends, so it can't. */
    public boolean isCacheable() {
        return isRemote() && (type == null || !type.isLiveStream());
    }

    public boolean isSharable() {
        return isRemote();
    }

    /** Trims the location and drops a trailing '/', so spellings of one address compare equal. */
    public static String normalizeLocation(String location) {
        if (location == null) return null;
        String s = location.trim();
        if (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** True when both are null, or both have the same location (normalized, ignoring case). */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) return a == b;
        String la = normalizeLocation(a.location);
        String lb = normalizeLocation(b.location);
        if (la == null || lb == null) return la == lb;
        return la.equalsIgnoreCase(lb);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && Objects.equals(location, other.location)
                && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist)
                && Objects.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, description, location, album, artist, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(location);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type == null ? null : type.name());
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
}
