/*
 * Keeps AudioItems in display order with a current index, where -1 means none. next and previous
 * both go through step: sequential moves follow the display order, and shuffled ones follow order,
 * a permutation of display indexes that is rebuilt whenever its length no longer matches the
 * items. PlaylistBuilder fills the items from parallel string arrays and splices in the tracks of
 * any M3U entry. PlaylistLoader stores only the id, title, folder, both modes and each track's
 * uri, title, description and type word as JSON, and loads them back into a new Playlist.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's tracks in display order, with a current index and a separate play order for
 * shuffling. Playlists come from a PlaylistBuilder or a PlaylistLoader.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum AdvanceReason
    {
        MANUAL, COMPLETED
    }

    public enum PlaylistBuildMode
    {
        AUTOMATIC
    }

    /**
     * isSamePlaylist compares this; a playlist with a null id matches no other.
     */
    public String id;
    public String title;
    public String folder;
    /**
     * Read by step on every move, so a change takes effect from the next step; build shuffles only
     * when this is SHUFFLE.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Metadata the playlist managers carry from one playlist to the next. */
    public String author, artwork, description, language, location, creator, image, category, comment, date,
            version, tags, notes, options, filePattern, prefix, sortOrder;
    public String[] fileNames, descriptions, titles, trackTypes;

    final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Display indexes in play order, used while shuffling. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * setCurrentIndex stores any value without checking it; getCurrentItem and isCurrent then
     * treat an out-of-range index as no current track.
     */
    private int currentIndex = -1;

    /**
     * True as soon as any type word maps to PLAYLIST, meaning a builder would fetch and expand
     * that entry, so the built list need not match the resource arrays one to one.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
    {
        for (String word : context.getResources().getStringArray(typesArrayRes))
        {
            if (AudioItem.Source.of(word) == AudioItem.Source.PLAYLIST)
            {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen hands a playlist to the service; there is nothing to check. */
    public static void validate()
    {
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < items.size());
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index)
    {
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioService.PlaybackState getPlaybackState(int index)
    {
        return isCurrent(index) ? playbackState : AudioService.PlaybackState.Stopped;
    }

    /**
     * Unlike getItem there is no range check: an invalid index throws IndexOutOfBoundsException.
     */
    public String getKey(int index)
    {
        return items.get(index).uri;
    }

    /**
     * Returns the first item for which isSameAs holds, or -1; indexOfUri below does the same with
     * exact uri equality.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist: the ids are equal. */
    public boolean isSamePlaylist(Playlist other)
    {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isEqualTo(Object other)
    {
        return this == other;
    }

    /**
     * Fills order with 0 to size-1 and permutes it; three items may give [2, 0, 1]. Any earlier
     * order is discarded.
     */
    public void shuffle()
    {
        order.clear();
        for (int i = 0; i < items.size(); i++)
        {
            order.add(i);
        }
        Collections.shuffle(order);
    }

    /** A finished track repeats under ONE_TRACK; a manual step always moves on. */
    public boolean next(AdvanceReason reason)
    {
        // A completed track under ONE_TRACK stays current and true is returned without moving;
        // with no valid current track it falls through to step.
        if ((repeatMode == RepeatMode.ONE_TRACK) && (reason != AdvanceReason.MANUAL) && isValidIndex(currentIndex))
        {
            return true;
        }
        return step(1);
    }

    public boolean previous()
    {
        return step(-1);
    }

    /** Moves through the play order; past either end it wraps only under ALL_TRACKS. */
    private boolean step(int delta)
    {
        // Sequential with four items: from index 3, step(1) gives position 4; under OFF it returns
        // false and index 3 stays, under ALL_TRACKS (4 + 4) % 4 = 0. step(-1) from 0 gives (-1 +
        // 4) % 4 = 3.
        int size = items.size();
        if (size == 0)
        {
            return false;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // A changed item count makes the old permutation unusable, so it is rebuilt before the
        // position is looked up.
        if (shuffled && (order.size() != size))
        {
            shuffle();
        }
        // When shuffled, the position is where the current display index sits in order: with order
        // [2, 0, 1] and current 0 it is 1, and a step forward makes display index 1 current.
        int position = shuffled ? order.indexOf(currentIndex) : currentIndex;
        // With no current track, either direction starts at the first play-order position, so
        // previous() from -1 also lands there.
        position = (position == -1) ? 0 : position + delta;
        if ((position < 0) || (position >= size))
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            position = (position + size) % size;
        }
        currentIndex = shuffled ? order.get(position) : position;
        return true;
    }

    /**
     * Collects the whole stream before decoding it as UTF-8 once, so a multibyte character split
     * across reads still decodes; the stream is closed even on failure.
     */
    static String readText(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
            {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays. A builder is the playlist it builds:
     * build() finishes it and hands it out. An entry of type "playlist" is an M3U file on the
     * web, fetched here and replaced by the tracks it lists, so managers run this on their worker
     * thread, where cancel() stops it between tracks.
     */
    public static class PlaylistBuilder extends Playlist
    {
        public PlaylistBuildMode buildMode = PlaylistBuildMode.AUTOMATIC;
        /**
         * Volatile because cancel and the state queries may come from another thread while
         * addTracks runs on the worker.
         */
        private volatile boolean running, built, cancelled, failed;

        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes)
        {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * The arrays are read index by index up to files.length, so the other three must be at
         * least that long. Cancel is checked before each entry, and items already added remain. An
         * IOException from a listed playlist ends the loop, skips the entries after it and marks
         * the build failed.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            running = true;
            try
            {
                for (int i = 0; (i < files.length) && !cancelled; i++)
                {
                    AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.of(types[i]));
                    if (item.source == AudioItem.Source.PLAYLIST)
                    {
                        addListedTracks(item);
                    }
                    else
                    {
                        items.add(item);
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                failed = true;
            }
            finally
            {
                running = false;
            }
            return this;
        }

        /** An "#EXTINF:-1," line marks a live stream; any other entry is a remote file. */
        private void addListedTracks(AudioItem entry) throws IOException
        {
            URL base = new URL(entry.uri);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            String text;
            try
            {
                text = readText(connection.getInputStream());
            }
            finally
            {
                connection.disconnect();
            }
            String trackTitle = null;
            boolean live = false;
            // trim also strips the carriage return of CRLF line ends.
            for (String line : text.split("\n"))
            {
                line = line.trim();
                if (cancelled)
                {
                    return;
                }
                if (line.startsWith("#EXTINF:"))
                {
                    // "#EXTINF:-1,Radio One" sets live and the title "Radio One";
                    // "#EXTINF:215,Song" gives the title "Song" for a file entry.
                    live = line.startsWith("#EXTINF:-1,");
                    trackTitle = line.substring(line.indexOf(',') + 1).trim();
                }
                else if ((line.length() > 0) && !line.startsWith("#"))
                {
                    // A relative entry resolves against the playlist's URL, e.g. b.mp3 in
                    // .../a/list.m3u becomes .../a/b.mp3; with no EXTINF before it, the line is
                    // its own title. A line that is no valid URL throws MalformedURLException, an
                    // IOException.
                    items.add(new AudioItem(new URL(base, line).toString(), (trackTitle != null) ? trackTitle : line,
                            entry.description, live ? AudioItem.Source.STREAM : AudioItem.Source.FILE));
                    // Reset so each EXTINF applies to the next entry only.
                    trackTitle = null;
                    live = false;
                }
            }
        }

        /** Returns null when a listed playlist could not be fetched. */
        public Playlist build()
        {
            // Shuffling here means a SHUFFLE playlist arrives with its order ready. built is set
            // even when a fetch failed, so isPending reads false afterwards.
            if ((buildMode == PlaylistBuildMode.AUTOMATIC) && (shuffleMode == ShuffleMode.SHUFFLE))
            {
                shuffle();
            }
            built = true;
            return failed ? null : this;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /**
         * True before addTracks starts, and again after it returns until build is called.
         */
        public boolean isPending()
        {
            return !running && !built;
        }

        public boolean isRunning()
        {
            return running;
        }
    }

    /**
     * Reads or writes a playlist's JSON file in the app's files directory. The file records when
     * it was written, for the managers' age check.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            NEW, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        /**
         * Volatile so a CANCELLED written by another thread is seen; nothing in this class sets
         * CANCELLED, and finish leaves it in place.
         */
        public volatile LoaderState state = LoaderState.NEW;
        /**
         * Milliseconds since the epoch: read from the file by load and set to the current time by
         * save.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no file. */
        public void load(Context context, String filename) throws IOException
        {
            state = LoaderState.LOADING;
            Playlist loaded = new Playlist();
            try
            {
                JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
                // Missing id, title or folder read back as null, which matches save, where a null
                // value leaves the key out.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Source.of(track.getString("type"))));
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            finally
            {
                finish((playlist == loaded) ? LoaderState.LOADED : LoaderState.FAILED);
            }
        }

        /**
         * The playlist given to the constructor or the last one loaded; null when neither
         * happened.
         */
        public Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        /**
         * Needs a playlist from the constructor or an earlier load. MODE_PRIVATE replaces any
         * earlier file of that name.
         */
        public void save(Context context, String filename) throws IOException
        {
            state = LoaderState.SAVING;
            boolean saved = false;
            try
            {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    // The source is stored as its word, which AudioItem.Source.of maps back on
                    // load.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.source.word));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("folder", playlist.folder)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("tracks", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
                // Reached only after the file has been written and closed, so SAVED means the
                // whole JSON was written.
                saved = true;
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            finally
            {
                finish(saved ? LoaderState.SAVED : LoaderState.FAILED);
            }
        }

        /** A CANCEL that arrived meanwhile keeps its state. */
        private void finish(LoaderState end)
        {
            // A CANCELLED state is kept, so the outcome of a load or save does not overwrite a
            // cancel made meanwhile.
            if (state != LoaderState.CANCELLED)
            {
                state = end;
            }
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading()
        {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving()
        {
            return state == LoaderState.SAVING;
        }
    }
}
