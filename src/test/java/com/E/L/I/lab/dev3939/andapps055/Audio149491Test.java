/*
 * Robolectric tests for the Audio149491 screen, a plain three-row playlist with no remote playlist
 * and so no refresh menu item. Each test hands this screen's titles, URI and row indexes to the
 * ScreenDriver helpers. The track-info test closes the first dialog before opening the second in
 * the same activity. The recreation test runs in a short window, so only the last two rows are on
 * screen.
 */
package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class Audio149491Test extends ScreenDriver<Audio149491>
{
    /**
     * Address of the remote file row. It appears in the shared text and the download expectations.
     */
    private static final String FILE_URI = "http://localhost:8089/audio149491_file.mp3";

    public Audio149491Test()
    {
        // The 3 matches the three rows checked on open.
        super("Audio149491", 3);
    }

    @Test
    public void openShowsThePlainPlaylist() throws Exception
    {
        // Row 2, the live stream, is the row whose description is checked.
        assertOpened("[Tone 149491, Remote file 149491, Live stream]", 2, "A live stream from the media host.");
    }

    @Test
    public void tapPlaysAndThePlayerBarButtonsFollow() throws Exception
    {
        playFirstRowAndPause("Tone 149491");
        nextAndPrevious("Tone 149491", "Remote file 149491", FILE_URI);
    }

    @Test
    public void shuffleAndRepeatAreToastedAndKeptAcrossARestart() throws Exception
    {
        shuffleAndRepeatKeptAcrossARestart();
    }

    @Test
    public void trackInfoShowsAssetTagsAndStreamStatus() throws Exception
    {
        // The asset dialog is closed so the stream's track info is shown by a freshly prepared
        // dialog.
        closeTrackInfo(assetTrackInfo("Audio149491/playlist_560757_57219_149491/tone.mp3", "Tone 149491",
                "Tone Maker", "Tones", "2019"));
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
        shareRowThenPlaying("Listening to Remote file 149491 " + FILE_URI, "Listening to Tone 149491");
    }

    @Test
    public void optionsMenuGoesToCurrentTrackAndStops() throws Exception
    {
        Menu menu = optionsMenu();
        assertNull(menu.findItem(R.id.refresh));
        // Going to the current track is offered even though refresh is not.
        assertNotNull(menu.findItem(R.id.goto_current_track));
        goToCurrentTrackAndStop(2, "Live stream");
    }

    @Test
    public void downloadAndPlayPlaysTheStoredCopy() throws Exception
    {
        downloadAndPlay(FILE_URI, "Remote file 149491");
    }

    @Test
    public void downloadedRowShowsItsCopyAndDeleteRemovesIt() throws Exception
    {
        downloadAndDelete(FILE_URI);
    }

    /** A window short enough that the list shows less than two of its rows. */
    @Test
    @Config(qualifiers = "h370dp")
    public void recreateKeepsListPositionModesPlayerAndTrackInfo() throws Exception
    {
        // Only Remote file and Live stream fit in the short window, and the tone is what the
        // helper expects to find playing.
        recreateKeepsShownRowsModesPlayerAndTrackInfo("[Remote file 149491, Live stream]", "Tone 149491", 0, "Tone 149491");
    }
}
