/*
 * Fills the owner's track-info fields from the item's title and description alone, leaving artist,
 * album, year and shoutcast empty, then removes dialog 3, shows dialog 2 and logs the event.
 */
package com.E.L.I.lab.dev3939.andapps055;

final class Audio149491ErrorRunnable implements Runnable {

    final Audio149491 owner;

    final AudioItem item;


    Audio149491ErrorRunnable(Audio149491 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    /**
     * shows the track info without metadata
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Drops the task and the pending item before filling the fields.
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so it already holds when the dialog is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
