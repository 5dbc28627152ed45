/*
 * Removes dialog 3 on the Audio149291 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.widget.Toast;

final class AudioBrowserUnableToGetTrackInfoTask implements Runnable {
	private final Audio149291 activity;

	AudioBrowserUnableToGetTrackInfoTask(Audio149291 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
