package com.E.L.I.lab.dev3939.andapps055;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: loads no ad and leaves the ad container as it is.
 */
public class AdHelper
{
    public static void loadAd(Activity activity, LinearLayout container)
    {
    }

    public static void reset()
    {
    }
}
