/*
 * Tests Playlist navigation, expansion of remote playlist entries and the loader's save-and-read
 * round trip, under Robolectric with AndroidHost supplying the app and a media host on
 * localhost:8089. The tracks helper builds a builder with one entry per given type, so each test
 * states its entry types and derives the expected URIs from the index.
 */
package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Base of the local media host every test URI points at.
     */
    private static final String HOST = "http://localhost:8089/";

    @Before
    public void setUp() throws Exception
    {
        AndroidHost.setUp();
    }

    @After
    public void tearDown()
    {
        AndroidHost.tearDown();
    }

    private static Playlist.PlaylistBuilder tracks(String... types)
    {
        String[] files = new String[types.length];
        String[] titles = new String[types.length];
        for (int i = 0; i < types.length; i++)
        {
            // For example, tracks("asset", "playlist") gives t0.mp3 and t1.m3u with titles T0 and
            // T1.
            files[i] = HOST + "t" + i + (types[i].equals("playlist") ? ".m3u" : ".mp3");
            titles[i] = "T" + i;
        }
        // The descriptions are a copy of the titles, so an entry's description equals its title;
        // the expansion test relies on this when it expects the description "T1" on a track from
        // t1.m3u.
        return new Playlist.PlaylistBuilder("p", "P").addTracks(files, titles, titles.clone(), types);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        Playlist list = tracks("file", "file", "file").build();
        // Index 2 is the last of the three entries.
        list.setCurrentIndex(2);
        // OFF: stops at either end
        assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
        // ALL_TRACKS: wraps both ways
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        // ONE_TRACK: a finished track plays again, a manual next moves on and stops at the end
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // A COMPLETED advance under ONE_TRACK stays on index 0, while the MANUAL advance that
        // follows moves to 1.
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
        list.setCurrentIndex(2);
        assertFalse(list.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStopsOrWraps()
    {
        Playlist.PlaylistBuilder builder = tracks("file", "file", "file", "file", "file");
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist list = builder.build();
        Set<Integer> played = new HashSet<Integer>();
        // With repeat off, next returns false once the shuffle order is used up, and the set
        // rejects a repeated index; so 5 distinct indexes prove each track played exactly once.
        while (list.next(Playlist.AdvanceReason.COMPLETED))
        {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(5, played.size());
        int last = list.getCurrentIndex();
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Wrapping forward and then stepping back must land on the track that was last before the
        // wrap.
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue(list.previous());
        assertEquals(last, list.getCurrentIndex());
        // the rows keep their display order
        assertEquals(HOST + "t0.mp3", list.getItem(0).uri);
    }

    @Test
    public void aRemotePlaylistEntryIsReplacedByItsTracksAndAFailedFetchBuildsNothing()
    {
        // The playlist entry t1.m3u expands into three tracks (t1_1.mp3, t1_2.mp3 and a stream),
        // so three entries become five. Index 4 is the original third entry, t2.mp3.
        Playlist list = tracks("asset", "playlist", "stream").build();
        assertEquals(5, list.size());
        assertEquals(AudioItem.Source.ASSET, list.getItem(0).source);
        AudioItem first = list.getItem(1);
        assertEquals(HOST + "t1_1.mp3", first.uri);
        assertEquals("t1 track 1", first.title);
        assertEquals("T1", first.description);
        assertEquals(AudioItem.Source.FILE, first.source);
        assertEquals(HOST + "t1_2.mp3", list.getItem(2).uri);
        assertEquals(AudioItem.Source.STREAM, list.getItem(3).source);
        assertEquals(HOST + "stream", list.getItem(3).uri);
        assertEquals(HOST + "t2.mp3", list.getItem(4).uri);

        // The host has nothing at this URI, so the fetch fails and build returns null instead of a
        // partial playlist.
        String[] missing = {HOST + "missing"};
        assertNull(new Playlist.PlaylistBuilder("p", "P").addTracks(missing, missing, missing, new String[] {"playlist"})
                .build());
    }

    @Test
    public void loaderWritesAndReadsBackTracksFolderAndModes() throws Exception
    {
        Playlist.PlaylistBuilder builder = tracks("asset", "file", "stream");
        builder.folder = "Audio146913/list";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist saved = builder.build();
        // The save writes the tracks along with the folder, shuffle mode, repeat mode and id.
        new Playlist.PlaylistLoader(saved).save(AndroidHost.app(), "round.json");

        // A fresh loader reads the file back, so nothing can carry over from the one that saved
        // it.
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.load(AndroidHost.app(), "round.json");
        Playlist loaded = reader.getPlaylist(AndroidHost.app());
        // The loader's timestamp must be recent, within one minute of now.
        assertTrue(System.currentTimeMillis() - reader.timestamp < 60000);
        assertEquals("p", loaded.id);
        assertEquals("Audio146913/list", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++)
        {
            // Tracks are compared with isSameAs, and descriptions separately.
            assertTrue(saved.getItem(i).isSameAs(loaded.getItem(i)));
            assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
        }
    }
}
