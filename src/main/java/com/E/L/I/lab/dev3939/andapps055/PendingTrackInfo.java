package com.E.L.I.lab.dev3939.andapps055;

/**
 * A track-info request waiting for the cache service; the screens only hold and clear it.
 */
public class PendingTrackInfo
{
}
