package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio149322Test extends ScreenDriver<Audio149322>
{
    private static final String FILE_URI = "http://localhost:8089/audio149322_file.mp3";
    private static final String ROWS = "[Tone 149322, Remote file 149322, Live stream, "
            + "audio149322 track 1, audio149322 track 2, Live stream]";

    public Audio149322Test()
    {
        super("Audio149322", 6);
    }

    @Test
    public void openExpandsTheRemotePlaylist() throws Exception
    {
        // the M3U entry is replaced by the two files and the stream it lists
        assertEquals(ROWS, rows(R.id.row_title).toString());
        assertEquals("A short tone stored with the app.", rows(R.id.row_description).get(0));
        assertEquals("No track", text(R.id.track_title));
        assertTrue(playlistFile().exists());
    }

    @Test
    public void tapPlaysAndThePlayerBarButtonsFollow() throws Exception
    {
        row(0).performClick();
        awaitRowState(0, "Playing");
        assertEquals("Tone 149322", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        awaitRowState(0, "Paused");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        awaitRowState(1, "Playing");
        assertEquals("Remote file 149322", text(R.id.track_title));
        click(R.id.prev);
        awaitRowState(0, "Playing");
        assertEquals("Tone 149322", text(R.id.track_title));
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
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception
    {
        tagAsset("Audio149322/playlist_560757_57219_149322/tone.mp3", "Tone Maker", "Tones", "2019");
        Dialog dialog = trackInfo(0);
        assertEquals("Tone 149322", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("A short tone stored with the app.", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheStatusOfALiveStream() throws Exception
    {
        Dialog dialog = trackInfo(2);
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
        assertEquals("Listening to Remote file 149322 " + FILE_URI, sharedText());
        row(0).performClick();
        awaitRowState(0, "Playing");
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone 149322", sharedText());
    }

    @Test
    public void optionsMenuRefreshesGoesToCurrentTrackAndStops() throws Exception
    {
        playlistFile().delete();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        AndroidHost.await(() -> playlistFile().exists());
        assertEquals(ROWS, rows(R.id.row_title).toString());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        row(3).performClick();
        awaitRowState(3, "Playing");
        assertEquals("audio149322 track 1", goToCurrentTrack());
        shadowOf(screen).clickMenuItem(R.id.stop);
        awaitRowState(3, "");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void downloadAndPlayPlaysTheStoredCopy() throws Exception
    {
        contextMenu(1, "Download and play");
        awaitRowState(1, "Playing");
        assertFalse(audioService().isStreaming());
        assertTrue(cachedFile(FILE_URI).exists());
        assertEquals("Remote file 149322", text(R.id.track_title));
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
    public void recreateKeepsListPositionPlayerAndTrackInfo() throws Exception
    {
        row(0).performClick();
        awaitRowState(0, "Playing");
        trackInfo(0);
        int rowHeight = row(0).getHeight();
        list().scrollToPosition(2);
        layout(rowHeight);
        recreate();
        awaitRows();
        layout(rowHeight);
        assertEquals("Live stream", text(list().getChildAt(0), R.id.row_title));
        assertEquals("A live stream from the media host.", text(list().getChildAt(0), R.id.row_description));
        assertEquals("Tone 149322", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        Dialog dialog = restoreTrackInfo();
        assertEquals("Tone 149322", text(dialog, R.id.title_text));
        assertEquals("A short tone stored with the app.", text(dialog, R.id.description_text));
    }
}
