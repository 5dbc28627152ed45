/*
 * Passes a stream's fetch result to the screen's track info display. For error codes -3 and -1 it
 * stores the failing message in the screen's lastBadHtml field.
 */
package com.E.L.I.lab.dev3939.andapps055;

final class Audio149297ResultListener implements MetadataFetchTask.ResultListener {
    final Audio149297 audio;
    final AudioItem item;

    Audio149297ResultListener(Audio149297 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message. Every other error code is dropped.
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = message;
        }
    }
}
