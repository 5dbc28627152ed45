/*
 * Robolectric tests for the Audio149322 screen, whose remote M3U playlist expands into six rows.
 * One test replaces the driver's activity with one launched with an AutoPlayTrack extra, then
 * reassigns controller and screen so that later helpers act on the new window. The recreation test
 * measures a row before scrolling. It lays the list out with that height before and after
 * recreating, then checks the scroll position, the player bar and the restored track-info dialog.
 */
package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio149322Test extends ScreenDriver<Audio149322>
{
    /**
     * Address of the remote file row, used in the share and download expectations.
     */
    private static final String FILE_URI = "http://localhost:8089/audio149322_file.mp3";
    /**
     * Expected titles in List.toString form, with the M3U's two tracks and its stream in place of
     * the M3U entry.
     */
    private static final String ROWS = "[Tone 149322, Remote file 149322, Live stream, "
            + "audio149322 track 1, audio149322 track 2, Live stream]";

    public Audio149322Test()
    {
        // The 6 matches the six titles in ROWS.
        super("Audio149322", 6);
    }

    @Test
    public void openExpandsTheRemotePlaylist() throws Exception
    {
        // the M3U entry is replaced by the two files and the stream it lists
        assertOpened(ROWS, 0, "A short tone stored with the app.");
        assertTrue(playlistFile().exists());
    }

    /** The track a launch asks for plays once: a rotation after the user stopped it keeps it stopped. */
    @Test
    public void theLaunchsTrackIsNotPlayedAgainByARotation() throws Exception
    {
        // The window the driver opened without the extra is fully torn down, so only the new
        // launch can play.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio149322.class,
                new Intent(AndroidHost.app(), Audio149322.class).putExtra("AutoPlayTrack", 1)).setup();
        // The helpers read screen, so it must point at the new activity.
        screen = controller.get();
        awaitRowState(1, "Playing");
        choose(R.id.stop);
        // An empty state text shows the row is no longer playing.
        awaitRowState(1, "");
        recreate();
        // The recreated screen reloads its list before the service is checked, so any replay that
        // the load started would already show.
        awaitRows();
        // The launch intent still carries AutoPlayTrack after recreation, yet the service must
        // stay stopped.
        assertTrue(audioService().isStopped());
    }

    @Test
    public void tapPlaysAndThePlayerBarButtonsFollow() throws Exception
    {
        playFirstRowAndPause("Tone 149322");
        nextAndPrevious("Tone 149322", "Remote file 149322", FILE_URI);
    }

    @Test
    public void shuffleAndRepeatAreToastedAndKeptAcrossARestart() throws Exception
    {
        shuffleAndRepeatKeptAcrossARestart();
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception
    {
        assetTrackInfo("Audio149322/playlist_560757_57219_149322/tone.mp3", "Tone 149322", "Tone Maker", "Tones",
                "2019");
    }

    @Test
    public void trackInfoShowsTheStatusOfALiveStream() throws Exception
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
        shareRowThenPlaying("Listening to Remote file 149322 " + FILE_URI, "Listening to Tone 149322");
    }

    @Test
    public void optionsMenuRefreshesGoesToCurrentTrackAndStops() throws Exception
    {
        refreshFetchesThePlaylist(ROWS);
        goToCurrentTrackAndStop(3, "audio149322 track 1");
    }

    @Test
    public void downloadAndPlayPlaysTheStoredCopy() throws Exception
    {
        downloadAndPlay(FILE_URI, "Remote file 149322");
    }

    @Test
    public void downloadedRowShowsItsCopyAndDeleteRemovesIt() throws Exception
    {
        downloadAndDelete(FILE_URI);
    }

    @Test
    public void recreateKeepsListPositionPlayerAndTrackInfo() throws Exception
    {
        row(0).performClick();
        awaitRowState(0, "Playing");
        trackInfo(0);
        // The height is taken before scrolling, so both layouts below use the same value.
        int rowHeight = row(0).getHeight();
        list().scrollToPosition(2);
        layout(rowHeight);
        recreate();
        awaitRows();
        layout(rowHeight);
        // The first child is the Live stream at index 2, showing that the scroll position survived
        // recreation.
        assertEquals("Live stream", text(list().getChildAt(0), R.id.row_title));
        assertEquals("A live stream from the media host.", text(list().getChildAt(0), R.id.row_description));
        assertEquals("Tone 149322", text(R.id.track_title));
        // A visible pause button shows the player bar restored to a playing state.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        Dialog dialog = restoreTrackInfo();
        assertEquals("Tone 149322", text(dialog, R.id.title_text));
        assertEquals("A short tone stored with the app.", text(dialog, R.id.description_text));
    }
}
