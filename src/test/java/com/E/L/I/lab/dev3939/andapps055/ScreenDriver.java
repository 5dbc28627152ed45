package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.E.L.I.lab.dev3939.andapps055.stubs.MediaServer;
import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives a screen as a user does: starts it from its launcher entry before each test, reads its
 * rows, player bar and dialogs, taps its buttons and picks entries of its menus. Each screen's test
 * extends it.
 */
abstract class ScreenDriver<T extends Activity>
{
    private final String name;
    private final int rowCount;
    ActivityController<T> controller;
    T screen;

    /** The screen's launcher entry and the number of rows its playlist shows once open. */
    ScreenDriver(String name, int rowCount)
    {
        this.name = name;
        this.rowCount = rowCount;
    }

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

    /** Starts the screen as Android launches it and waits for its playlist. */
    void open() throws Exception
    {
        controller = AndroidHost.launch(name);
        screen = controller.get();
        awaitRows();
    }

    /** Waits until the list holds all rows of the playlist. */
    void awaitRows() throws Exception
    {
        AndroidHost.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rowCount);
    }

    /** Closes the screen for good and starts it again. */
    void restart() throws Exception
    {
        controller.pause().stop().destroy();
        open();
    }

    /** Leaves the screen for another app and comes back to it. */
    void leaveAndReturn() throws Exception
    {
        controller.pause().stop().restart().start().resume();
        AndroidHost.runServices();
    }

    /** Recreates the screen, as a rotation does. */
    void recreate() throws Exception
    {
        controller.recreate();
        screen = controller.get();
        AndroidHost.runServices();
    }

    RecyclerView list()
    {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Measures and lays the list out at this height, as a window of that height would. */
    void layout(int height)
    {
        list().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 1080, height);
    }

    /** The row at this place, all rows laid out. */
    View row(int index)
    {
        rows(R.id.row_title);
        return list().getChildAt(index);
    }

    /** This text of each row, all rows laid out. */
    List<String> rows(int id)
    {
        return rows(id, 4000);
    }

    /** This text of each row a list of this height shows, after running the main looper. */
    List<String> rows(int id, int height)
    {
        AndroidHost.idle();
        layout(height);
        return texts(id);
    }

    /** Chooses go to current track; a list one row high then shows the row it went to. */
    String goToCurrentTrack()
    {
        int rowHeight = row(0).getHeight();
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.goto_current_track));
        layout(rowHeight);
        return texts(R.id.row_title).get(0);
    }

    /** This text of each row the screen's own layout shows. */
    List<String> shown(int id)
    {
        AndroidHost.idle();
        return texts(id);
    }

    private List<String> texts(int id)
    {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list().getChildCount(); i++) {
            texts.add(text(list().getChildAt(i), id));
        }
        return texts;
    }

    /** Waits until the row shows this state. */
    void awaitRowState(int index, String state) throws Exception
    {
        AndroidHost.await(() -> state.equals(rows(R.id.row_state).get(index)));
    }

    /** Taps the view and lets the services answer. */
    void click(int id) throws Exception
    {
        screen.findViewById(id).performClick();
        AndroidHost.runServices();
    }

    String text(int id)
    {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The options menu as the screen builds and prepares it in its action bar. */
    Menu optionsMenu()
    {
        screen.invalidateOptionsMenu();
        AndroidHost.idle();
        return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
    }

    /** The row's context menu as a long press builds it. */
    private ContextMenuBuilder contextMenu(int index)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        return menu;
    }

    List<String> menuTitles(int index)
    {
        ContextMenuBuilder menu = contextMenu(index);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** The row's context menu entry with this title, or null. */
    MenuItem contextItem(int index, String title)
    {
        ContextMenuBuilder menu = contextMenu(index);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Long-presses the row, picks the entry with this title and lets the services answer. */
    void contextMenu(int index, String title) throws Exception
    {
        MenuItem item = contextItem(index, title);
        assertNotNull(title + " in " + menuTitles(index), item);
        assertTrue(screen.onContextItemSelected(item));
        AndroidHost.runServices();
    }

    /** Picks "Track info" in the row's context menu and waits for the track info dialog. */
    Dialog trackInfo(int index) throws Exception
    {
        contextMenu(index, "Track info");
        AndroidHost.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Presses OK. Robolectric's showDialog prepares a managed dialog only when it creates it, where
     * Android prepares it on every show, so the closed dialog is dropped for the next one.
     */
    void closeTrackInfo(Dialog dialog)
    {
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
        screen.removeDialog(2);
    }

    /**
     * Shows the track info dialog the screen had open before it was recreated, as Android's managed
     * dialogs do (Robolectric's showDialog keeps its own table and restores none).
     */
    Dialog restoreTrackInfo()
    {
        screen.showDialog(2);
        AndroidHost.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The text the screen sent last with ACTION_SEND. */
    String sharedText()
    {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Picks this entry of the options menu as a tap on it does. */
    void choose(int id)
    {
        shadowOf(screen).clickMenuItem(id);
    }

    /** The screen opens with these rows, this description in one of them and no track playing. */
    void assertOpened(String rows, int index, String description)
    {
        assertEquals(rows, rows(R.id.row_title).toString());
        assertEquals(description, rows(R.id.row_description).get(index));
        assertEquals("No track", text(R.id.track_title));
    }

    /** Taps the first row, which plays, and pauses it from the player bar. */
    void playFirstRowAndPause(String first) throws Exception
    {
        row(0).performClick();
        awaitRowState(0, "Playing");
        assertEquals(first, text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        awaitRowState(0, "Paused");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** Next plays the second row, previous the first one again. */
    void nextAndPrevious(String first, String second, String secondUri) throws Exception
    {
        click(R.id.next);
        awaitRowState(1, "Playing");
        assertEquals(second, text(R.id.track_title));
        assertEquals(secondUri, audioService().getCurrentItem().uri);
        click(R.id.prev);
        awaitRowState(0, "Playing");
        assertEquals(first, text(R.id.track_title));
    }

    /** Shuffle and repeat are toasted, kept across a restart and shown in the options menu. */
    void shuffleAndRepeatKeptAcrossARestart() throws Exception
    {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        choose(R.id.repeat_mode_all);
        restart();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    /** The track info of the first row, an asset tagged with these values. */
    Dialog assetTrackInfo(String path, String title, String artist, String album, String year) throws Exception
    {
        tagAsset(path, artist, album, year);
        Dialog dialog = trackInfo(0);
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(artist, text(dialog, R.id.artist_text));
        assertEquals(album, text(dialog, R.id.album_text));
        assertEquals(year, text(dialog, R.id.year_text));
        assertEquals("A short tone stored with the app.", text(dialog, R.id.description_text));
        return dialog;
    }

    /** The track info of the live stream in this row shows the server's status. */
    Dialog streamTrackInfo(int index) throws Exception
    {
        Dialog dialog = trackInfo(index);
        assertEquals("Live stream\n\nLive tone", text(dialog, R.id.title_text));
        assertEquals("Stream status: online\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Maximum listeners: 32\nBitrate: 32 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        return dialog;
    }

    /** With the media host gone, the track info of the live stream in this row shows its title only. */
    void unreachableStreamTrackInfo(int index) throws Exception
    {
        stopMediaHost();
        Dialog dialog = trackInfo(index);
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Shares the second row from its context menu, then the first row while it plays. */
    void shareRowThenPlaying(String rowText, String playingText) throws Exception
    {
        contextMenu(1, "Share");
        assertEquals(rowText, sharedText());
        row(0).performClick();
        awaitRowState(0, "Playing");
        choose(R.id.share);
        assertEquals(playingText, sharedText());
    }

    /** Refresh fetches the deleted playlist again and shows these rows. */
    void refreshFetchesThePlaylist(String rows) throws Exception
    {
        assertTrue(playlistFile().delete());
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        choose(R.id.refresh);
        // the fetch has not run yet: its progress shows in place of the refresh item
        assertTrue(refresh.isActionViewExpanded());
        AndroidHost.await(() -> playlistFile().exists());
        assertEquals(rows, rows(R.id.row_title).toString());
        assertFalse(refresh.isActionViewExpanded());
    }

    /** Go to current track without a track, then with this row playing; stop ends it. */
    void goToCurrentTrackAndStop(int index, String title) throws Exception
    {
        choose(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        row(index).performClick();
        awaitRowState(index, "Playing");
        assertEquals(title, goToCurrentTrack());
        assertEquals(title, text(R.id.track_title));
        choose(R.id.stop);
        awaitRowState(index, "");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    /** Download and play of the second row plays the stored copy. */
    void downloadAndPlay(String uri, String title) throws Exception
    {
        contextMenu(1, "Download and play");
        awaitRowState(1, "Playing");
        assertFalse(audioService().isStreaming());
        assertTrue(cachedFile(uri).exists());
        assertEquals(title, text(R.id.track_title));
    }

    /** Download keeps a copy of the second row, shown in its state; delete removes it. */
    void downloadAndDelete(String uri) throws Exception
    {
        contextMenu(1, "Download");
        AndroidHost.await(() -> AudioCacheService.getCacheMap("audio_cache.dat").isCached(uri));
        File copy = cachedFile(uri);
        assertTrue(copy.exists());
        awaitRowState(1, "Downloaded");
        contextMenu(1, "Delete downloaded copy");
        AndroidHost.await(() -> !copy.exists());
        assertTrue(menuTitles(1).contains("Download"));
    }

    /**
     * With shuffle on, the first row playing and the second row's track info open, a list one row
     * high scrolled down two rows is kept by a recreate, and so are the player, modes and dialog.
     */
    void recreateKeepsScrolledRowsModesPlayerAndTrackInfo(String first, String second) throws Exception
    {
        click(R.id.indicator_shuffle);
        row(0).performClick();
        awaitRowState(0, "Playing");
        trackInfo(1);
        int rowHeight = row(0).getHeight();
        layout(rowHeight);
        list().scrollBy(0, 2 * rowHeight);
        recreate();
        AndroidHost.await(() -> "Live stream".equals(rows(R.id.row_title, rowHeight).get(0)));
        assertEquals(first, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(second, text(dialog, R.id.title_text));
    }

    /**
     * With shuffle on, the first row playing and this row's track info open, the rows the screen's
     * own layout shows scrolled to the last row are kept by a recreate, and so are the player, modes
     * and dialog, which it returns.
     */
    Dialog recreateKeepsShownRowsModesPlayerAndTrackInfo(String shown, String first, int index, String title)
            throws Exception
    {
        click(R.id.indicator_shuffle);
        row(0).performClick();
        awaitRowState(0, "Playing");
        trackInfo(index);
        list().scrollToPosition(2);
        assertEquals(shown, shown(R.id.row_title).toString());
        recreate();
        assertEquals(shown, shown(R.id.row_title).toString());
        assertEquals(first, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        Dialog dialog = restoreTrackInfo();
        assertTrue(dialog.isShowing() && dialog.getOwnerActivity() == screen);
        assertEquals(title, text(dialog, R.id.title_text));
        return dialog;
    }

    File playlistFile()
    {
        return AndroidHost.app().getFileStreamPath(name + "_playlist.json");
    }

    static AudioService audioService()
    {
        return (AudioService) AndroidHost.services.get(AudioService.class);
    }

    /** Where the cache keeps the downloaded copy of this track. */
    static File cachedFile(String uri)
    {
        return new File(AudioCacheService.getCacheMap("audio_cache.dat").getPath(uri));
    }

    /** The complete copies in the download folder. */
    static List<File> cachedFiles()
    {
        List<File> files = new ArrayList<File>();
        File[] found = new File(AndroidHost.app().getFilesDir(), "audio_cache").listFiles();
        for (int i = 0; found != null && i < found.length; i++) {
            if (found[i].isFile() && found[i].length() > 0 && !found[i].getName().endsWith(".part")) {
                files.add(found[i]);
            }
        }
        return files;
    }

    /** Gives the asset track these tags, as its file would carry them. */
    static void tagAsset(String path, String artist, String album, String year) throws Exception
    {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = AndroidHost.app().getAssets().openFd(path);
        DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Makes the media host unreachable; a server on a free port takes its place for tearDown. */
    static void stopMediaHost() throws Exception
    {
        AndroidHost.server.stop();
        AndroidHost.server = new MediaServer(0);
        AndroidHost.server.start();
    }
}
