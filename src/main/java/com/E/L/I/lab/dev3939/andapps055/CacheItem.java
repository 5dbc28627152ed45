package com.E.L.I.lab.dev3939.andapps055;

/**
 * One entry of an audio cache file, keyed by the item's uri.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean cached;//a complete local copy exists
    public String fileName;//full path of the local copy
    public int count;//stored count, reset by rewind

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
