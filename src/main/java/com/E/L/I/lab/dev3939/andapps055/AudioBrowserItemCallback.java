/*
 * Passes a metadata fetch result for one item to the Audio149291 activity's showTrackInfo. On
 * error codes -3 or -1 it keeps the returned HTML in lastBadHtml and ignores other codes.
 */
package com.E.L.I.lab.dev3939.andapps055;

final class AudioBrowserItemCallback implements MetadataFetchTask.ResultListener {
	private final Audio149291 activity;
	private final AudioItem item;

	AudioBrowserItemCallback(Audio149291 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String lastBadHtml, int resultCode) {
		switch (resultCode)
		{
		case -3:
		case -1:
			activity.lastBadHtml = lastBadHtml;
			break;
		}
	}
};
