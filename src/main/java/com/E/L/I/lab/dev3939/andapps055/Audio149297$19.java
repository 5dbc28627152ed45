package com.E.L.I.lab.dev3939.andapps055;

import android.widget.Toast;

final class Audio149297$19 implements Runnable {
    final Audio149297 audio;

    Audio149297$19(Audio149297 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
