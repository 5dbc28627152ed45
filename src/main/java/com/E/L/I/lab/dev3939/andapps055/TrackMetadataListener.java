/*
 * Receives the metadata result for a track, closes dialog 3 and clears the owner's running task.
 * It then fills the track-info fields and opens dialog 2 scrolled to the top, and logs the event.
 * Title and description always come from the item; artist, album and year come from the metadata
 * when it is present, and the shoutcast field is always blank.
 */
package com.E.L.I.lab.dev3939.andapps055;

final class TrackMetadataListener implements MetadataListener {

    final Audio149322 owner;
    final AudioItem item;

    TrackMetadataListener(Audio149322 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);

        owner.metadataTask = null;

        // A null result falls back to blank artist, album and year, the same output the error
        // runnable produces.
        if (metadata != null) {
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
        } else {
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
        }

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        // Cleared after the fields are filled and before showDialog(2).
        owner.pendingTrackItem = null;
        owner.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
