/*
 * Parcelable record of a track: uri, title, description and Type are set at construction, while
 * artist, album and year are optional. It also parses type words, decides whether a track is
 * cacheable, and defines track identity, which depends only on type and uri and never on title or
 * metadata.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/** One track of a playlist. It is handed to other components in intents and bundles. */
public class AudioItem implements Parcelable {

    /** Where a track comes from: the words of the R.array.*_track_types arrays. */
    public enum Type {
        ASSET, FILE, STREAM, WEB_LINK, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** "asset", "file", "stream", "web link" or "playlist", in any case; also the constant names. */
        public static Type fromName(String word) {
            // Example: " Web link " is trimmed to "Web link", upper-cased to "WEB LINK" and
            // becomes WEB_LINK. Locale.US keeps the upper-casing the same on devices in every
            // locale. An unknown word makes valueOf throw IllegalArgumentException, and a null
            // word throws NullPointerException.
            return valueOf(word.trim().toUpperCase(Locale.US).replace(' ', '_'));
        }
    }

    public String uri, title, description, artist, album, year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** Played from the asset folder playlist.folder + "/" + uri. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isWebLink() {
        return type == Type.WEB_LINK;
    }

    /** A remote file, which can be downloaded into the audio cache. */
    public boolean isCacheable() {
        return type == Type.FILE && uri != null
                && uri.toLowerCase(Locale.US).matches("https?://.*");
    }

    public boolean isSameTrack(AudioItem other) {
        // TextUtils.equals treats two null uris as equal; titles and descriptions are not
        // compared.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same track, but a null and a non-null item never do.
        return a == null ? b == null : a.isSameTrack(b);
    }

    /** A placeholder that is the same track as no real one. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel: uri, title,
        // description, type name, artist, album, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written as its constant name, and null stays null.
        out.writeString(type == null ? null : type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString(), title = in.readString(), description = in.readString();
            String type = in.readString();
            // valueOf throws when the parcel holds a name that is not a Type constant.
            AudioItem item = new AudioItem(uri, title, description, type == null ? null : Type.valueOf(type));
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
