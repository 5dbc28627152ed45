/*
 * Checks how AudioListAdapter renders rows and builds their menus, with the test serving as both
 * listeners. A tap records its index in tapped, and each context menu gets one track-info item in
 * group 6 whose item id is the row index. The adapter works over a five-track playlist whose first
 * track is playing, with a cache map installed through AudioCacheService.putCacheMap. The list is
 * measured and laid out so that child i is playlist row i. Each expected list of menu group ids
 * names which actions a row of that kind offers.
 */
package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest
        implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static final String HOST = "http://localhost:8089/";
    /**
     * Row indexes reported by taps, in order.
     */
    private final List<Integer> tapped = new ArrayList<Integer>();
    private RecyclerView list;

    @Override
    public void onTrackSelected(int index)
    {
        tapped.add(index);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // Group 6 comes first in every expected list. The index as item id lets menuGroups check
        // that the adapter's items use it too.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    }

    @After
    public void tearDown()
    {
        // Clears the statically held map so that no later test sees this one's cached and
        // downloading entries.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** The group ids of the row's context menu, in order. */
    private String menuGroups(int row)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(AndroidHost.app());
        // A fresh menu is built on each call, so changes to the playlist's state show without
        // rebinding.
        list.getChildAt(row).createContextMenu(menu);
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++)
        {
            // Every item the adapter adds must carry the row index as its id, just like the
            // listener's item.
            assertEquals(row, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }

    private String states()
    {
        String states = "";
        for (int row = 0; row < list.getChildCount(); row++)
        {
            // Each row ends with "|", so rows with no state appear as empty fields, as in
            // "Playing|||".
            states += ((TextView) list.getChildAt(row).findViewById(R.id.row_state)).getText() + "|";
        }
        return states;
    }

    @Test
    public void rowsShowTheirStateTapPlaysAndTheMenuOffersWhatAppliesToTheRow()
    {
        String[] files = {"tone.mp3", HOST + "a.mp3", HOST + "stream", HOST + "b.mp3", HOST + "c.mp3"};
        String[] types = {"asset", "file", "stream", "file", "file"};
        // The file names also serve as titles and third-array values, so rows are told apart by
        // file.
        Playlist playlist = new Playlist.PlaylistBuilder("p", "P").addTracks(files, files, files, types).build();
        playlist.setCurrentIndex(0);
        // Row 0 is current and playing, which sets its bold title, its state and its pause/stop
        // menu.
        playlist.playbackState = AudioService.PlaybackState.Playing;
        AudioCacheMap cache = new AudioCacheMap(null);
        // b.mp3 counts as stored, so its row shows Downloaded and gets the stored-copy menu.
        cache.setFlag(HOST + "b.mp3", true);
        // c.mp3 is mid-download, so its row shows Downloading and gets the cancel entry.
        cache.setState(HOST + "c.mp3", CacheItem.CacheState.DOWNLOADING);
        // Installed under the cache file name the adapter reads.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);

        Context screen = new ContextThemeWrapper(AndroidHost.app(), R.style.AppTheme);
        list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        list.setAdapter(new AudioListAdapter(screen, this, this, playlist, R.layout.audio_list_row));
        // The list is sized at 1080 by 1920, which is enough for all five rows to get child views.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);

        assertEquals(Typeface.BOLD, ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getTypeface().getStyle());
        // Rows 1 and 2 have no state: a plain remote file and a live stream.
        assertEquals("Playing|||Downloaded|Downloading|", states());
        list.getChildAt(3).performClick();
        // Only the tapped row's index is reported.
        assertEquals("[3]", tapped.toString());

        // playing row: pause, stop; remote file: play, download then play, download; live stream:
        // play only; stored copy: play, rewind, delete copy; downloading: play, cancel download
        assertEquals("[6, 16, 17]", menuGroups(0));
        assertEquals("[6, 14, 11, 12]", menuGroups(1));
        assertEquals("[6, 14]", menuGroups(2));
        assertEquals("[6, 14, 18, 19]", menuGroups(3));
        assertEquals("[6, 14, 13]", menuGroups(4));
        // Pausing swaps group 16 for 15 on the current row, while 17 stays.
        playlist.playbackState = AudioService.PlaybackState.Paused;
        assertEquals("[6, 15, 17]", menuGroups(0));
    }
}
