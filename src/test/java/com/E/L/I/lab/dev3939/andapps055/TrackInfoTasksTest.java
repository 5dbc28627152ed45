/*
 * Runs MetadataFetchTask and FileInfoTask against the local MediaServer and Robolectric's fake
 * media metadata retriever, collecting every callback into heard and waiting on its size. Results,
 * stream errors and file tags all share that list, so each test asserts on the order in which they
 * arrived.
 */
package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
    /**
     * Holds LoadResult objects, "uri code" strings from onError, and TrackMetadata or null, in
     * arrival order.
     */
    private final List<Object> heard = new ArrayList<Object>();
    private final MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener()
    {
        @Override
        public void onResult(LoadResult result)
        {
            heard.add(result);
        }

        @Override
        public void onError(String url, int code)
        {
            heard.add(url + " " + code);
        }
    };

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

    private void fetch(String uri, int results) throws Exception
    {
        new MetadataFetchTask(listener).execute(uri);
        // results is the number of callbacks the case expects; the wait ends when heard reaches
        // exactly that count.
        AndroidHost.await(() -> heard.size() == results);
    }

    @Test
    public void parsesTheStatusLineOfTheStreamServer() throws Exception
    {
        fetch("http://localhost:8089/stream", 1);
        LoadResult result = (LoadResult) heard.get(0);
        // the server's own line: 0 listeners, online, peak 0, max 32, 0 unique, 32 kbit/s, "Live tone"
        assertEquals(0, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(32, result.maxListeners);
        assertEquals(32, result.bitrate);
        assertEquals("Live tone", result.getSongTitle());
    }

    @Test
    public void anUnreachableServerReportsTheStreamUriThenTheEmptyResult() throws Exception
    {
        // Expects two callbacks from one fetch: onError first, then onResult with
        // LoadResult.empty(), which must be the very same object, not an equal copy.
        fetch("http://localhost:1/stream", 2);
        assertEquals("http://localhost:1/stream -2", heard.get(0));
        assertSame(LoadResult.empty(), heard.get(1));
    }

    @Test
    public void fileTagsAreReadAndAnUnreadableFileGivesNull() throws Exception
    {
        String file = "http://localhost:8089/a.mp3";
        String bad = "http://localhost:8089/b.mp3";
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Setting the bad URI as a data source throws, so its task reports null instead of tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
        MetadataListener tags = new MetadataListener()
        {
            @Override
            public void onMetadata(TrackMetadata metadata)
            {
                heard.add(metadata);
            }
        };
        new FileInfoTask(tags).execute(file);
        new FileInfoTask(tags).execute(bad);
        // Both tasks share one listener; the asserts take the first entry as the good file's tags,
        // so they rely on the tasks reporting in the order they were started.
        AndroidHost.await(() -> heard.size() == 2);
        TrackMetadata read = (TrackMetadata) heard.get(0);
        assertEquals("Artist Album 1999", read.artist + " " + read.album + " " + read.year);
        assertNull(heard.get(1));
    }
}
