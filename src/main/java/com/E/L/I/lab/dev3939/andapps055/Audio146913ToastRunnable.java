/*
 * Runnable that removes dialog 3 from Audio146913 and shows a long toast saying track info could
 * not be fetched.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.widget.Toast;

final class Audio146913ToastRunnable
		implements
		Runnable
{

	final Audio146913 outer;


	Audio146913ToastRunnable(Audio146913 outer)
	{
		super();
		this.outer = outer;
	}


	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
