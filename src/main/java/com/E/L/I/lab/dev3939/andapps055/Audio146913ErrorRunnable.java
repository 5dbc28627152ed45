/*
 * Runnable that clears the pending fetch on Audio146913 and fills its track-info fields with only
 * the item's title and description, blanking the rest. It then swaps dialog 3 for dialog 2 and
 * logs an analytics event.
 */
package com.E.L.I.lab.dev3939.andapps055;

final class Audio146913ErrorRunnable
		implements
		Runnable
{

	final Audio146913 outer;
	final AudioItem item;


	Audio146913ErrorRunnable(Audio146913 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
