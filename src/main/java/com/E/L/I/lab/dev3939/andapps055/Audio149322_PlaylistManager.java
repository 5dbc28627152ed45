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

/**
 * handles the playlist tasks on a worker thread:
 * <ul>
 * <li>loading of an external playlist file into a {@link Playlist}</li>
 * <li>expanding the built-in playlist resources into a {@link Playlist}</li>
 * <li>saving a playlist to an external playlist file</li>
 * </ul>
 * 
 * The results are sent as local broadcasts, and the status is kept in
 * <code>SharedPreferences</code>.
 */
public class Audio149322_PlaylistManager 
		extends IntentService 
{

	/**
	 * a task which loads an external playlist file into the current
	 * playlist
	 */
	private static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.action.LOAD";
	/**
	 * an asynchronous broadcast when the external playlist has been 
	 * loaded
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * an asynchronous broadcast when the external playlist could
	 * not be loaded
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * a task which expands the built-in playlist resource
	 */
	private static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.action.EXPAND";
	/**
	 * an asynchronous broadcast when the built-in playlist resource
	 * has been expanded
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * a task which saves the current playlist into a playlist file
	 */
	private static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.action.SAVE";
	/**
	 * an asynchronous broadcast when a playlist has been saved into a 
	 * file
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * interrupts this service while it's running a task
	 */
	private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.action.CANCEL";

	private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager";
	private static final String PREF_STATUS = "STATUS"; /* in SharedPreferences */
	/**
	 * an asynchronous broadcast when an error has occurred
	 */
	private static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * when finished expanding the playlist, it should be saved to the
	 * given playlist file
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * the string array resource of the playlist files
	 */
	private static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * the string array resource of the playlist titles
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * the string array resource of the playlist descriptions
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * the string array resource of the track types
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty, and so the static accessors can read it without binding.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread; both read and write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any intent is handled or broadcast is sent.
	 */
	private LocalBroadcastManager broadcaster;

	
	/**
	 * default constructor
	 * 
	 * @see android.app.Service
	 */
	public Audio149322_PlaylistManager() 
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio149322_PlaylistManager");
	}
	
	
	/**
	 * build <code>Intent</code> action and extras with loading parameters
	 */
	static Intent buildLoadIntent(Context context, String filename) 
	{
		// Explicit intent, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio149322_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		/*
		 *  0 sets no age limit
		 */
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * loads an external playlist file
	 * 
	 * @param filename the name of the external playlist file to load
	 * @param maxAgeMilliseconds the maximum age of the playlist file,
	 *     or 0 for no age limit
	 * @return the loaded playlist, or <code>null</code> if it could not be    
	 *     loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long timeBeforeLoad = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Negative means the file's timestamp is later than the start of the load.
					// Example: with a limit of 86,400,000 ms, a file stamped 90,000,000 ms before
					// the load is stale.
					long differenceInTime = timeBeforeLoad - loader.timestamp;
					/*
					 * a file older than the maximum age, or dated in the
					 * future, is stale
					 */
					if ((maxAgeMilliseconds > 0) 
							&& ((differenceInTime < 0) 
							|| (differenceInTime > maxAgeMilliseconds)))
					{
						// Returns before getPlaylist, so a stale file never becomes the current
						// playlist; the caller reports STALE in its not-loaded broadcast.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// If the loader reports cancelled or failed without throwing, the status is
					// left as it was and null is returned.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} 
			}
            catch (FileNotFoundException e) { 
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
			catch (IOException e) { 
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	/**
	 * status of this manager and the processes it manages 
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if ((sharedPrefs != null) 
				&& (sharedPrefs.contains(PREF_STATUS))) 
		{
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// constant, so renaming a PlaylistStatus constant breaks any status already stored.
			status = PlaylistStatus.valueOf(
					sharedPrefs.getString(PREF_STATUS, 
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	
	/**
	 * prefix of the action and broadcast names of this service
	 */
	public static String getActionPrefix() {
		// Must match the start of every ACTION_ and BROADCAST_ constant; the EXTRA_ keys use a
		// different prefix.
		return "com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.";
	}


	/**
	 * set the playlist which the expand and save tasks work on
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// Must be called before EXPAND or SAVE; if it is not, they end in ERROR_EXPANDING or
		// ERROR_SAVING.
		Audio149322_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	/**
	 * save the specified playlist to the given filename 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty name, or a null playlist, sends an error broadcast and never a SAVED
		// broadcast.
		if (playlist == null 
				|| filename == null
				|| "".equals(filename)) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// While the status is SAVING, onDestroy leaves the loader running, so a save is not
			// cut off.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}	
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			} catch (IOException e) { 
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	
	private void setStatus(PlaylistStatus status) {
		/* 
		 * set local variable and put in 
		 * <code>SharedPreferences</code> so it can be read directly 
		 * by <code>getStatus()</code> without having to bind to 
		 * this <code>IntentService</code>
		 */
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so getStatus in any component sees the new value as
				// soon as this returns.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * puts playlistId and filename into an error broadcast, along
	 * with the current local status
	 */
	private void broadcastError(String filename, String playlistId) {
		// Sends the status that is current at this point, so callers set the status first.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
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
	 * the manager is busy expanding its playlist, and so it is not
	 * recommended that any other playlist operations be performed
	 * 
	 * @return <code>true</code> if expanding currently
	 */
	static boolean isExpanding(ContextWrapper context) {
		return 	(getStatus(context) == PlaylistStatus.EXPANDING);
	}


	/**
	 * the manager is busy expanding or loading its playlist, and so it 
	 * is not recommended that any other playlist operations be 
	 * performed
	 * 
	 * @return <code>true</code> if loading or expanding currently
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return 	(status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING);
	}


	/**
	 * the manager is busy expanding or saving its playlist, and so it 
	 * is not recommended that any other playlist operations be 
	 * performed
	 * 
	 * @return <code>true</code> if saving or expanding currently
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return 	(status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Called by the system when the service is first created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * Called by the system to notify a Service that it is no longer
	 * used and is being removed.
	 */
	@Override
	public void onDestroy() {
		// A running save is left to finish; an expansion is always cancelled.
		if (status != PlaylistStatus.SAVING 
				&& loader != null 
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) 
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * This method is invoked on the worker thread with a request to 
	 * process. Only one Intent is processed at a time.
	 * 
	 * @param intent The value passed to startService(Intent).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validation, so isLoadingOrExpanding reports busy from the start of
				// the task.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				/*
				 *  Default maximum age of 1 day
				 */
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
				if (filename == null 
						|| "".equals(filename)) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMilliseconds);

				// Cancellation wins even over a successfully loaded playlist. cancelled stays true
				// for the rest of this service instance.
				if (cancelled 
						|| ((loader != null)
						&& (loader.isCancelled())) 
						|| ((expander != null)
						&& (expander.isCancelled()))) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on an uncancelled, successful
						// load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND, ERROR_LOADING or LOADING, depending on
					// how the load ended.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Resources resources = null;
				Playlist newPlaylist = null;
				// Works on a snapshot, so a setCurrentPlaylist call during expansion does not
				// change what is expanded.
				Playlist copyOfPlaylist = currentPlaylist;
				if (copyOfPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = copyOfPlaylist.id;
				// With a default of 0, getStringArray throws Resources.NotFoundException, so all
				// four resource ids must be supplied.
				int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, copyOfPlaylist.id);
				} else if (copyOfPlaylist != null) {
					resources = this.getResources();
					if (resources != null) {
						// The new playlist keeps the id and name of the current one, and the next
						// block copies its metadata.
						this.expander = new Playlist.PlaylistBuilder(copyOfPlaylist.id, copyOfPlaylist.title);
						if (this.expander != null) {
							String[] files = resources.getStringArray(playlistFilesResId);
							String[] titles = resources.getStringArray(playlistTitlesResId);
							String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
							String[] trackTypes = resources.getStringArray(playlistTrackTypesResId);
							expander.author = copyOfPlaylist.author;
							expander.comment = copyOfPlaylist.comment;
							expander.date = copyOfPlaylist.date;
							expander.version = copyOfPlaylist.version;
							expander.folder = copyOfPlaylist.folder;
							expander.shuffleMode = copyOfPlaylist.shuffleMode;
							expander.repeatMode = copyOfPlaylist.repeatMode;
							// Runs on the worker thread; a CANCEL handled in onStartCommand can
							// stop it while it runs.
							newPlaylist = expander.addTracks(files, titles, 
									descriptions, trackTypes).build();
						}
					}
				} 

				if ((this.expander != null) 
						&& (this.expander.isCancelled())) 
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(copyOfPlaylist);				

					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers calling getCurrentPlaylist
						// get the expanded playlist.
						currentPlaylist = newPlaylist;
						/*
						 * only the playlist id is put in the broadcast;
						 * the playlist itself is available through
						 * getCurrentPlaylist()
						 */
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					// Saving follows the EXPANDED broadcast, so the status then moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
	}

	/**
	 * Called by the system every time a client explicitly starts the
	 * service by calling android.content.Context#startService. A cancel
	 * request stops the loader and the expander right away, instead of
	 * waiting in the queue of the worker thread.
	 * 
	 * @param intent  The Intent supplied to android.content.Context#startService,
	 *    as given. This may be null if the service is being restarted after
	 *    its process has gone away
	 * @param flags  Additional data about this start request
	 * @param startId  A unique integer representing this specific request to
	 *    start
	 * @return See START_CONTINUATION_MASK for return values
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand handles CANCEL on the main thread before it is queued, so a
				// running task sees it at once.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		
		// This queues every intent, CANCEL included, for onHandleIntent, which ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);  
	}
}
