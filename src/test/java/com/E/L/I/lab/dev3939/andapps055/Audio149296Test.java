package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio149296Test
{
    private ActivityController<Audio149296> controller;
    private Audio149296 screen;

    @Before
    public void setUp() throws Exception
    {
        AndroidHost.setUp();
        controller = AndroidHost.launch("Audio149296");
        screen = controller.get();
    }

    @After
    public void tearDown()
    {
        AndroidHost.tearDown();
    }

    @Test
    public void openShowsThePlainPlaylist() throws Exception
    {
        assertEquals("[Tone 149296, Remote file 149296, Live stream]", rows(R.id.row_title).toString());
        assertEquals("A short tone stored with the app.", rows(R.id.row_description).get(0));
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tapPlaysTheRowAndThePlayerBarFollows() throws Exception
    {
        row(0).performClick();
        AndroidHost.await(() -> "Playing".equals(rows(R.id.row_state).get(0)));
        assertEquals("Tone 149296", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    private View row(int index)
    {
        layout();
        return list().getChildAt(index);
    }

    private RecyclerView list()
    {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private void layout()
    {
        AndroidHost.idle();
        list().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 1080, 1920);
    }

    private List<String> rows(int id)
    {
        layout();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list().getChildCount(); i++) {
            texts.add(((TextView) list().getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
