/*
 * Robolectric tests for the Audio149297 screen, driven through the ScreenDriver helpers with this
 * screen's titles, URI and row indexes. The remote M3U playlist is fetched and expanded, so the
 * screen shows six rows. Index 2 is the first live stream and index 3 is the first track taken
 * from the playlist. Only playBeforeTheListHasLoadedKeepsThePlayingPlaylist builds a second window
 * itself. It then compares the service's playlist by identity.
 */
package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio149297Test extends ScreenDriver<Audio149297>
{
    /**
     * Address of the remote file row on the local test host. It ends the shared text and is what
     * the download helpers fetch.
     */
    private static final String FILE_URI = "http://localhost:8089/audio149297_file.mp3";
    /**
     * The expected row titles in List.toString form. The M3U entry itself has no row: its two
     * tracks and a second Live stream take its place.
     */
    private static final String ROWS = "[Tone 149297, Remote file 149297, Live stream, "
            + "audio149297 track 1, audio149297 track 2, Live stream]";

    public Audio149297Test()
    {
        // The 6 matches the six titles in ROWS.
        super("Audio149297", 6);
    }

    @Test
    public void openExpandsTheRemotePlaylistIntoRows() throws Exception
    {
        // Row 3, the first expanded track, is expected to carry the M3U entry's description.
        assertOpened(ROWS, 3, "An M3U playlist from the media host.");
        assertEquals("A live stream from the media host.", rows(R.id.row_description).get(2));
        // The expansion leaves the fetched playlist stored on disk.
        assertTrue(playlistFile().exists());
    }

    @Test
    public void tapPlaysAndThePlayerBarButtonsFollow() throws Exception
    {
        playFirstRowAndPause("Tone 149297");
        click(R.id.play);
        // Playback state reaches the row asynchronously, so the test waits for it rather than
        // reading it at once.
        awaitRowState(0, "Playing");
        nextAndPrevious("Tone 149297", "Remote file 149297", FILE_URI);
    }

    /** Play tapped on a screen whose list has not loaded yet leaves the service's playlist alone. */
    @Test
    public void playBeforeTheListHasLoadedKeepsThePlayingPlaylist() throws Exception
    {
        row(0).performClick();
        awaitRowState(0, "Playing");
        // Kept so the later check can compare it by reference.
        Playlist playing = audioService().getPlaylist();
        // a second window of the screen, connected to the service, with its load not yet run
        Audio149297 second = Robolectric.buildActivity(Audio149297.class).setup().get();
        // Lets the second window finish connecting before its play button is tapped.
        AndroidHost.idle();
        second.findViewById(R.id.play).performClick();
        AndroidHost.idle();
        // assertSame compares references, so even an equal, reloaded playlist in the service would
        // fail here.
        assertSame(playing, audioService().getPlaylist());
    }

    @Test
    public void shuffleAndRepeatAreToastedAndKeptAcrossARestart() throws Exception
    {
        shuffleAndRepeatKeptAcrossARestart();
    }

    @Test
    public void trackInfoShowsAssetTags() throws Exception
    {
        assetTrackInfo("Audio149297/playlist_560757_57219_149297/tone.mp3", "Tone 149297", "Tone Maker", "Tones",
                "2019");
    }

    /**
     * A test of its own: Robolectric's showDialog runs onPrepareDialog only when it creates the
     * dialog, so a second track info in the same activity would show the first one's texts.
     */
    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception
    {
        // Row 2 is the first Live stream.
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
        // A shared row carries its URI after the title, while the playing-track share names only
        // the tone.
        shareRowThenPlaying("Listening to Remote file 149297 " + FILE_URI, "Listening to Tone 149297");
    }

    @Test
    public void optionsMenuRefreshesGoesToCurrentTrackAndStops() throws Exception
    {
        assertNotNull(optionsMenu().findItem(R.id.refresh));
        refreshFetchesThePlaylist(ROWS);
        // Row 3 is the first track expanded from the remote playlist.
        goToCurrentTrackAndStop(3, "audio149297 track 1");
    }

    @Test
    public void downloadAndPlayPlaysTheStoredCopy() throws Exception
    {
        downloadAndPlay(FILE_URI, "Remote file 149297");
    }

    @Test
    public void downloadedRowShowsItsCopyAndDeleteRemovesIt() throws Exception
    {
        downloadAndDelete(FILE_URI);
    }

    @Test
    public void recreateKeepsListPositionModesPlayerAndTrackInfo() throws Exception
    {
        recreateKeepsScrolledRowsModesPlayerAndTrackInfo("Tone 149297", "Remote file 149297");
    }
}
