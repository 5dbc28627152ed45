/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome through local broadcasts and a status name kept in SharedPreferences. LOAD
 * reads a file through Playlist.PlaylistLoader and stores the result in the static
 * currentPlaylist. EXPAND rebuilds that playlist from four string-array resources with
 * Playlist.PlaylistBuilder and can then save it. SAVE writes currentPlaylist to a path. CANCEL is
 * caught in onStartCommand before it is queued, and flags whichever loader or builder is in
 * progress.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio149491_PlaylistManager extends IntentService {

	public Audio149491_PlaylistManager() {
		super("Audio149491_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.E.L.I.lab.dev3939.andapps055.Audio149491.PlaylistManager.";
	}

	public static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.";
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * Shared by every instance and by the static accessors. LOAD and EXPAND replace it only on
	 * success, and EXPAND and SAVE read it, so EXPAND and SAVE depend on an earlier successful
	 * LOAD or on setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private static final String SHARED_PREF_FILENAME = "com.E.L.I.lab.dev3939.andapps055.Audio149491.PlaylistManager";
	private static final String SHARED_PREF_KEY_STATUS = "STATUS";
	// Intent extra keys
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; // in milliseconds
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; // boolean value
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker. These fields hold the object currently at work so a cancel can reach it.
	 */
	private volatile Playlist.PlaylistLoader storage = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the NOT_LOADED
	 * broadcast send it as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster = null;
	/**
	 * Only ever set to true in this class, so after one CANCEL every later LOAD or EXPAND handled
	 * by this instance reports cancellation.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Without this extra, onHandleIntent falls back to a one-day limit, so callers that build the
	 * intent themselves get the age check.
	 */
	static Intent createLoadIntent(Context callingContext, String fullPathToFile) {
		Intent intentLoad = new Intent(ACTION_LOAD, null, callingContext, Audio149491_PlaylistManager.class);
		intentLoad.putExtra(EXTRA_FILENAME, fullPathToFile);
		// zero age means always load from storage
		intentLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intentLoad;
	}
	
	/**
	 * Returns null on cancellation, loader failure, a stale file or an I/O error. On cancellation
	 * or loader failure the status is left as the caller's LOADING. Only a fresh, complete load
	 * sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String fullPathToFile, long maxAgeMillis) {
		// loadPlaylist() may return null, so the returned value should always
		// be checked before using the returned object (i.e. the loadedPlaylist)
		Playlist loadedPlaylist = null;
		long millisSinceCreated = 0;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The clock is read before load(), so time spent reading the file is not counted
				// as age.
				millisSinceCreated = System.currentTimeMillis();
				storage.load(this, fullPathToFile);
				if (storage.isCancelled()) {
					// User requested cancellation while loading.
					return loadedPlaylist;
				}
				if (storage.hasFailed()) {
					return loadedPlaylist;
				}
				millisSinceCreated = millisSinceCreated - storage.timestamp;
				// Example: clock 10,000, stored timestamp 4,000 gives age 6,000. With maxAgeMillis
				// 5,000 that is STALE. A negative age, from a timestamp later than the clock, is
				// also STALE. A maxAgeMillis of 0 or less skips this test.
				if ((maxAgeMillis > 0) && ((millisSinceCreated < 0) || (millisSinceCreated > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return loadedPlaylist;
				}
				loadedPlaylist = storage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} // if (storage != null)
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws if the stored string
	 * is not a PlaylistStatus name, which setStatus avoids by always writing name().
	 */
	static PlaylistStatus readStatus(ContextWrapper callContext) {
		PlaylistStatus statusCode = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = callContext.getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(SHARED_PREF_KEY_STATUS)) {
			statusCode = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return statusCode;
	}
	
	static void setCurrentPlaylist(Playlist playlistToSet) {
		currentPlaylist = playlistToSet;
	}
	
	/**
	 * A null or empty path, or a null playlist, reports ERROR_SAVING with no file extra. Otherwise
	 * the playlist is wrapped in a fresh loader held in storage, so a CANCEL during the save can
	 * reach it. onDestroy leaves it running because status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fullPathToFile) {
		if ((playlist == null) || (fullPathToFile == null) || ("".equals(fullPathToFile))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fullPathToFile, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, fullPathToFile);
					setStatus(PlaylistStatus.SAVED);
					// broadcast success
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fullPathToFile);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fullPathToFile, null);
				}
			} // if (storage != null)
		}
	}
	
	private void setStatus(PlaylistStatus statusCodeToSet) {
		// Sets status variable for the object and also for SharedPreferences
		status = statusCodeToSet;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_KEY_STATUS, statusCodeToSet.name());
				// commit() writes synchronously, so a readStatus call made right after setStatus
				// returns already sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers set the status first, since the status is what tells receivers why the request
	 * failed. The file and id extras are left out when null.
	 */
	private void broadcastError(String fullPathToFile, String playlistId) {
		// Sends a generic "error" message carrying the current status
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fullPathToFile != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fullPathToFile);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These static checks read the persisted status rather than the instance field, so they work
	 * from any component without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return ( readStatus(context) == PlaylistStatus.EXPANDING );
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusCode = readStatus(context);
		return ( (statusCode == PlaylistStatus.LOADING) || (statusCode == PlaylistStatus.EXPANDING) );
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusCode = readStatus(context);
		return ( (statusCode == PlaylistStatus.SAVING) || (statusCode == PlaylistStatus.EXPANDING) );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs;
		// onCreate precedes any queued work.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel unfinished loading unless a save is in progress, and cancel
		// any running expansion
		if (status != PlaylistStatus.SAVING) {
			if ((storage != null) && (storage.isLoading() || storage.isSaving())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			String action = workIntent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fullPathToFile = workIntent.getStringExtra(EXTRA_FILENAME);
				// from inside this block, calls broadcastError(fullPathToFile, null)
	            final long defaultExpiryPeriod = (long) 24 * 60 * 60 * 1000; // one day
	            // An absent extra means a one-day limit: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	            long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultExpiryPeriod); // in milliseconds
	            if ((fullPathToFile == null) || ("".equals(fullPathToFile))) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(fullPathToFile, null);
	            } else {
	            	Playlist playlist = loadPlaylist(fullPathToFile, maxAgeMillis);
	            	// Cancellation is checked before the result, so a CANCEL that arrives late
	            	// still turns the request into CANCELLED_LOADING. A cancelled builder left
	            	// over from an earlier EXPAND also counts.
	            	if ((cancelled) || ((storage != null) && (storage.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(fullPathToFile, null);
	            	} else if (playlist != null) {
	    				if (playlist != null) {
	    					Intent broadcastResult = new Intent();
	    					broadcastResult.setAction(BROADCAST_PLAYLIST_LOADED);
	    					broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
	    		            currentPlaylist = playlist;
	    					broadcastResult.putExtra(EXTRA_FILENAME, fullPathToFile);
	    					broadcastResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    					broadcaster.sendBroadcast(broadcastResult);
	    				}
	            	} else {
	            		// playlist returned null
	            		Intent broadcastResult = new Intent();
	            		broadcastResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            		broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
	            		// ERROR_LOADING, or LOADING when the loader failed or was cancelled.
	            		broadcastResult.putExtra(EXTRA_STATUS, status.name());
	            		broadcastResult.putExtra(EXTRA_FILENAME, fullPathToFile);
	            		broadcaster.sendBroadcast(broadcastResult);
	            	}
	            }

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				// from inside this block, calls broadcastError(null, playlist.id)
				// or broadcastError(null, null)
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four ids must be supplied. The default 0 names no resource, and
					// getStringArray would throw.
					int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fullPathToFile = workIntent.getStringExtra(EXTRA_FILENAME);
					// A null path passes this test when the flag is true. savePlaylist then
					// reports ERROR_SAVING instead of writing.
					boolean savePlaylistToFile = ( (!("".equals(fullPathToFile))) && (workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) );
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the current playlist's id, title and metadata,
							// then takes tracks from four parallel resource arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.tags = playlist.tags;
								expander.notes = playlist.notes;
								expander.options = playlist.options;
								expander.folder = playlist.folder;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} // if (expander != null)
						} // if (resources != null)
					} // if ... else if (playlist != null)
					// The cancel check comes before the success check, so a build cancelled
					// mid-way is reported as cancelled even if build() returned a playlist.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcastResult = new Intent();
							broadcastResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one only here, after the
							// cancel and null checks.
							currentPlaylist = expandedPlaylist;
							broadcastResult.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastResult);
						}
						// Saving follows the EXPANDED broadcast, so the status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (savePlaylistToFile) {
							savePlaylist(expandedPlaylist, fullPathToFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING for a missing path or a null
				// currentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
			
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL takes effect while earlier work
	 * is still running on the worker. The intent is still passed to super and queued, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here, before the request is queued
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the loader and builder
				// cancellation for work still in progress.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
