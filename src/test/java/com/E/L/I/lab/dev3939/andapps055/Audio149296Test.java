package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio149296Test extends ScreenDriver<Audio149296>
{
    private static final String FILE_URI = "http://localhost:8089/audio149296_file.mp3";

    public Audio149296Test()
    {
        super("Audio149296", 3);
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
        awaitRowState(0, "Playing");
        assertEquals("Tone 149296", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        awaitRowState(0, "Paused");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        awaitRowState(0, "Playing");
        click(R.id.next);
        awaitRowState(1, "Playing");
        assertEquals("Remote file 149296", text(R.id.track_title));
        click(R.id.prev);
        awaitRowState(0, "Playing");
    }

    @Test
    public void shuffleAndRepeatAreToldAndKeptAcrossARestart() throws Exception
    {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));

        restart();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception
    {
        tagAsset("Audio149296/playlist_560757_57219_149296/tone.mp3", "Test Artist", "Test Album", "2001");

        Dialog info = trackInfo(0);
        assertEquals("Tone 149296", text(info, R.id.title_text));
        assertEquals("Test Artist", text(info, R.id.artist_text));
        assertEquals("Test Album", text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertEquals("A short tone stored with the app.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsServerStatus() throws Exception
    {
        String status = text(trackInfo(2), R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream status: online"));
        assertTrue(status, status.contains("Maximum listeners: 32"));
        assertTrue(status, status.contains("Bitrate: 32 kbps"));
    }

    @Test
    public void trackInfoOfAnUnreachableStreamShowsThePlainTitle() throws Exception
    {
        stopMediaHost();
        Dialog info = trackInfo(2);
        assertEquals("Live stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void shareSendsListeningToText() throws Exception
    {
        contextMenu(1, "Share");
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

        row(2).performClick();
        awaitRowState(2, "Playing");
        assertEquals("Live stream", goToCurrentTrack());
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.stop));
        awaitRowState(2, "");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void downloadKeepsAnOfflineCopyAndDeleteRemovesIt() throws Exception
    {
        contextMenu(1, "Download");
        AndroidHost.await(() -> menuTitles(1).contains("Delete downloaded copy"));
        assertTrue(cachedFiles().toString(), cachedFiles().size() == 1);
        awaitRowState(1, "Downloaded");

        contextMenu(1, "Delete downloaded copy");
        AndroidHost.await(() -> cachedFiles().isEmpty());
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
        contextMenu(1, "Download and play");
        awaitRowState(1, "Playing");
        assertEquals("Remote file 149296", text(R.id.track_title));
        assertEquals(1, cachedFiles().size());
        assertEquals("[" + DataSource.toDataSource(cachedFiles().get(0).getPath()) + "]", played.toString());
    }

    @Test
    @Config(qualifiers = "h360dp")
    public void recreateKeepsListPositionPlayerModesAndTrackInfo() throws Exception
    {
        row(0).performClick();
        awaitRowState(0, "Playing");
        click(R.id.indicator_repeat);
        Dialog before = trackInfo(2);
        // the screen as it lays out (h360dp: one and a half rows) scrolled down to the last row
        list().scrollToPosition(2);
        AndroidHost.idle();
        assertEquals(2, rowsShown().findFirstCompletelyVisibleItemPosition());

        recreate();
        assertEquals(2, rowsShown().findFirstCompletelyVisibleItemPosition());
        assertEquals("Playing", rows(R.id.row_state).get(0));
        assertEquals("Tone 149296", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        Dialog info = restoreTrackInfo();
        assertNotSame(before, info);
        assertTrue(text(info, R.id.title_text).startsWith("Live stream"));
        assertEquals(text(before, R.id.shoutcast_text), text(info, R.id.shoutcast_text));
    }

    private LinearLayoutManager rowsShown()
    {
        return (LinearLayoutManager) list().getLayoutManager();
    }
}
