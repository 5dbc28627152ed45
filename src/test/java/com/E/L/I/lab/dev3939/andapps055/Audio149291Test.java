package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio149291Test
{
    private Audio149291 screen;

    @Before
    public void setUp() throws Exception
    {
        AndroidHost.setUp();
    }

    @After
    public void tearDown()
    {
        AndroidHost.tearDown();
        DataSource.reset();
    }

    @Test
    public void listsItsExpandedPlaylist() throws Exception
    {
        open();
        // three plain entries, and the M3U entry replaced by the three tracks it lists
        assertEquals("[Tone 149291, Remote file 149291, Live stream, audio149291 track 1, audio149291 track 2, Live stream]",
                titles().toString());
        assertEquals("Audio 149291", screen.getTitle().toString());
        assertTrue(new File(screen.getFilesDir(), "Audio149291_playlist.json").exists());
    }

    @Test
    public void playsATappedTrack() throws Exception
    {
        open();
        row(1).performClick();
        final AudioService service = (AudioService) AndroidHost.services.get(AudioService.class);
        AndroidHost.await(() -> service.isPlaying());
        assertEquals("Remote file 149291", service.getNowPlayingText());
        assertEquals("http://localhost:8089/audio149291_file.mp3", service.getCurrentItem().uri);
    }

    @Test
    public void showsTagsOfAnAssetTrack() throws Exception
    {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = AndroidHost.app().getAssets().openFd("Audio149291/playlist_560757_57219_149291/tone.mp3");
        DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();
        Dialog dialog = trackInfo(0);
        assertEquals("Tone 149291", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("A short tone stored with the app.", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void showsTheStatusOfALiveStream() throws Exception
    {
        open();
        Dialog dialog = trackInfo(2);
        assertEquals("Live stream\n\nLive tone", text(dialog, R.id.title_text));
        assertEquals("Stream status: online\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Maximum listeners: 32\nBitrate: 32 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    private void open() throws Exception
    {
        screen = AndroidHost.<Audio149291>launch("Audio149291").get();
        AndroidHost.await(() -> titles().size() == 6);
    }

    private RecyclerView list()
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private List<String> titles()
    {
        List<String> titles = new ArrayList<String>();
        ViewGroup list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private View row(int index)
    {
        return list().getChildAt(index);
    }

    /** Opens the row's context menu, picks "Track info" and waits for the track info dialog. */
    private Dialog trackInfo(int index) throws Exception
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if ("Track info".equals(menu.getItem(i).getTitle().toString())) {
                item = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(item);
        AndroidHost.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
