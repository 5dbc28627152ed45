package com.E.L.I.lab.dev3939.andapps055;

final class Audio149317MetadataListener implements MetadataListener {
    final Audio149317 outer;
    final AudioItem item;

    Audio149317MetadataListener(Audio149317 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @SuppressWarnings("deprecation") @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dismiss "getting track info" dialog.

        outer.removeDialog(3);
        outer.pendingTask = null;
        // The title always comes from the item, never from the metadata.
        outer.trackInfoTitle = item.title;

        // Track info is present.

        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }

        // Track info is not present.

        else {
            // Cleared so values left from an earlier track are not shown.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Clear the shoutcast track title.

        outer.trackInfoShoutcast = "";
        // The description always comes from the item.
        outer.trackInfoDescription = item.description;

        // Reset the scroll offset, then show dialog.

        outer.trackInfoScrollY = 0;
        // Flag is set before showDialog.
        outer.showingTrackInfo = true;
        outer.pendingTrack = null;
        outer.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
