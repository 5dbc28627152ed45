/*
 * Robolectric tests for the Audio146913 screen, which expands a remote M3U playlist into rows.
 * Most tests make one call or two to shared ScreenDriver steps, passing this screen's titles,
 * remote URI, asset path and row indexes.
 */
package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio146913Test extends ScreenDriver<Audio146913>
{
    /**
     * The second row's remote track, at a local address; the share, next/previous and download
     * checks expect it.
     */
    private static final String FILE_URI = "http://localhost:8089/audio146913_file.mp3";
    /**
     * Six titles: "Live stream" appears twice because the tracks listed by the playlist entry end
     * with one.
     */
    private static final String ROWS = "[Tone 146913, Remote file 146913, Live stream, "
            + "audio146913 track 1, audio146913 track 2, Live stream]";

    public Audio146913Test()
    {
        super("Audio146913", 6);
    }

    @Test
    public void openExpandsTheRemotePlaylistIntoRows() throws Exception
    {
        assertOpened(ROWS, 3, "An M3U playlist from the media host.");
        // The playlist file must exist once the screen has opened.
        assertTrue(playlistFile().exists());
    }

    @Test
    public void tapPlaysAndThePlayerBarButtonsFollow() throws Exception
    {
        playFirstRowAndPause("Tone 146913");
        nextAndPrevious("Tone 146913", "Remote file 146913", FILE_URI);
    }

    @Test
    public void shuffleAndRepeatAreToastedAndKeptAcrossARestart() throws Exception
    {
        shuffleAndRepeatKeptAcrossARestart();
    }

    @Test
    public void trackInfoShowsTheAssetTags() throws Exception
    {
        assetTrackInfo("Audio146913/playlist_560757_57219_146913/tone.mp3", "Tone 146913", "Tone Maker", "Tones",
                "2019");
    }

    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception
    {
        // Index 2 is the first "Live stream" row in ROWS.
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
        // Sharing a row adds the track's URI after its title; sharing the playing track gives the
        // title alone.
        shareRowThenPlaying("Listening to Remote file 146913 " + FILE_URI, "Listening to Tone 146913");
    }

    @Test
    public void optionsMenuRefreshesGoesToCurrentTrackAndStops() throws Exception
    {
        assertNotNull(optionsMenu().findItem(R.id.refresh));
        // A refresh must produce the same six rows.
        refreshFetchesThePlaylist(ROWS);
        // Index 3 is "audio149291 track 1"'s counterpart here, "audio146913 track 1", the first
        // row from the expanded entry.
        goToCurrentTrackAndStop(3, "audio146913 track 1");
    }

    @Test
    public void downloadAndPlayPlaysTheStoredCopy() throws Exception
    {
        downloadAndPlay(FILE_URI, "Remote file 146913");
    }

    @Test
    public void downloadedRowShowsItsCopyAndDeleteRemovesIt() throws Exception
    {
        downloadAndDelete(FILE_URI);
    }

    @Test
    public void recreateKeepsListPositionModesPlayerAndTrackInfo() throws Exception
    {
        recreateKeepsScrolledRowsModesPlayerAndTrackInfo("Tone 146913", "Remote file 146913");
    }
}
