/*
 * Result callback from MetadataFetchTask that hands successful results to showTrackInfo for the
 * item.
 */
package com.E.L.I.lab.dev3939.andapps055;

final class Audio146913ResultListener
		implements
		MetadataFetchTask.ResultListener
{

	final Audio146913 outer;
	final AudioItem item;


	Audio146913ResultListener(Audio146913 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void onResult(LoadResult result)
	{
		outer.showTrackInfo(item, result);
	}


	@Override
	public final void onError(String baseUrl, int error)
	{
		// Only error codes -3 and -1 record the base URL in lastBadHtml; other codes are ignored.
		switch (error)
		{
			case -3 :
			case -1 :
				outer.lastBadHtml = baseUrl;
				break;
			default :
				break;
		}
	}

}
