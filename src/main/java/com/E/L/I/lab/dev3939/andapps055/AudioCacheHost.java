package com.E.L.I.lab.dev3939.andapps055;

/**
 * Implemented by AudioCacheService. Its StatusListener hears every state change of a cache map.
 */
public interface AudioCacheHost
{
    interface StatusListener
    {
        void onStatusChanged(String id, CacheItem.CacheState state);
    }
}
