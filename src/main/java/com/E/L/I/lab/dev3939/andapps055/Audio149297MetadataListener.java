/*
 * Receives a track's metadata and shows it: clears the current task, fills the track-info fields
 * from the item and the metadata, then replaces dialog 3 with dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps055;

final class Audio149297MetadataListener implements MetadataListener {
    final Audio149297 audio;
    final AudioItem item;

    Audio149297MetadataListener(Audio149297 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.audio.removeDialog(3);
        this.audio.currentTask = null;
        this.audio.trackTitle = this.item.title;
        // Null metadata leaves artist, album and year as empty strings instead of null.
        if (metadata != null) {
            this.audio.trackArtist = metadata.artist;
            this.audio.trackAlbum = metadata.album;
            this.audio.trackYear = metadata.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // The fields are filled before the dialog is shown.
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
