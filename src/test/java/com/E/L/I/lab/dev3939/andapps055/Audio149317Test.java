package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
public class Audio149317Test
{
    private ActivityController<Audio149317> controller;
    private Audio149317 screen;

    @Before
    public void setUp() throws Exception
    {
        AndroidHost.setUp();
        open();
    }

    @After
    public void tearDown()
    {
        AndroidHost.tearDown();
    }

    @Test
    public void openShowsThePlaylistRows() throws Exception
    {
        assertEquals("[Tone 149317, Remote file 149317, Live stream]", rowTitles().toString());
        assertEquals("No track", text(R.id.track_title));
    }

    private void open() throws Exception
    {
        controller = AndroidHost.launch("Audio149317");
        screen = controller.get();
        layout();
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

    private List<String> rowTitles()
    {
        layout();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
