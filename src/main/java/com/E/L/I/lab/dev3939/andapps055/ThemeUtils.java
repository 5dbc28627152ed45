package com.E.L.I.lab.dev3939.andapps055;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeUtils
{
    /**
     * The resource id the attribute points to in the context's theme, or 0 when it does not resolve.
     */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colour of the attribute in the context's theme (the default colour of a colour list).
     */
    public static int resolveColor(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public static Context getThemedContext(Context context, int styleResId)
    {
        return new ContextThemeWrapper(context, styleResId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getPrimaryColor(Context themedContext)
    {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour with the alpha of the theme's secondary text colour.
     */
    public static int getSecondaryColor(Context themedContext, int activeColor)
    {
        int secondary = resolveColor(themedContext, android.R.attr.textColorSecondary);
        return (secondary & 0xFF000000) | (activeColor & 0x00FFFFFF);
    }
}
