package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.E.L.I.lab.dev3939.andapps055.stubs.MediaServer;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio149491Test
{
    private static final String FILE_URI = "http://localhost:8089/audio149491_file.mp3";

    private ActivityController<Audio149491> controller;
    private Audio149491 screen;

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
        DataSource.reset();
    }

    @Test
    public void openShowsThePlainPlaylist() throws Exception
    {
        assertEquals("[Tone 149491, Remote file 149491, Live stream]", rows(R.id.row_title).toString());
        assertEquals("A live stream from the media host.", rows(R.id.row_description).get(2));
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tapPlaysAndThePlayerBarButtonsFollow() throws Exception
    {
        row(0).performClick();
        awaitRowState(0, "Playing");
        assertEquals("Tone 149491", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        awaitRowState(0, "Paused");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        awaitRowState(1, "Playing");
        assertEquals("Remote file 149491", text(R.id.track_title));
        click(R.id.prev);
        awaitRowState(0, "Playing");
        assertEquals("Tone 149491", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreToastedAndKeptAcrossARestart() throws Exception
    {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAssetTagsAndStreamStatus() throws Exception
    {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = screen.getAssets().openFd("Audio149491/playlist_560757_57219_149491/tone.mp3");
        DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Dialog dialog = trackInfo(0);
        assertEquals("Tone 149491", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("A short tone stored with the app.", text(dialog, R.id.description_text));
        closeTrackInfo(dialog);
        dialog = trackInfo(2);
        assertEquals("Live stream\n\nLive tone", text(dialog, R.id.title_text));
        assertEquals("Stream status: online\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Maximum listeners: 32\nBitrate: 32 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnUnreachableStreamShowsThePlainTitle() throws Exception
    {
        stopMediaHost();
        Dialog dialog = trackInfo(2);
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void shareSendsListeningToText() throws Exception
    {
        contextMenu(1, "Share");
        assertEquals("Listening to Remote file 149491 " + FILE_URI, sharedText());
        row(0).performClick();
        awaitRowState(0, "Playing");
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone 149491", sharedText());
    }

    @Test
    public void optionsMenuGoesToCurrentTrackAndStops() throws Exception
    {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.goto_current_track));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        row(0).performClick();
        awaitRowState(0, "Playing");
        shadowOf(screen).clickMenuItem(R.id.stop);
        awaitRowState(0, "");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void downloadAndPlayPlaysTheStoredCopy() throws Exception
    {
        contextMenu(1, "Download and play");
        awaitRowState(1, "Playing");
        AudioService service = (AudioService) AndroidHost.services.get(AudioService.class);
        assertFalse(service.isStreaming());
        assertTrue(cachedFile().exists());
        assertEquals("Remote file 149491", text(R.id.track_title));
    }

    @Test
    public void downloadedRowShowsItsCopyAndDeleteRemovesIt() throws Exception
    {
        contextMenu(1, "Download");
        AndroidHost.await(() -> AudioCacheService.getCacheMap("audio_cache.dat").isCached(FILE_URI));
        File copy = cachedFile();
        assertTrue(copy.exists());
        controller.pause().stop().restart().start().resume();
        settle();
        awaitRowState(1, "Downloaded");
        contextMenu(1, "Delete downloaded copy");
        AndroidHost.await(() -> !copy.exists());
        assertTrue(menuTitles(1).contains("Download"));
    }

    /** A window short enough that the list shows less than two of its rows. */
    @Test
    @Config(qualifiers = "h370dp")
    public void recreateKeepsListPositionModesPlayerAndTrackInfo() throws Exception
    {
        click(R.id.indicator_shuffle);
        row(0).performClick();
        awaitRowState(0, "Playing");
        trackInfo(0);
        list().scrollToPosition(2);
        assertEquals("[Remote file 149491, Live stream]", rows(R.id.row_title).toString());
        controller.recreate();
        screen = controller.get();
        settle();
        assertEquals("[Remote file 149491, Live stream]", rows(R.id.row_title).toString());
        assertEquals("Tone 149491", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // Android shows a saved managed dialog again; Robolectric's showDialog stand-in keeps none
        // to save, so the test takes that step.
        screen.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && dialog.getOwnerActivity() == screen);
        assertEquals("Tone 149491", text(dialog, R.id.title_text));
    }

    /** Starts the screen from its launcher entry in the manifest, as AndroidHost.launch does. */
    private void open() throws Exception
    {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(AndroidHost.app().getPackageName());
        for (ResolveInfo info : AndroidHost.app().getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(Audio149491.class.getName())) {
                controller = Robolectric.buildActivity(Audio149491.class,
                        new Intent(main).setClassName(AndroidHost.app(), info.activityInfo.name)).setup();
            }
        }
        screen = controller.get();
        settle();
    }

    /**
     * Robolectric records bindService as a started service, and AndroidHost.runServices would hand
     * the cache service's bind intent (no action) to onStartCommand, which Android never does; so
     * that intent is dropped before the host runs the rest. Called after each onStart.
     */
    private void settle() throws Exception
    {
        List<Intent> started = new ArrayList<Intent>();
        Intent intent;
        while ((intent = shadowOf(AndroidHost.app()).getNextStartedService()) != null) {
            if (intent.getAction() != null || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                started.add(intent);
            }
        }
        for (Intent each : started) {
            AndroidHost.app().startService(each);
        }
        AndroidHost.runServices();
    }

    private RecyclerView list()
    {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Lets the main looper draw a few frames, so the list lays out its rows as a device would. */
    private static void frames()
    {
        ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).idleFor(Duration.ofMillis(50));
    }

    private View row(int index)
    {
        frames();
        return list().getChildAt(index);
    }

    private List<String> rows(int id)
    {
        frames();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list().getChildCount(); i++) {
            texts.add(((TextView) list().getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private void awaitRowState(int index, String state) throws Exception
    {
        AndroidHost.await(() -> state.equals(rows(R.id.row_state).get(index)));
    }

    private void click(int id) throws Exception
    {
        screen.findViewById(id).performClick();
        AndroidHost.runServices();
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private ContextMenuBuilder rowMenu(int index)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        return menu;
    }

    private List<String> menuTitles(int index)
    {
        ContextMenuBuilder menu = rowMenu(index);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Long-presses the row and picks the entry with this title. */
    private void contextMenu(int index, String title) throws Exception
    {
        ContextMenuBuilder menu = rowMenu(index);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        AndroidHost.runServices();
    }

    /**
     * Presses OK. Robolectric's showDialog prepares a managed dialog only when it creates it, where
     * Android prepares it on every show, so the closed dialog is dropped for the next one.
     */
    private void closeTrackInfo(Dialog dialog)
    {
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
        screen.removeDialog(2);
    }

    private Dialog trackInfo(int index) throws Exception
    {
        contextMenu(index, "Track info");
        AndroidHost.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private String sharedText()
    {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static File cachedFile()
    {
        return new File(AudioCacheService.getCacheMap("audio_cache.dat").getPath(FILE_URI));
    }

    /** Makes the media host unreachable; a server on a free port takes its place for tearDown. */
    private static void stopMediaHost() throws Exception
    {
        AndroidHost.server.stop();
        AndroidHost.server = new MediaServer(0);
        AndroidHost.server.start();
    }
}
