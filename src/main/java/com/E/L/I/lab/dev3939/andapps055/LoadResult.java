package com.E.L.I.lab.dev3939.andapps055;

/**
 * A stream server's status, as its 7.html page gives it. The one instance empty() returns means
 * "no status" and is recognised by identity.
 */
final class LoadResult
{
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 when no source feeds the stream (offline), otherwise online. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    LoadResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static LoadResult empty()
    {
        return EMPTY;
    }

    /** The current song's title; never null, "" when there is none. */
    String getSongTitle()
    {
        return songTitle;
    }
}
