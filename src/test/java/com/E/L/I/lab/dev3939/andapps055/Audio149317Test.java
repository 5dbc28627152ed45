/*
 * Robolectric tests for the Audio149317 screen, whose three rows come straight from its resources
 * with no remote playlist to expand. Most tests reuse ScreenDriver helpers, but menu choices go
 * through the overridden choose, which calls the activity's onOptionsItemSelected. Several checks
 * share one activity: the track-info test closes each dialog before opening the next. The
 * recreation test runs on a short screen so that only two rows are shown.
 */
package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class Audio149317Test extends ScreenDriver<Audio149317>
{
    /**
     * The remote file row's address. It appears in the shared text and in the download that is
     * then played.
     */
    private static final String FILE_URI = "http://localhost:8089/audio149317_file.mp3";

    public Audio149317Test()
    {
        // The 3 matches the three rows expected on open: tone, remote file and live stream.
        super("Audio149317", 3);
    }

    /** This screen picks its options menu entries through onOptionsItemSelected. */
    @Override
    void choose(int id)
    {
        // The item looked up by id goes straight to the activity's own handler, so the test covers
        // the screen's onOptionsItemSelected.
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
    }

    @Test
    public void opensWithThePlaylistOfItsFourArrays() throws Exception
    {
        assertEquals("Audio 149317", screen.getTitle().toString());
        // Row 0, the tone, is expected to show the description of the file stored with the app.
        assertOpened("[Tone 149317, Remote file 149317, Live stream]", 0, "A short tone stored with the app.");
    }

    @Test
    public void playsATappedRowAndThePlayerBarFollows() throws Exception
    {
        playFirstRowAndPause("Tone 149317");
        nextAndPrevious("Tone 149317", "Remote file 149317", FILE_URI);
    }

    @Test
    public void shuffleAndRepeatAreToastedAndKeptAcrossARestart() throws Exception
    {
        shuffleAndRepeatKeptAcrossARestart();
    }

    @Test
    public void trackInfoShowsTagsStreamStatusAndThePlainTitleOnFailure() throws Exception
    {
        // All three track-info checks run in one activity, so each dialog is closed before the
        // next one opens.
        closeTrackInfo(assetTrackInfo("Audio149317/playlist_560757_57219_149317/tone.mp3", "Tone 149317",
                "Tone Maker", "Tones", "2019"));
        closeTrackInfo(streamTrackInfo(2));
        unreachableStreamTrackInfo(2);
    }

    @Test
    public void sharesListeningToText() throws Exception
    {
        contextMenu(1, "Share");
        // Sharing from a row's context menu appends the row's URI to its title.
        assertEquals("Listening to Remote file 149317 " + FILE_URI, sharedText());
        
        choose(R.id.share);
        // With nothing played yet, the options-menu share falls back to the player's name.
        assertEquals("Listening to Audio player", sharedText());
        
        row(0).performClick();
        // Playback starts asynchronously, so the share waits until the service reports playing.
        AndroidHost.await(() -> audioService().isPlaying());
        choose(R.id.share);
        assertEquals("Listening to Tone 149317", sharedText());
    }

    @Test
    public void optionsMenuOffersNoRefreshTellsThereIsNoCurrentTrackAndStops() throws Exception
    {
        // This screen has no remote playlist, and its menu offers no refresh item.
        assertNull(optionsMenu().findItem(R.id.refresh));
        goToCurrentTrackAndStop(2, "Live stream");
        assertTrue(audioService().isStopped());
        // After the stop, row 0 shows no state text.
        assertEquals("", rows(R.id.row_state).get(0));
    }

    @Test
    public void downloadsAnOfflineCopyAndDeletesIt() throws Exception
    {
        // Until a copy exists, the row's menu has no delete entry.
        assertNull(contextItem(1, "Delete downloaded copy"));
        contextMenu(1, "Download");
        // The download ends when exactly one file is in the cache.
        AndroidHost.await(() -> cachedFiles().size() == 1);

        awaitRowState(1, "Downloaded");

        contextMenu(1, "Delete downloaded copy");
        // Deletion is checked by the cache becoming empty again, and then by the menu entry going
        // away.
        AndroidHost.await(() -> cachedFiles().isEmpty());
        assertNull(contextItem(1, "Delete downloaded copy"));
    }

    @Test
    public void downloadThenPlayPlaysTheCopy() throws Exception
    {
        downloadAndPlay(FILE_URI, "Remote file 149317");
    }

    @Test
    @Config(qualifiers = "h320dp") // a short screen, where the list shows fewer than its three rows
    public void recreationAndRestartKeepListPositionPlayerStateModesAndTheTrackInfoDialog() throws Exception
    {
        Dialog dialog = recreateKeepsShownRowsModesPlayerAndTrackInfo("[Remote file 149317, Live stream]",
                "Tone 149317", 1, "Remote file 149317");
        // The first shown row is Remote file, and it is the one still playing after recreation.
        assertEquals("Playing", rows(R.id.row_state).get(0));
        // The restored dialog describes the remote file, not the tone named in the helper call.
        assertEquals("A short file from the media host; it can be downloaded.", text(dialog, R.id.description_text));
        
        list().scrollToPosition(2);
        // Reads the shown rows after the scroll, before the restart.
        shown(R.id.row_title);
        restart();
        // After a full restart, the same two rows are still the ones on screen.
        assertEquals("[Remote file 149317, Live stream]", shown(R.id.row_title).toString());
    }
}
