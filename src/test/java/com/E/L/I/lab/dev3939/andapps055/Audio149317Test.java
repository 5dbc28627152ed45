package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio149317Test extends ScreenDriver<Audio149317>
{
    private static final String FILE_URI = "http://localhost:8089/audio149317_file.mp3";

    public Audio149317Test()
    {
        super("Audio149317", 3);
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
        awaitRowState(0, "Playing");
        assertEquals("Tone 149317", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        awaitRowState(0, "Paused");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.next).performClick();
        awaitRowState(1, "Playing");
        assertEquals("Remote file 149317", text(R.id.track_title));
        assertEquals(FILE_URI, audioService().getCurrentItem().uri);

        screen.findViewById(R.id.prev).performClick();
        awaitRowState(0, "Playing");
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
        tagAsset("Audio149317/playlist_560757_57219_149317/tone.mp3", "Tone Maker", "Tones", "2019");
        Dialog dialog = trackInfo(0);
        assertEquals("Tone 149317", text(dialog, R.id.title_text));
        assertEquals("Tone Maker / Tones / 2019", text(dialog, R.id.artist_text) + " / "
                + text(dialog, R.id.album_text) + " / " + text(dialog, R.id.year_text));
        closeTrackInfo(dialog);

        dialog = trackInfo(2);
        assertEquals("Live stream\n\nLive tone", text(dialog, R.id.title_text));
        assertEquals("Stream status: online\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Maximum listeners: 32\nBitrate: 32 kbps", text(dialog, R.id.shoutcast_text));
        closeTrackInfo(dialog);

        stopMediaHost();
        dialog = trackInfo(2);
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void sharesListeningToText() throws Exception
    {
        contextMenu(1, "Share");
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

        row(2).performClick();
        awaitRowState(2, "Playing");
        assertEquals("Live stream", goToCurrentTrack());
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
        contextMenu(1, "Download");
        AndroidHost.await(() -> cachedFiles().size() == 1);

        awaitRowState(1, "Downloaded");

        contextMenu(1, "Delete downloaded copy");
        AndroidHost.await(() -> cachedFiles().isEmpty());
        assertNull(contextItem(1, "Delete downloaded copy"));
    }

    @Test
    public void downloadThenPlayPlaysTheCopy() throws Exception
    {
        contextMenu(1, "Download and play");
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
        assertEquals("[Remote file 149317, Live stream]", shown(R.id.row_title).toString());

        recreate();
        assertEquals("[Remote file 149317, Live stream]", shown(R.id.row_title).toString());
        assertEquals("Tone 149317", text(R.id.track_title));
        assertEquals("Playing", rows(R.id.row_state).get(0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        Dialog dialog = restoreTrackInfo();
        assertTrue(dialog.isShowing() && dialog.getOwnerActivity() == screen);
        assertEquals("Remote file 149317", text(dialog, R.id.title_text));
        assertEquals("A short file from the media host; it can be downloaded.", text(dialog, R.id.description_text));

        list().scrollToPosition(2);
        shown(R.id.row_title);
        restart();
        assertEquals("[Remote file 149317, Live stream]", shown(R.id.row_title).toString());
    }
}
