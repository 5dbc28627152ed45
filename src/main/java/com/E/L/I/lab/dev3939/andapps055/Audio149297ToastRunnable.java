/*
 * Closes progress dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.widget.Toast;

final class Audio149297ToastRunnable implements Runnable {
    final Audio149297 audio;

    Audio149297ToastRunnable(Audio149297 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
