package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio149317Test
{
    private static final String FILE_URI = "http://localhost:8089/audio149317_file.mp3";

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
        DataSource.reset();
    }

    @Test
    public void opensWithThePlaylistOfItsFourArrays() throws Exception
    {
        assertEquals("Audio 149317", screen.getTitle().toString());
        assertEquals("[Tone 149317, Remote file 149317, Live stream]", rows(R.id.row_title).toString());
        assertEquals("A short tone stored with the app.", rows(R.id.row_description).get(0));
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void playsATappedRowAndThePlayerBarFollows() throws Exception
    {
        row(0).performClick();
        AndroidHost.await(() -> "Playing".equals(rows(R.id.row_state).get(0)));
        assertEquals("Tone 149317", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        AndroidHost.await(() -> "Paused".equals(rows(R.id.row_state).get(0)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.next).performClick();
        AndroidHost.await(() -> "Playing".equals(rows(R.id.row_state).get(1)));
        assertEquals("Remote file 149317", text(R.id.track_title));
        assertEquals(FILE_URI, audioService().getCurrentItem().uri);

        screen.findViewById(R.id.prev).performClick();
        AndroidHost.await(() -> "Playing".equals(rows(R.id.row_state).get(0)));
        assertEquals("Tone 149317", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreToastedAndKeptAcrossARestart() throws Exception
    {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));

        restart();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTagsStreamStatusAndThePlainTitleOnFailure() throws Exception
    {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = screen.getAssets().openFd("Audio149317/playlist_560757_57219_149317/tone.mp3");
        DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Dialog dialog = trackInfo(0);
        assertEquals("Tone 149317", text(dialog, R.id.title_text));
        assertEquals("Tone Maker / Tones / 2019", text(dialog, R.id.artist_text) + " / "
                + text(dialog, R.id.album_text) + " / " + text(dialog, R.id.year_text));
        close(dialog);

        dialog = trackInfo(2);
        assertEquals("Live stream\n\nLive tone", text(dialog, R.id.title_text));
        assertEquals("Stream status: online\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Maximum listeners: 32\nBitrate: 32 kbps", text(dialog, R.id.shoutcast_text));
        close(dialog);

        AndroidHost.server.stop();
        AndroidHost.server = null;
        dialog = trackInfo(2);
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void sharesListeningToText() throws Exception
    {
        screen.onContextItemSelected(contextItem(1, "Share"));
        assertEquals("Listening to Remote file 149317 " + FILE_URI, sharedText());

        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        assertEquals("Listening to Audio player", sharedText());

        row(0).performClick();
        AndroidHost.await(() -> audioService().isPlaying());
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        assertEquals("Listening to Tone 149317", sharedText());
    }

    @Test
    public void optionsMenuOffersNoRefreshTellsThereIsNoCurrentTrackAndStops() throws Exception
    {
        assertNull(optionsMenu().findItem(R.id.refresh));
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.goto_current_track));
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

        row(0).performClick();
        AndroidHost.await(() -> "Playing".equals(rows(R.id.row_state).get(0)));
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.stop));
        AndroidHost.await(() -> audioService().isStopped());
        assertEquals("", rows(R.id.row_state).get(0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void downloadsAnOfflineCopyAndDeletesIt() throws Exception
    {
        assertNull(contextItem(1, "Delete downloaded copy"));
        screen.onContextItemSelected(contextItem(1, "Download"));
        final File copy = new File(screen.getFilesDir(), "audio_cache");
        AndroidHost.await(() -> cachedFiles(copy) == 1);

        controller.recreate();
        AndroidHost.runServices();
        screen = controller.get();
        assertEquals("Downloaded", rows(R.id.row_state).get(1));

        screen.onContextItemSelected(contextItem(1, "Delete downloaded copy"));
        AndroidHost.await(() -> cachedFiles(copy) == 0);
        assertNull(contextItem(1, "Delete downloaded copy"));
    }

    @Test
    public void downloadThenPlayPlaysTheCopy() throws Exception
    {
        screen.onContextItemSelected(contextItem(1, "Download and play"));
        AndroidHost.await(() -> audioService().isPlaying());
        assertEquals("Remote file 149317", text(R.id.track_title));
        assertFalse(audioService().isStreaming());
    }

    @Test
    @Config(qualifiers = "h320dp") // a short screen, where the list shows fewer than its three rows
    public void recreationAndRestartKeepListPositionPlayerStateModesAndTheTrackInfoDialog() throws Exception
    {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        row(0).performClick();
        AndroidHost.await(() -> audioService().isPlaying());
        trackInfo(1);
        list().scrollToPosition(2);
        assertEquals("[Remote file 149317, Live stream]", shownTitles().toString());

        controller.recreate();
        AndroidHost.runServices();
        screen = controller.get();
        assertEquals("[Remote file 149317, Live stream]", shownTitles().toString());
        assertEquals("Tone 149317", text(R.id.track_title));
        assertEquals("Playing", rows(R.id.row_state).get(0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        // Android shows the saved managed dialog again; Robolectric's showDialog stand-in keeps no
        // managed dialogs to restore, so the test takes that step.
        screen.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && dialog.getOwnerActivity() == screen);
        assertEquals("Remote file 149317", text(dialog, R.id.title_text));
        assertEquals("A short file from the media host; it can be downloaded.", text(dialog, R.id.description_text));

        list().scrollToPosition(2);
        shownTitles();
        restart();
        assertEquals("[Remote file 149317, Live stream]", shownTitles().toString());
    }

    private void open() throws Exception
    {
        controller = AndroidHost.launch("Audio149317");
        screen = controller.get();
    }

    private void restart() throws Exception
    {
        controller.pause().stop().destroy();
        open();
    }

    private AudioService audioService()
    {
        return (AudioService) AndroidHost.services.get(AudioService.class);
    }

    private RecyclerView list()
    {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int index)
    {
        rows(R.id.row_title);
        return list().getChildAt(index);
    }

    /** Lays the list out at this height, after running the main looper. */
    private void size(int height)
    {
        AndroidHost.idle();
        list().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 1080, height);
    }

    /** The text of each row, all rows laid out. */
    private List<String> rows(int id)
    {
        size(1920);
        return texts(id);
    }

    /** The titles of the rows the screen's own layout shows. */
    private List<String> shownTitles()
    {
        AndroidHost.idle();
        return texts(R.id.row_title);
    }

    private List<String> texts(int id)
    {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list().getChildCount(); i++) {
            texts.add(text(list().getChildAt(i), id));
        }
        return texts;
    }

    private String text(int id)
    {
        return text(screen.findViewById(android.R.id.content), id);
    }

    private static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The options menu as the screen builds and prepares it. */
    private Menu optionsMenu()
    {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The row's context menu item with this title, or null. */
    private MenuItem contextItem(int index, String title)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks "Track info" in the row's context menu and waits for the track info dialog. */
    private Dialog trackInfo(int index) throws Exception
    {
        screen.onContextItemSelected(contextItem(index, "Track info"));
        AndroidHost.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Closes the track info dialog as its OK button does. Robolectric's showDialog stand-in
     * prepares a managed dialog only when it creates it, so the dialog is also removed here, as
     * Android would prepare it again on the next request.
     */
    private void close(Dialog dialog)
    {
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);
    }

    private String sharedText()
    {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static int cachedFiles(File folder)
    {
        String[] names = folder.list();
        int count = 0;
        for (int i = 0; names != null && i < names.length; i++) {
            count += names[i].endsWith(".part") ? 0 : 1;
        }
        return count;
    }
}
