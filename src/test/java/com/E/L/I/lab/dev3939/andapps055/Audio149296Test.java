/*
 * Robolectric tests for the three-row Audio149296 screen, whose plain playlist is shown as listed
 * and offers no refresh item. choose is overridden so every options step the shared driver takes
 * goes through onOptionsItemSelected. The tests cover play, pause and resume, shuffle and repeat
 * across a restart, tag and stream info, sharing, downloading and deleting a copy, playing the
 * downloaded copy, and recreation.
 */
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
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio149296Test extends ScreenDriver<Audio149296>
{
    private static final String FILE_URI = "http://localhost:8089/audio149296_file.mp3";

    public Audio149296Test()
    {
        super("Audio149296", 3);
    }

    /** This screen picks its options menu entries through onOptionsItemSelected. */
    @Override
    void choose(int id)
    {
        // A missing item reaches the screen as null.
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
    }

    @Test
    public void openShowsThePlainPlaylist() throws Exception
    {
        assertOpened("[Tone 149296, Remote file 149296, Live stream]", 0, "A short tone stored with the app.");
    }

    @Test
    public void tapPlaysAndThePlayerBarFollowsTheButtons() throws Exception
    {
        playFirstRowAndPause("Tone 149296");
        // Pressing play after the pause must return row 0 to "Playing" before the next/previous
        // steps.
        click(R.id.play);
        awaitRowState(0, "Playing");
        nextAndPrevious("Tone 149296", "Remote file 149296", FILE_URI);
    }

    @Test
    public void shuffleAndRepeatAreToldAndKeptAcrossARestart() throws Exception
    {
        shuffleAndRepeatKeptAcrossARestart();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception
    {
        assetTrackInfo("Audio149296/playlist_560757_57219_149296/tone.mp3", "Tone 149296", "Test Artist",
                "Test Album", "2001");
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsServerStatus() throws Exception
    {
        streamTrackInfo(2);
    }

    @Test
    public void trackInfoOfAnUnreachableStreamShowsThePlainTitle() throws Exception
    {
        unreachableStreamTrackInfo(2);
    }

    @Test
    public void shareSendsListeningToText() throws Exception
    {
        contextMenu(1, "Share");
        assertEquals("Listening to Remote file 149296 " + FILE_URI, sharedText());
        choose(R.id.share);
        // No track has been played in this test, so the options share text names the player
        // instead of a track.
        assertEquals("Listening to Audio player", sharedText());
    }

    @Test
    public void optionsMenuGoesToCurrentTrackAndStops() throws Exception
    {
        assertNull(optionsMenu().findItem(R.id.refresh));
        // Index 2, "Live stream", is the last row.
        goToCurrentTrackAndStop(2, "Live stream");
    }

    @Test
    public void downloadKeepsAnOfflineCopyAndDeleteRemovesIt() throws Exception
    {
        contextMenu(1, "Download");
        // A finished download puts the delete entry in row 1's menu, which is polled until it
        // appears.
        AndroidHost.await(() -> menuTitles(1).contains("Delete downloaded copy"));
        assertTrue(cachedFiles().toString(), cachedFiles().size() == 1);
        awaitRowState(1, "Downloaded");

        contextMenu(1, "Delete downloaded copy");
        // Deleting the copy empties the cache, and the menu offers Download again.
        AndroidHost.await(() -> cachedFiles().isEmpty());
        assertTrue(menuTitles(1).contains("Download"));
    }

    @Test
    public void downloadThenPlayPlaysTheCopy() throws Exception
    {
        List<DataSource> played = new ArrayList<DataSource>();
        // Replaces the provider set in setUp with one that records every data source while still
        // reporting 60000 ms, so the test can see what the player was handed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 10);
        });
        downloadAndPlay(FILE_URI, "Remote file 149296");
        assertEquals(1, cachedFiles().size());
        // Exactly one source, the cached file, shows that the player never opened the remote URL.
        assertEquals("[" + DataSource.toDataSource(cachedFiles().get(0).getPath()) + "]", played.toString());
    }

    @Test
    @Config(qualifiers = "h360dp")
    public void recreateKeepsListPositionPlayerModesAndTrackInfo() throws Exception
    {
        row(0).performClick();
        awaitRowState(0, "Playing");
        // One click sets single repeat, which must still be checked after recreation.
        click(R.id.indicator_repeat);
        Dialog before = trackInfo(2);
        // the screen as it lays out (h360dp: one and a half rows) scrolled down to the last row
        list().scrollToPosition(2);
        // Lets the scroll lay out before the first fully visible row is read.
        AndroidHost.idle();
        assertEquals(2, rowsShown().findFirstCompletelyVisibleItemPosition());

        recreate();
        assertEquals(2, rowsShown().findFirstCompletelyVisibleItemPosition());
        assertEquals("Playing", rows(R.id.row_state).get(0));
        assertEquals("Tone 149296", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        Dialog info = restoreTrackInfo();
        // Recreation builds a new dialog, and its stream status must match the one shown before.
        assertNotSame(before, info);
        assertTrue(text(info, R.id.title_text).startsWith("Live stream"));
        assertEquals(text(before, R.id.shoutcast_text), text(info, R.id.shoutcast_text));
    }

    private LinearLayoutManager rowsShown()
    {
        // getLayoutManager returns the base type, so the cast assumes this list uses a linear
        // layout.
        return (LinearLayoutManager) list().getLayoutManager();
    }
}
