/*
 * Error path for showing track info: clears the pending task and item, fills the track-info fields
 * with the item's title and description and blank tags, then swaps dialog 3 for dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps055;

final class Audio149297ErrorRunnable implements Runnable {
    final Audio149297 audio;
    final AudioItem item;

    Audio149297ErrorRunnable(Audio149297 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.currentTask = null;
        this.audio.pendingItem = null;
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
