package com.E.L.I.lab.dev3939.andapps055;

/**
 * Passes the outcome of a metadata fetch back to its owner for the given item.
 */
final class Audio149491ResultListener
		implements MetadataFetchTask.ResultListener
{

    final Audio149491 owner;
	
	/**
	 * the playlist item whose track info is fetched
	 */
	final AudioItem item;
    
	
	Audio149491ResultListener(Audio149491 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    

	/**
	 * the track info has been fetched, so it is shown
	 */
	@Override
	public final void onResult(LoadResult result){
        owner.showTrackInfo(item, result);
	}
		
	
	/**
	 * the fetch failed; for the error codes -3 and -1 the response is
	 * kept
	 */
	@Override
	public final void onError(String badHtml, int code) {
		// Only codes -3 and -1 overwrite owner.lastBadHtml; other codes leave it unchanged.
		if ((code == -3) 
				|| (code == -1)) 
		{
            owner.lastBadHtml = badHtml;
		}
	}
}
