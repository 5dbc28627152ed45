/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are queued and handled one
 * at a time on a worker thread in onHandleIntent, while CANCEL is caught in onStartCommand on the
 * main thread so it can flag the job already running. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so the static isLoading, isExpanding and isSavingOrExpanding
 * checks can query it from outside the service. The static lastPlaylist links the actions: a load
 * or expand stores its result there, and expand and save read it back. Results and failures go out
 * as local broadcasts carrying the filename, playlist id or status name.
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

/** Intent service for loading, expanding and saving playlists in the background. */
public class Audio149297_PlaylistManager extends IntentService
{
	/**
	 * Static, so it is shared across service instances; written by a successful LOAD or EXPAND and
	 * by setLastPlaylist, and read as the input of EXPAND and SAVE.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without that
	 * extra gets a one-day (86,400,000 ms) default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
    {
		Intent intent =
			new Intent(
				"com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.action.LOAD",
				null,
				context,
				Audio149297_PlaylistManager.class);
		
		intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
    }

	/**
	 * Returns the loaded playlist, or null after cancellation, loader failure, staleness or an
	 * IOException; only the non-null case sets FRESH and notifies AudioService. On cancel or
	 * loader failure no status is set here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			PlaylistStatus errorStatus = null;

			try
			{
				// Taken before load, so the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// Return null if cancelled or failed.

				if (loader.isCancelled() || loader.hasFailed())
				{
					return playlist;
				}

				// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give elapsed
				// 90,000,000, over the limit, so STALE; a timestamp later than now makes elapsed
				// negative and is treated as stale too.
				long elapsed = now - loader.timestamp;

				if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist	= loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}

			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for NOT_FOUND to be reported instead of ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (errorStatus != null)
				setStatus(errorStatus);
		}

		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so any component with a ContextWrapper can check it
	 * without a service instance; returns UNKNOWN when nothing was stored. Enum.valueOf accepts
	 * only exact constant names, which setStatus writes via name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			"com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/** Returns the prefix of the playlist manager's actions. */
	public static String getActionPrefix()
	{
		// Every action and broadcast name used in this class starts with this string.
		return "com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING plus an error broadcast; success sets SAVED and sends PLAYLIST_SAVED with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);

				// Broadcast that playlist is saved.

				Intent intent = new Intent();
				intent.setAction("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
			}

			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Broadcast an error.

		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the new status is already in preferences when the caller's
	 * next broadcast goes out and a receiver calling readStatus sees it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Store in preferences.

		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
			"com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status field's name, so callers set the failure status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here as well as in isExpanding and isSavingOrExpanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio149297_PlaylistManager()
	{
		super("Audio149297_PlaylistManager");
	}

	@Override public void onCreate()
	{
		super.onCreate();
		// Created before any intent reaches onHandleIntent, which relies on it for every
		// broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy()
	{
		// An active save is left running when status is SAVING; otherwise a loading or saving
		// loader is flagged cancelled, and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		Resources resources;

		if (intent != null)
		{
			final String action	= intent.getAction();

			// Handle load action.

			if ("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.action.LOAD".equals(action))
			{
				// Load playlist intent.

				setStatus(PlaylistStatus.LOADING);
				String filename		=
					intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME");
				long maxAge			=
					intent.getLongExtra(
						"com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				Playlist playlist	= null;

				// Load playlist from file.

				if (filename != null && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAge);

				else
				{
					// A null or empty filename skips loading entirely and reports ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Broadcast that playlist is loaded.

				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					// Cancellation wins over any result, so a playlist loaded before the cancel is
					// neither broadcast nor kept in lastPlaylist.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}

				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent newIntent = new Intent();
						newIntent.setAction("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.broadcast.PLAYLIST_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so a receiver calling getLastPlaylist gets
						// this playlist.
						lastPlaylist = playlist;
						newIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", filename);
						newIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(newIntent);
					}
				}

				else
				{
					Intent newIntent = new Intent();
					newIntent.setAction("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING, or
					// LOADING when the loader failed without an exception.
					newIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.STATUS", status.name());
					newIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(newIntent);
				}
			}

			// Handle expand action.

			else if ("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works from the playlist left by an earlier LOAD or EXPAND; with none it
				// fails straight away.
				Playlist oldPlaylist	= lastPlaylist;

				if (oldPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId	= oldPlaylist.id;
				// Each of the four ids must name a string-array resource; a missing extra yields
				// 0.
				int fileNamesResId	=
					intent.getIntExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId		=
					intent.getIntExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId =
					intent.getIntExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
				int trackTypesResId	=
					intent.getIntExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				Playlist newPlaylist	= null;
				resources				= getResources();

				// Save-after-expanding flag and filename.

				String filename			= intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME");
				// A missing filename makes the empty-string test pass, so with the flag set
				// savePlaylist receives null and reports ERROR_SAVING.
				boolean saveAfterExpand	= !"".equals(filename) && intent.getBooleanExtra(
					"com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// Abort if cancelled.

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}

				// Otherwise, expand playlist.

				else if (oldPlaylist != null && resources != null)
				{
					expander = new Playlist.PlaylistBuilder(
						oldPlaylist.id, oldPlaylist.title);

					// Copy the old playlist's track data, then build with the resource arrays.
					if (expander != null)
					{
						final String[] fileNames =
							resources.getStringArray(fileNamesResId);
						final String[] titles =
							resources.getStringArray(titlesResId);
						final String[] descriptions =
							resources.getStringArray(descriptionsResId);
						final String[] trackTypes =
							resources.getStringArray(trackTypesResId);
						// The old playlist's arrays are assigned before addTracks receives
						// the resource arrays.
						expander.fileNames = oldPlaylist.fileNames;
						expander.descriptions = oldPlaylist.descriptions;
						expander.titles	= oldPlaylist.titles;
						expander.trackTypes = oldPlaylist.trackTypes;
						// Folder, shuffle mode and repeat mode carry over unchanged from the old
						// playlist.
						expander.folder = oldPlaylist.folder;
						expander.shuffleMode = oldPlaylist.shuffleMode;
						expander.repeatMode = oldPlaylist.repeatMode;

						newPlaylist =
							expander.addTracks(
								fileNames, titles, descriptions, trackTypes).build();
					}
				}

				// Abort if cancelled.

				if (expander != null && expander.isCancelled())
				{
					// Checked after build so a cancel arriving during addTracks or build discards
					// the result.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}

				// Broadcast that playlist is expanded.

				else if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(oldPlaylist);

					if (newPlaylist != null)
					{
						Intent newIntent = new Intent();
						newIntent.setAction("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// lastPlaylist now points at the expanded playlist, so a later SAVE or
						// EXPAND uses it.
						lastPlaylist = newPlaylist;
						newIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcaster.sendBroadcast(newIntent);
					}

					// Save after expanding.

					if (saveAfterExpand)
					{
						// Runs only after a successful expand, so its SAVING, SAVED or
						// ERROR_SAVING status replaces EXPANDED.
						savePlaylist(newPlaylist, filename);
					}
				}

				// Broadcast that we failed to expand playlist.

				else
				{
					// Reached when resources were null or build returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			}

			// Save playlist action.

			else if ("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.action.SAVE".equals(action))
			{
				// Save playlist to file.

				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes lastPlaylist; with none, savePlaylist reports ERROR_SAVING.
				Playlist playlist	= lastPlaylist;
				String filename		= intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}

			// Cancel playlist action.

			else if ("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can flag
	 * the loader and expander mid-job instead of waiting behind them. The intent is still passed
	 * to super, so it later reaches onHandleIntent, which ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
