package com.E.L.I.lab.dev3939.andapps055;

final class Audio149317ResultListener implements MetadataFetchTask.ResultListener {
    final Audio149317 outer;
    final AudioItem item;

    Audio149317ResultListener(Audio149317 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        // Forwards the result together with the item this listener was created for.
        outer.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes store the url. Other errors are dropped without calling back
        // into outer.
        if (code == -3 || code == -1) {
            // Remember the url for these error codes.
            outer.lastBadTrackInfoHtml = url;
        }
    }

}
