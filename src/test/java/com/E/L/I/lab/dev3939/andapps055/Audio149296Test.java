package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio149296Test
{
    private static final String FILE_URI = "http://localhost:8089/audio149296_file.mp3";

    private ActivityController<Audio149296> controller;
    private Audio149296 screen;

    @Before
    public void setUp() throws Exception
    {
        AndroidHost.setUp();
        // a fresh process: no cache map of an earlier test's download is left in memory
        AudioCacheService.putCacheMap(Audio149296.CACHE_FILENAME, null);
        open();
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
    public void tapPlaysAndThePlayerBarFollowsTheButtons() throws Exception
    {
        row(0).performClick();
        awaitState(0, "Playing");
        assertEquals("Tone 149296", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        awaitState(0, "Paused");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        awaitState(0, "Playing");
        click(R.id.next);
        awaitState(1, "Playing");
        assertEquals("Remote file 149296", text(R.id.track_title));
        click(R.id.prev);
        awaitState(0, "Playing");
    }

    @Test
    public void shuffleAndRepeatAreToldAndKeptAcrossARestart() throws Exception
    {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));

        controller.pause().stop().destroy();
        open();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception
    {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = screen.getAssets().openFd("Audio149296/playlist_560757_57219_149296/tone.mp3");
        DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        Dialog info = trackInfo(0);
        assertEquals("Tone 149296", dialogText(info, R.id.title_text));
        assertEquals("Test Artist", dialogText(info, R.id.artist_text));
        assertEquals("Test Album", dialogText(info, R.id.album_text));
        assertEquals("2001", dialogText(info, R.id.year_text));
        assertEquals("A short tone stored with the app.", dialogText(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsServerStatus() throws Exception
    {
        String status = dialogText(trackInfo(2), R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream status: online"));
        assertTrue(status, status.contains("Maximum listeners: 32"));
        assertTrue(status, status.contains("Bitrate: 32 kbps"));
    }

    @Test
    public void trackInfoOfAnUnreachableStreamShowsThePlainTitle() throws Exception
    {
        AndroidHost.server.stop();
        Dialog info = trackInfo(2);
        assertEquals("Live stream", dialogText(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void shareSendsListeningToText() throws Exception
    {
        rowMenu(1, "Share");
        assertEquals("Listening to Remote file 149296 " + FILE_URI, sharedText());
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        assertEquals("Listening to Audio player", sharedText());
    }

    @Test
    public void optionsMenuGoesToCurrentTrackAndStops() throws Exception
    {
        assertNull(optionsMenu().findItem(R.id.refresh));
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.goto_current_track));
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

        row(0).performClick();
        awaitState(0, "Playing");
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.stop));
        awaitState(0, "");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void downloadKeepsAnOfflineCopyAndDeleteRemovesIt() throws Exception
    {
        rowMenu(1, "Download");
        AndroidHost.await(() -> menuTitles(1).contains("Delete downloaded copy"));
        assertTrue(cacheFolderFiles().toString(), cacheFolderFiles().size() == 1);

        rowMenu(1, "Delete downloaded copy");
        AndroidHost.await(() -> cacheFolderFiles().isEmpty());
        assertTrue(menuTitles(1).contains("Download"));
    }

    @Test
    public void downloadThenPlayPlaysTheCopy() throws Exception
    {
        List<DataSource> played = new ArrayList<DataSource>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 10);
        });
        rowMenu(1, "Download and play");
        awaitState(1, "Playing");
        assertEquals("Remote file 149296", text(R.id.track_title));
        assertEquals(1, cacheFolderFiles().size());
        assertEquals("[" + DataSource.toDataSource(cacheFolderFiles().get(0).getPath()) + "]", played.toString());
    }

    @Test
    @Config(qualifiers = "h360dp")
    public void recreateKeepsListPositionPlayerModesAndTrackInfo() throws Exception
    {
        row(0).performClick();
        awaitState(0, "Playing");
        click(R.id.indicator_repeat);
        Dialog before = trackInfo(2);
        // the screen as it lays out (h360dp: one and a half rows) scrolled down to the last row
        list().scrollToPosition(2);
        AndroidHost.idle();
        assertEquals(2, rowsShown().findFirstCompletelyVisibleItemPosition());

        controller.recreate();
        screen = controller.get();
        AndroidHost.runServices();
        assertEquals(2, rowsShown().findFirstCompletelyVisibleItemPosition());
        assertEquals("Playing", rows(R.id.row_state).get(0));
        assertEquals("Tone 149296", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        // Robolectric's ShadowActivity keeps showDialog's dialogs to itself, so the framework's
        // restore of managed dialogs cannot run: show dialog 2 as Activity.restoreManagedDialogs does.
        screen.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertNotSame(before, info);
        assertTrue(dialogText(info, R.id.title_text).startsWith("Live stream"));
        assertEquals(dialogText(before, R.id.shoutcast_text), dialogText(info, R.id.shoutcast_text));
    }

    private void open() throws Exception
    {
        controller = AndroidHost.launch("Audio149296");
        screen = controller.get();
    }

    private void click(int id) throws Exception
    {
        screen.findViewById(id).performClick();
        AndroidHost.runServices();
    }

    private void awaitState(int index, String state) throws Exception
    {
        AndroidHost.await(() -> state.equals(rows(R.id.row_state).get(index)));
    }

    private Dialog trackInfo(int index) throws Exception
    {
        rowMenu(index, "Track info");
        AndroidHost.await(() -> ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String sharedText()
    {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Menu optionsMenu()
    {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The row's context menu as a long press builds it (the framework's own ContextMenu). */
    private ContextMenu contextMenu(int index) throws Exception
    {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        row(index).createContextMenu(menu);
        return menu;
    }

    private List<String> menuTitles(int index) throws Exception
    {
        ContextMenu menu = contextMenu(index);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void rowMenu(int index, String title) throws Exception
    {
        ContextMenu menu = contextMenu(index);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                assertTrue(screen.onContextItemSelected(item));
                AndroidHost.runServices();
                return;
            }
        }
        throw new AssertionError("no " + title + " in " + menuTitles(index));
    }

    private List<File> cacheFolderFiles()
    {
        List<File> files = new ArrayList<File>();
        File[] found = new File(screen.getFilesDir(), "audio_cache").listFiles();
        for (int i = 0; found != null && i < found.length; i++) {
            if (found[i].isFile() && found[i].length() > 0) {
                files.add(found[i]);
            }
        }
        return files;
    }

    private LinearLayoutManager rowsShown()
    {
        return (LinearLayoutManager) list().getLayoutManager();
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
