/*
 * Shows dialog 2 on the Audio149291 activity for one item with only its title and description,
 * blanking artist, album, year and shoutcast. Beforehand it removes dialog 3 and clears
 * metadataTask and pendingItem, and it logs an event under the error label.
 */
package com.E.L.I.lab.dev3939.andapps055;

final class AudioBrowserTrackInfoErrorTask implements Runnable {
	private final Audio149291 activity;
	private final AudioItem item;

	AudioBrowserTrackInfoErrorTask(Audio149291 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
};
