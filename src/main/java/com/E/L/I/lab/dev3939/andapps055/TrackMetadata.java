package com.E.L.I.lab.dev3939.andapps055;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year of a track; each is null when the file has no such tag.
 */
final class TrackMetadata
{
    final String artist;
    final String album;
    final String year;

    TrackMetadata(MediaMetadataRetriever retriever)
    {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
