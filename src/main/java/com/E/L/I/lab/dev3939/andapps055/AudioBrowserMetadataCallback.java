/*
 * When metadata for one item arrives, it removes dialog 3, clears metadataTask and pendingItem,
 * and fills the Audio149291 activity's track-info fields. It then shows dialog 2 with scrolling
 * reset to the top and logs an analytics event.
 */
package com.E.L.I.lab.dev3939.andapps055;

final class AudioBrowserMetadataCallback implements MetadataListener {
	private final Audio149291 activity;
	private final AudioItem item;

	AudioBrowserMetadataCallback(Audio149291 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.trackInfoTitle = item.title;
		// With null metadata, artist, album and year become empty strings, so the dialog still
		// opens with the item's own title and description.
		if (metadata != null)
		{
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
};
