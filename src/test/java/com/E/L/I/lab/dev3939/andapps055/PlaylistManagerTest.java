/*
 * Tests the Audio146913 playlist manager service only through the intents it is started with and
 * the local broadcasts it sends back, under Robolectric. setUp registers one receiver for five of
 * that manager's broadcast actions and appends each action's short name to heard and its status
 * extra to statuses. Each test starts the service and then calls AndroidHost.runServices before
 * checking those lists. The last test repeats expand, save and load for six other screens'
 * managers, reaching their playlist accessors through reflection.
 */
package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Extra-name prefix used to build extras by string in the reflective test, where the 146913
     * constants cannot be used.
     */
    private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.";
    /**
     * Action prefix of the 146913 manager; the receiver strips it plus "broadcast.", so
     * "...Audio146913.PlaylistManager.broadcast.PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED".
     */
    private static final String M = "com.E.L.I.lab.dev3939.andapps055.Audio146913.PlaylistManager.";
    /**
     * heard and statuses grow together, one entry per broadcast, so the same index in both
     * describes the same broadcast.
     */
    private final List<String> heard = new ArrayList<String>();
    private final List<String> statuses = new ArrayList<String>();

    @Before
    public void setUp() throws Exception
    {
        AndroidHost.setUp();
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if all of its categories appear in the filter, so this
        // lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(M + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(AndroidHost.app()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.add(intent.getAction().substring(M.length() + "broadcast.".length()));
                statuses.add(intent.getStringExtra(Audio146913_PlaylistManager.INTENT_EXTRA_STATUS));
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        AndroidHost.tearDown();
    }

    @Test
    public void expandSavesTheM3uTracksAndLoadGivesThemBack() throws Exception
    {
        Context app = AndroidHost.app();
        // Nothing has been saved under list.json yet in this test, so the first load broadcasts
        // only PLAYLIST_NOT_LOADED.
        app.startService(Audio146913_PlaylistManager.createLoadIntent(app, "list.json"));
        AndroidHost.runServices();
        assertEquals("[PLAYLIST_NOT_LOADED]", heard.toString());

        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.id = "com.E.L.I.lab.dev3939.andapps055.Audio146913";
        // The expand below runs after a builder holding only the screen id is set as the current
        // playlist, and its result is read back with getCurrentPlaylist.
        Audio146913_PlaylistManager.setCurrentPlaylist(template);
        // The four resource arrays give each entry's file, title, description and type.
        // SAVE_AFTER_EXPANDING is what produces the PLAYLIST_SAVED broadcast and the file the
        // later load reads.
        Intent expand = new Intent(Audio146913_PlaylistManager.INTENT_ACTION_EXPAND, null, app, Audio146913_PlaylistManager.class)
                .putExtra(Audio146913_PlaylistManager.INTENT_EXTRA_FILENAME, "list.json")
                .putExtra(Audio146913_PlaylistManager.INTENT_EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(Audio146913_PlaylistManager.INTENT_EXTRA_FILES_RES_ID, R.array.Audio146913_track_files)
                .putExtra(Audio146913_PlaylistManager.INTENT_EXTRA_TITLES_RES_ID, R.array.Audio146913_track_titles)
                .putExtra(Audio146913_PlaylistManager.INTENT_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio146913_track_descriptions)
                .putExtra(Audio146913_PlaylistManager.INTENT_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio146913_track_types);
        app.startService(expand);
        AndroidHost.runServices();
        Playlist expanded = Audio146913_PlaylistManager.getCurrentPlaylist();
        // three plain entries, and the M3U entry replaced by the three tracks it lists
        assertEquals(6, expanded.size());
        // Index 3 is the first track the M3U entry expanded into, served by the local media host
        // on port 8089.
        assertEquals("http://localhost:8089/audio146913_1.mp3", expanded.getItem(3).uri);

        app.startService(new Intent(Audio146913_PlaylistManager.INTENT_ACTION_LOAD, null, app, Audio146913_PlaylistManager.class)
                .putExtra(Audio146913_PlaylistManager.INTENT_EXTRA_FILENAME, "list.json"));
        AndroidHost.runServices();
        // heard keeps every broadcast since setUp, so this checks the whole order: the earlier
        // failed load, then expand, save and the successful load.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", heard.toString());
        assertEquals(6, Audio146913_PlaylistManager.getCurrentPlaylist().size());

        // a file older than the max age is stale
        Thread.sleep(5);
        // After the 5 ms sleep, the saved file is older than the 1 ms max age.
        app.startService(new Intent(Audio146913_PlaylistManager.INTENT_ACTION_LOAD, null, app, Audio146913_PlaylistManager.class)
                .putExtra(Audio146913_PlaylistManager.INTENT_EXTRA_FILENAME, "list.json")
                .putExtra(Audio146913_PlaylistManager.INTENT_EXTRA_MAX_AGE_MILLISECS, 1L));
        AndroidHost.runServices();
        // Index 4 is the fifth broadcast, coming after the four checked above.
        assertEquals("PLAYLIST_NOT_LOADED STALE", heard.get(4) + " " + statuses.get(4));
    }

    @Test
    public void cancelStopsTheJobsQueuedBehindIt() throws Exception
    {
        Context app = AndroidHost.app();
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.id = "com.E.L.I.lab.dev3939.andapps055.Audio146913";
        Audio146913_PlaylistManager.setCurrentPlaylist(template);
        // The service is built directly so the test can call onStartCommand itself and control
        // what is queued before the worker runs.
        Audio146913_PlaylistManager manager = Robolectric.buildService(Audio146913_PlaylistManager.class).create().get();
        // CANCEL acts in onStartCommand, while the EXPAND waits in the worker's queue
        shadowOf(AndroidHost.worker(manager)).pause();
        // This EXPAND carries no extras; it only has to sit in the paused worker's queue when
        // CANCEL arrives.
        manager.onStartCommand(new Intent(Audio146913_PlaylistManager.INTENT_ACTION_EXPAND, null, app, Audio146913_PlaylistManager.class), 0, 1);
        manager.onStartCommand(new Intent(Audio146913_PlaylistManager.INTENT_ACTION_CANCEL), 0, 2);
        // Running the worker now lets the queued expand see the cancel.
        shadowOf(AndroidHost.worker(manager)).idle();
        // Runs the main looper so the local broadcasts reach the receiver before the assertions.
        AndroidHost.idle();
        assertEquals("ERROR CANCELLED_EXPANDING", heard.get(0) + " " + statuses.get(0));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void everyOtherManagerExpandsSavesAndLoadsItsScreensPlaylist() throws Exception
    {
        // Each pair is a screen number and the row count its loaded playlist must have.
        String[][] managers = {{"149291", "6"}, {"149296", "3"}, {"149297", "6"}, {"149317", "3"}, {"149322", "6"}, {"149491", "3"}};
        for (String[] manager : managers) {
            String screen = "com.E.L.I.lab.dev3939.andapps055.Audio" + manager[0];
            String prefix = screen + ".PlaylistManager.";
            Class<?> cls = Class.forName(screen + "_PlaylistManager");
            // Each manager gets its own receiver and list. Receivers registered in earlier loops
            // stay registered, but their filters only match their own prefix.
            List<String> actions = new ArrayList<String>();
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(prefix + "broadcast.PLAYLIST_SAVED");
            filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(AndroidHost.app()).registerReceiver(new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    actions.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
                }
            }, filter);
            Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(AndroidHost.app());
            template.id = screen;
            staticMethod(cls, "set", Playlist.class).invoke(null, template);
            Intent expand = new Intent(prefix + "action.EXPAND", null, AndroidHost.app(), cls)
                    .putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            for (String[] array : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
                // The resource id is looked up by name, e.g. screen 149291 and FILES give the
                // field Audio149291_track_files.
                expand.putExtra(EXTRA + array[0] + "_RES_ID", R.array.class.getField("Audio" + manager[0] + "_track_" + array[1]).getInt(null));
            }
            AndroidHost.app().startService(expand);
            // Both services are started before a single runServices call, and the assertion
            // expects the LOAD to run after the EXPAND and its save.
            AndroidHost.app().startService(new Intent(prefix + "action.LOAD", null, AndroidHost.app(), cls).putExtra(EXTRA + "FILENAME", "list.json"));
            AndroidHost.runServices();
            Playlist loaded = (Playlist) staticMethod(cls, "get").invoke(null);
            // The screen number is the failure message, so a failure names the manager.
            assertEquals(manager[0], "[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED] " + manager[1],
                    actions + " " + loaded.size());
            assertEquals(screen, loaded.id);
        }
    }

    // The manager's static setter or getter of its playlist: each manager names it its own way.
    private static Method staticMethod(Class<?> cls, String prefix, Class<?>... parameters)
    {
        // getDeclaredMethods includes private methods, which is why the match is made accessible.
        // The first name with the prefix and the "Playlist" suffix and exactly these parameter
        // types wins; "get" with no types finds the getter. With no match, the AssertionError
        // names the prefix and the class.
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().startsWith(prefix) && method.getName().endsWith("Playlist")
                    && Arrays.equals(method.getParameterTypes(), parameters)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError(prefix + " of " + cls);
    }
}
