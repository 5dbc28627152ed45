/*
 * Shows the track-info dialog with only the item's title and description on the error path: it
 * removes dialog 3, clears the pending task and track, blanks artist, album, year and shoutcast
 * fields, and opens dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps055;

final class Audio149317ErrorRunnable implements Runnable {
    final Audio149317 outer;
    final AudioItem item;

    Audio149317ErrorRunnable(Audio149317 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @SuppressWarnings("deprecation") @Override
    public final void run() {
        // Dismiss "getting track info" dialog, and show
        // title (only).

        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingTrack = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Reset the scroll offset, then show dialog.

        outer.trackInfoScrollY = 0;
        // All fields are set before showDialog so the dialog reads finished values.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
