/*
 * Closes dialog 3 on outer and shows a long toast saying track info is unavailable, leaving the
 * pending task and track-info fields untouched.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.widget.Toast;

final class Audio149317ToastRunnable implements Runnable {
    final Audio149317 outer;

    Audio149317ToastRunnable(Audio149317 audio) {
        outer = audio;
    }

    @SuppressWarnings("deprecation") @Override
    public final void run() {
        // Dismiss "getting track info" dialog and show error
        // message.

        outer.removeDialog(3);
        Toast.makeText(
            outer,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

}
