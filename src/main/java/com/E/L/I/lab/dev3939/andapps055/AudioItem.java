/*
 * Describes a playlist track by its uri, display text and kind of source, with optional artist,
 * album and year, and carries it between components as a Parcelable. Source maps the words used in
 * data to constants. The is-methods decide playback and caching rules from the source alone.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: an asset file (uri relative to the playlist's folder) or a URL.
 */
public class AudioItem implements Parcelable
{
    /** The kind of a track, written in the resource arrays and the JSON file by its word. */
    public enum Source
    {
        /**
         * Only STREAM is live and only FILE can be cached; every kind except ASSET is read from a
         * URL.
         */
        ASSET("asset"), FILE("file"), STREAM("stream"), PLAYLIST("playlist");

        public final String word;

        Source(String word)
        {
            this.word = word;
        }

        public boolean isLive()
        {
            return this == STREAM;
        }

        /** An unknown word counts as a remote file. */
        public static Source of(String word)
        {
            for (Source source : values())
            {
                if (source.word.equals(word))
                {
                    return source;
                }
            }
            return FILE;
        }
    }

    /**
     * empty() returns this same object on every call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public static boolean areEqual(AudioItem a, AudioItem b)
    {
        // Two nulls count as equal; a null against an item does not.
        return (a == null) ? (b == null) : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other)
    {
        // Description, artist, album and year are ignored, so an item whose details changed still
        // counts as the same track.
        return (other != null) && Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && (source == other.source);
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /** A remote file that can be downloaded into the cache. */
    public boolean isCacheable()
    {
        return source == Source.FILE;
    }

    /** The uri is a URL. */
    public boolean isRemote()
    {
        return source != Source.ASSET;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // CREATOR must read the fields back in exactly this order.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The constant's name is written, not its word, and CREATOR turns it back with valueOf.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // The constructor takes uri, title and description in the order they were written;
            // source is filled in later, once its string is reached after the three optional
            // fields.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
