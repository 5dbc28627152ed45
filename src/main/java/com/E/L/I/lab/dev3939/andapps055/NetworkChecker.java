package com.E.L.I.lab.dev3939.andapps055;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is present.
 */
public class NetworkChecker
{
    /**
     * The application context, set by AndromoActivity.onCreate. While it is unset the network
     * counts as available.
     */
    static Context context;

    public static boolean isAvailable()
    {
        if (context == null)
        {
            return true;
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
