/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on the owner.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    final Audio149322 owner;

    UnableToGetTrackInfoRunnable(Audio149322 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
