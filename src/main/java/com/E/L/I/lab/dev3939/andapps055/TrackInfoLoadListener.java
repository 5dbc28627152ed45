/*
 * Passes a successful metadata load on to the owner's showTrackInfo. On error it keeps the
 * returned HTML in lastBadHtml only for codes -3 and -1 and ignores other codes.
 */
package com.E.L.I.lab.dev3939.andapps055;

final class TrackInfoLoadListener implements MetadataFetchTask.ResultListener {

    final Audio149322 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio149322 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
