/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.widget.Toast;

final class Audio149491ToastRunnable implements Runnable {

    final Audio149491 owner;


    Audio149491ToastRunnable(Audio149491 owner) {
        this.owner = owner;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
