package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Menu;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio146913Test extends ScreenDriver<Audio146913>
{
    private static final String FILE_URI = "http://localhost:8089/audio146913_file.mp3";
    private static final String ROWS = "[Tone 146913, Remote file 146913, Live stream, "
            + "audio146913 track 1, audio146913 track 2, Live stream]";

    public Audio146913Test()
    {
        super("Audio146913", 6);
    }

    @Test
    public void openExpandsTheRemotePlaylistIntoRows() throws Exception
    {
        assertEquals(ROWS, rows(R.id.row_title).toString());
        assertEquals("An M3U playlist from the media host.", rows(R.id.row_description).get(3));
        assertEquals("No track", text(R.id.track_title));
        assertTrue(playlistFile().exists());
    }

    @Test
    public void tapPlaysAndThePlayerBarButtonsFollow() throws Exception
    {
        row(0).performClick();
        awaitRowState(0, "Playing");
        assertEquals("Tone 146913", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        awaitRowState(0, "Paused");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        awaitRowState(1, "Playing");
        assertEquals("Remote file 146913", text(R.id.track_title));
        click(R.id.prev);
        awaitRowState(0, "Playing");
        assertEquals("Tone 146913", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreToastedAndKeptAcrossARestart() throws Exception
    {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        restart();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheAssetTags() throws Exception
    {
        tagAsset("Audio146913/playlist_560757_57219_146913/tone.mp3", "Tone Maker", "Tones", "2019");
        Dialog dialog = trackInfo(0);
        assertEquals("Tone 146913", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("A short tone stored with the app.", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception
    {
        Dialog dialog = trackInfo(2);
        assertEquals("Live stream\n\nLive tone", text(dialog, R.id.title_text));
        assertEquals("Stream status: online\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Maximum listeners: 32\nBitrate: 32 kbps", text(dialog, R.id.shoutcast_text));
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
        assertEquals("Listening to Remote file 146913 " + FILE_URI, sharedText());
        row(0).performClick();
        awaitRowState(0, "Playing");
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone 146913", sharedText());
    }

    @Test
    public void optionsMenuRefreshesGoesToCurrentTrackAndStops() throws Exception
    {
        assertNotNull(optionsMenu().findItem(R.id.refresh));
        assertTrue(playlistFile().delete());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        AndroidHost.await(() -> playlistFile().exists());
        assertEquals(ROWS, rows(R.id.row_title).toString());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        row(3).performClick();
        awaitRowState(3, "Playing");
        assertEquals("audio146913 track 1", goToCurrentTrack());
        shadowOf(screen).clickMenuItem(R.id.stop);
        awaitRowState(3, "");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void downloadAndPlayPlaysTheStoredCopy() throws Exception
    {
        contextMenu(1, "Download and play");
        awaitRowState(1, "Playing");
        assertFalse(audioService().isStreaming());
        assertTrue(cachedFile(FILE_URI).exists());
        assertEquals("Remote file 146913", text(R.id.track_title));
    }

    @Test
    public void downloadedRowShowsItsCopyAndDeleteRemovesIt() throws Exception
    {
        contextMenu(1, "Download");
        AndroidHost.await(() -> AudioCacheService.getCacheMap("audio_cache.dat").isCached(FILE_URI));
        File copy = cachedFile(FILE_URI);
        assertTrue(copy.exists());
        awaitRowState(1, "Downloaded");
        contextMenu(1, "Delete downloaded copy");
        AndroidHost.await(() -> !copy.exists());
        assertTrue(menuTitles(1).contains("Download"));
    }

    @Test
    public void recreateKeepsListPositionModesPlayerAndTrackInfo() throws Exception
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
        assertEquals("Tone 146913", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Remote file 146913", text(dialog, R.id.title_text));
    }
}
