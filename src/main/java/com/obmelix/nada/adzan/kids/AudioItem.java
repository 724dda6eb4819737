package com.obmelix.nada.adzan.kids;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist.
 *
 * Track types: the strings of the R.array.AudioNNNNNN_track_types arrays (one per track_files entry):
 *   "asset"    a file bundled with the app under assets/FOLDER/ (FOLDER is the playlist's folder, may be
 *              empty); the track_files entry is its file name, and {@link #uri} holds that name.
 *   "url"      an HTTP(S) audio file: played from the network, can be downloaded into the cache.
 *   "stream"   a live HTTP stream (Shoutcast/Icecast): played from the network, never downloaded.
 *   "playlist" an HTTP(S) M3U or PLS playlist: expanded into its entries when the playlist is built
 *              (see {@link Playlist.PlaylistBuilder}); never played itself.
 * An empty or unknown type is taken as "url" for an http(s) entry and as "asset" otherwise.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET("asset"), URL("url"), STREAM("stream"), PLAYLIST("playlist");

        public final String value;

        TrackType(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named by a track_types string; for an empty or unknown one, guessed from the file. */
        public static TrackType from(String type, String file) {
            String t = type != null ? type.trim().toLowerCase(Locale.US) : "";
            for (TrackType tt : values()) {
                if (tt.value.equals(t)) {
                    return tt;
                }
            }
            return isHttp(file) ? URL : ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : TrackType.from(null, uri);
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        type = TrackType.valueOf(in.readString());
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /** An item that stands for no track (empty uri). */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.URL);
    }

    static boolean isHttp(String s) {
        if (s == null) {
            return false;
        }
        String l = s.trim().toLowerCase(Locale.US);
        return l.startsWith("http://") || l.startsWith("https://");
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote audio file that can be downloaded into the cache (not a live stream). */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /** A track from the network ("url" or "stream"): its uri is an http address that can be shown and shared. */
    public boolean isRemote() {
        return type != TrackType.ASSET && isHttp(uri);
    }

    /** The same track: same uri and type. */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && uri.equals(other.uri);
    }

    /** Both null, or the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public String toString() {
        return title != null && title.length() > 0 ? title : uri;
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
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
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
