package com.E.L.I.lab.dev3939.andapps055;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. It sets the screen's content view, uses the theme's action bar as the
 * toolbar (title, Up arrow, menu icon tint) and hands the toolbar colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether the screen has a parent screen in this app to navigate Up to.
     */
    public static class ParentChecker
    {
        public boolean isReachable(AndromoActivity activity, String navigationStyle)
        {
            return activity.findParentClass() != null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called with the toolbar's background and text colours; -1 means no colour.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    public void onDelayedAdLoad()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        NetworkChecker.context = getApplicationContext();
        setContentView();
        if (isToolbarEnabled())
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The screen has inflated its controls by now; they take the action bar's colour.
        if (isToolbarEnabled())
        {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    /**
     * The screens inflate their own menu, then call this. With tintIcons the action icons take
     * the toolbar's text colour.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons)
    {
        if (tintIcons)
        {
            int color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)));
            for (int i = 0; i < menu.size(); i++)
            {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null)
                {
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            Class<?> parent = findParentClass();
            if (parent != null)
            {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first class named in getParentClassNamesArray() that exists and is not this screen.
     */
    private Class<?> findParentClass()
    {
        for (String name : getParentClassNamesArray())
        {
            try
            {
                Class<?> parent = Class.forName(name);
                if (parent != getClass())
                {
                    return parent;
                }
            }
            catch (ClassNotFoundException e)
            {
            }
        }
        return null;
    }
}
