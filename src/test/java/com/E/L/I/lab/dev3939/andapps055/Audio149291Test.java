/*
 * Tests for the Audio149291 screen, most of which check the screen and its bound AudioService
 * directly. They cover the expanded row titles and screen title, playback of a tapped row, the tag
 * dialog of an asset track, a stream's status, and a row menu that holds one entry.
 */
package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio149291Test extends ScreenDriver<Audio149291>
{
    public Audio149291Test()
    {
        super("Audio149291", 6);
    }

    @Test
    public void listsItsExpandedPlaylist() throws Exception
    {
        // three plain entries, and the M3U entry replaced by the three tracks it lists
        assertEquals("[Tone 149291, Remote file 149291, Live stream, audio149291 track 1, audio149291 track 2, Live stream]",
                rows(R.id.row_title).toString());
        assertEquals("Audio 149291", screen.getTitle().toString());
        assertTrue(playlistFile().exists());
    }

    @Test
    public void playsATappedTrack() throws Exception
    {
        row(1).performClick();
        // Held in a final local so the lambda can poll it.
        final AudioService service = audioService();
        // await keeps running services and the main looper until playback starts, failing after
        // ten seconds.
        AndroidHost.await(() -> service.isPlaying());
        assertEquals("Remote file 149291", service.getNowPlayingText());
        assertEquals("http://localhost:8089/audio149291_file.mp3", service.getCurrentItem().uri);
    }

    @Test
    public void showsTagsOfAnAssetTrack() throws Exception
    {
        Dialog dialog = assetTrackInfo("Audio149291/playlist_560757_57219_149291/tone.mp3", "Tone 149291",
                "Tone Maker", "Tones", "2019");
        // An asset track shows no stream status section.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void showsTheStatusOfALiveStream() throws Exception
    {
        streamTrackInfo(2);
    }

    @Test
    public void rowMenuHoldsOnlyTrackInfo() throws Exception
    {
        assertEquals("[Track info]", menuTitles(1).toString());
        row(1).performClick();
        final AudioService service = audioService();
        AndroidHost.await(() -> service.isPlaying());
        // Checked again after playback starts, so playing adds no entry to the row menu.
        assertEquals("[Track info]", menuTitles(1).toString());
    }
}
