package com.E.L.I.lab.dev3939.andapps055;

import android.os.AsyncTask;

/**
 * Common type of the track info tasks. A screen keeps the running one in a field and cancels it
 * with cancel(true); a cancelled task delivers nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
