/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in
 * the volatile status field and in private SharedPreferences, so other components can poll it
 * through the static readStatus helpers. The current playlist lives in a static field shared
 * across service instances. LOAD sets it, EXPAND reads it and replaces it with the expanded copy,
 * and SAVE writes it out. CANCEL is intercepted in onStartCommand on the calling thread, where it
 * flags the running loader or builder instead of waiting in the queue.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio149317_PlaylistManager extends IntentService {

    /**
     * Static so it outlives one service instance. An IntentService stops once its queue is empty,
     * yet getLoadedPlaylist and a later EXPAND or SAVE still see the last result.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * creates and uses these on the worker thread; cancellation reaches them through these
     * references.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL in onStartCommand and never reset, so for the rest of this instance's
     * life every later LOAD is reported as cancelled and every later EXPAND is cancelled.
     */
    private volatile boolean cancelled;

    public Audio149317_PlaylistManager() {
        super("Audio149317_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylist; an intent
     * without that extra gets a 24-hour limit instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.action.LOAD", null, context, Audio149317_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Attempts to load the Playlist from the specified file.
     *
     * @param fileName the name of the playlist file to load
     * @param maxAgeMillis the maximum age of the playlist, beyond which it is discarded (<= 0 means don't check age)
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // This local shadows the static field, and the caller stores the result there. It stays
        // null on cancel, failure, staleness or a caught exception; only the fresh path assigns
        // it.
        Playlist loadedPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long startTimeMillis = System.currentTimeMillis();
                playlistLoader.load(Audio149317_PlaylistManager.this, fileName);
                // The loader reports cancel and failure through its flags instead of throwing, so
                // this path returns null and leaves the status as the caller set it (LOADING).
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                } else {
                    // Age is measured from the start of the load. Example: with the default limit
                    // of 86,400,000 ms and a file stamped 90,000,000 ms before the start, the age
                    // exceeds the limit and the playlist is STALE. A timestamp later than the
                    // start gives a negative age and is STALE too.
                    long ageMillis = startTimeMillis - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the caller stores the result in the static
                        // field and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException exc) {
                // This clause sits ahead of the IOException one because FileNotFoundException is a
                // subclass; a missing file yields NOT_FOUND, not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reads the status last written by setStatus, from any context; it is UNKNOWN if nothing was
     * stored yet. A stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Every action and broadcast name in this class starts with this prefix; the extra keys do
     * not.
     */
    public static String getActionPrefix() { return "com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager."; }

    /**
     * EXPAND and SAVE operate on whatever was stored here last, whether by this setter or by a
     * LOAD or EXPAND.
     */
    static void setLoadedPlaylist(Playlist playlist) { Audio149317_PlaylistManager.loadedPlaylist = playlist; }

    /**
     * Attempts to save the specified Playlist to the specified file.
     *
     * @param playlist the Playlist to save
     * @param fileName the name of the playlist file
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name is rejected without touching storage and is
        // reported as ERROR_SAVING with an ERROR broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
            } else {
                try {
                    playlistLoader.save(Audio149317_PlaylistManager.this, fileName);
                    // SAVED is recorded only after save returns without throwing. Listeners then
                    // get PLAYLIST_SAVED carrying the file name.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException exc) {
                    exc.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the in-memory status and persists it under STATUS. commit writes synchronously, so
     * readStatus from another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("STATUS", status.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast carrying the current status, so callers must call setStatus first.
     * The file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    static boolean isExpanding(ContextWrapper contextWrapper) { return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; }

    /**
     * EXPANDING counts as both loading and saving for these checks, so isLoading and isSaving are
     * each true during an expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) { PlaylistStatus status = readStatus(contextWrapper); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }

    static boolean isSaving(ContextWrapper contextWrapper) { PlaylistStatus status = readStatus(contextWrapper); return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onCreate runs before any intent reaches onHandleIntent, which
        // needs it for every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left to finish. In other states an active load
        // or save is flagged CANCELLED. The builder is cancelled if it is pending or running,
        // whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            //---------- LOAD ----------
            if ("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.action.LOAD".equals(action)) {
                // Recorded before the file name is checked, so even an invalid request passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME");
                // Defaults to 24 hours (86,400,000 ms) when the extra is absent; createLoadIntent
                // always supplies 0, which disables the check.
                long maxAgeMillis = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation takes precedence over a successful load: a playlist returned
                    // just before CANCEL arrived is neither stored nor announced. The expander
                    // check also sees a builder left over from an earlier EXPAND in this instance.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored in the static field before the broadcast is sent, so
                            // receivers can call getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND, ERROR_LOADING, or a loader failure that
                        // left the status at LOADING; the status extra tells receivers which.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

            //---------- EXPAND ----------
            } else if ("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.action.EXPAND".equals(action)) {
                // Written before the null check, so a missing playlist moves the status from
                // EXPANDING straight to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                // A snapshot of the static field, so a concurrent setLoadedPlaylist does not
                // change which playlist is expanded.
                final Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                // A missing id defaults to 0, which is not a valid resource id, so getStringArray
                // would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME");
                // Saving needs the flag set and a name other than the empty string. A null name
                // still passes here, and savePlaylist then rejects it as ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else if (playlistToExpand == null) {
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the loaded playlist's id and title and gets its
                        // other metadata copied below, so only the track list comes from the
                        // resource arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy the metadata from the loaded playlist to the builder
                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.artwork = playlistToExpand.artwork;
                            playlistExpander.author = playlistToExpand.author;
                            playlistExpander.category = playlistToExpand.category;
                            playlistExpander.folder = playlistToExpand.folder;
                            playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
                            playlistExpander.repeatMode = playlistToExpand.repeatMode;

                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A builder cancelled from another thread takes precedence even if build returned
                // a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion; the static
                    // field is replaced with the expanded one just after.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Runs after the EXPANDED broadcast, so listeners see EXPANDED followed by
                    // PLAYLIST_SAVED or by an ERROR for the save.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            //---------- SAVE ----------
            } else if ("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself when its inputs are valid; setting it here
                // also covers a rejected request before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME"));

            //---------- CANCEL ----------
            } else if ("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because onHandleIntent may be busy with the current
        // request; the flags reach the worker through the volatile fields. The CANCEL intent is
        // still queued by super.onStartCommand, and its branch in onHandleIntent does nothing.
        if (intent != null && "com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            super.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
