package com.E.L.I.lab.dev3939.andapps055;

/**
 * Receives the result of an AssetInfoTask or FileInfoTask on the UI thread.
 */
interface MetadataListener
{
    /**
     * @param metadata the track's tags, or null when they could not be read
     */
    void onMetadata(TrackMetadata metadata);
}
