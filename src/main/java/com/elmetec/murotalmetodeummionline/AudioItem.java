package com.elmetec.murotalmetodeummionline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: an asset, a file on a server (URL) or a live stream.
 */
public class AudioItem implements Parcelable {

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public enum Type {
        ASSET, URL, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public Type type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.artist = artist;
            item.album = album;
            item.year = year;
            item.type = type;
            return item;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            item.type = (typeName != null ? Type.valueOf(typeName) : null);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * The item that stands for no track: every field is null.
     */
    public static AudioItem none() {
        return new AudioItem();
    }

    /**
     * The form in which two uris are compared: trimmed and with escapes decoded, so
     * "a%20b.mp3" and "a b.mp3" name the same track. Null stays null.
     */
    public static String normalizeUri(String uri) {
        if (uri == null)
            return null;

        return Uri.decode(uri.trim());
    }

    /**
     * Two items are the same track when both are null, or their normalized uris are equal
     * ignoring case.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == b)
            return true;

        if (a == null || b == null || a.uri == null || b.uri == null)
            return false;

        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A file on a server, which can be downloaded. A stream cannot.
     */
    public boolean isDownloadable() {
        return type == Type.URL;
    }

    /**
     * Whether the share text carries the item's link.
     */
    public boolean isUrlShown() {
        return type == Type.URL || type == Type.STREAM;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;

        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, artist, album, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type != null ? type.name() : null);
    }
}
