package com.E.L.I.lab.dev3939.andapps055;

import android.content.Context;

/**
 * The app's name, as used in the "listening to" share text.
 */
public class AppInfo
{
    /**
     * The string resource id of the app's label, or 0 when the label is plain text.
     */
    public static int getAppNameResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId)
    {
        if (appNameResId > 0)
        {
            return context.getString(appNameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
