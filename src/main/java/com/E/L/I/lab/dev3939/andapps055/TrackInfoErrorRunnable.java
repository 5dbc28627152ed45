/*
 * Handles the failure path of a track-info request. It closes dialog 3 and drops the owner's task
 * and pending item, then shows dialog 2 with only the item's title and description, with the other
 * fields blank and the scroll reset. Finally it logs the error event.
 */
package com.E.L.I.lab.dev3939.andapps055;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio149322 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio149322 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.metadataTask = null;
        owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
