/*
 * Metadata callback that clears the pending task, copies the item's title and description plus the
 * artist, album and year from metadata into Audio146913's track-info fields, and swaps dialog 3
 * for dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps055;

final class Audio146913MetadataListener
		implements
		MetadataListener
{

	final Audio146913 outer;
	final AudioItem item;


	Audio146913MetadataListener(Audio146913 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;
		// A null metadata result still shows the dialog, with artist, album and year set to empty
		// strings.
		if (metadata != null)
		{
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
