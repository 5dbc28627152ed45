/*
 * Launches the chosen screen through AndroidHost and waits until its list adapter has at least one
 * item. It then lays the list out at a 1080 by 1920 size so that rows exist as child views.
 * Finally it prints the texts gathered from those rows and from the player bar's three text views.
 * AndroidHost.tearDown runs in the finally block, even when the launch or the wait fails.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the screen named by -Dscreen (default Audio149491) from the manifest under
 * Robolectric, as Android launches it, and prints its title, its rows and the player bar's texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen
{
    @Test
    public void start() throws Exception
    {
        AndroidHost.setUp();
        try {
            Activity screen = AndroidHost.launch(System.getProperty("screen", "Audio149491")).get();
            RecyclerView list = screen.findViewById(R.id.recycler);
            AndroidHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            // RecyclerView makes its row views only during layout; without measure and layout,
            // getChildCount would be 0 and no rows would print.
            list.measure(1080, 1920);
            list.layout(0, 0, 1080, 1920);
            System.out.println("Title: " + screen.getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
            }
            System.out.println("Player: " + text(screen, R.id.track_title) + " | "
                    + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
        } finally {
            AndroidHost.tearDown();
        }
    }

    private static String text(Activity screen, int id)
    {
        TextView view = screen.findViewById(id);
        // A screen without this view prints an empty part rather than failing.
        return view == null ? "" : view.getText().toString();
    }

    private static String texts(View view)
    {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Each non-empty text is followed by two spaces as a separator; empty ones add
            // nothing.
            return text.length() == 0 ? "" : text + "  ";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
