/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time. Each phase is recorded as a PlaylistStatus in a field and in SharedPreferences, so other
 * components can poll it through the static readStatus and is* helpers, and each outcome is
 * announced with a local broadcast. The static currentPlaylist links the actions: a successful
 * load or expand stores it, EXPAND uses it as the template, and SAVE writes it out, so EXPAND and
 * SAVE need an earlier LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand, which runs
 * before the intent is queued, so it can stop work already in progress.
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

public class Audio146913_PlaylistManager extends IntentService
{

	private final static String PREFS_FILE = "com.E.L.I.lab.dev3939.andapps055.Audio146913.PlaylistManager";
	private final static String PREFS_KEY_STATUS = "STATUS";
	private final static String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	private final static String INTENT_PREFIX = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.";
	public final static String INTENT_ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public final static String INTENT_ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public final static String INTENT_ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public final static String INTENT_ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public final static String INTENT_BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public final static String INTENT_BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String INTENT_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String INTENT_BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String INTENT_EXTRA_STATUS = INTENT_PREFIX + "extra.STATUS";
	public final static String INTENT_EXTRA_FILENAME = INTENT_PREFIX + "extra.FILENAME";
	public final static String INTENT_EXTRA_PLAYLIST_ID = INTENT_PREFIX + "extra.PLAYLIST_ID";
	public final static String INTENT_EXTRA_FILES_RES_ID = INTENT_PREFIX + "extra.FILES_RES_ID";
	public final static String INTENT_EXTRA_TITLES_RES_ID = INTENT_PREFIX + "extra.TITLES_RES_ID";
	public final static String INTENT_EXTRA_DESCRIPTIONS_RES_ID = INTENT_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String INTENT_EXTRA_TRACK_TYPES_RES_ID = INTENT_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public final static String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public final static String INTENT_EXTRA_MAX_AGE_MILLISECS = INTENT_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Written by onStartCommand and read by the worker thread, hence volatile; no code here resets
	 * it after a cancel.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * The expander and loader fields are kept so onStartCommand and onDestroy can cancel whichever
	 * job is running on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so the value outlives the service instance and is shared with getCurrentPlaylist
	 * callers.
	 */
	private static Playlist currentPlaylist;


	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio146913_PlaylistManager.INTENT_ACTION_LOAD, null, context,
				Audio146913_PlaylistManager.class);
		intent.putExtra(Audio146913_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
		// onHandleIntent would default to 24 hours.
		intent.putExtra(Audio146913_PlaylistManager.INTENT_EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}


	public static String getActionPrefix()
	{
		return "com.E.L.I.lab.dev3939.andapps055.Audio146913.PlaylistManager.";
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper context)
	{
		// isExpanding reads the persisted status rather than the field, so it works without a
		// reference to the running service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand may be
		// followed by a save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}


	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}


	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio146913_PlaylistManager.PREFS_FILE, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(Audio146913_PlaylistManager.PREFS_KEY_STATUS))
		{
			// The value is stored with name() by setStatus, so it matches an enum constant; a
			// missing key yields UNKNOWN.
			status = PlaylistStatus.valueOf(prefs.getString(Audio146913_PlaylistManager.PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio146913_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	public Audio146913_PlaylistManager()
	{
		super("Audio146913_PlaylistManager");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// A running loader is marked cancelled unless the current status is SAVING, in which case
		// it is left alone; a pending or running expander is always cancelled.
		if (((status != PlaylistStatus.SAVING) && (loader != null)) && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Loads a playlist file; a playlist older than maxAgeMillisecs is
	 * rejected as stale.
	 * 
	 * @param filename
	 *            the playlist file to read
	 * @param maxAgeMillisecs
	 *            maximum age, or 0 for no limit
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// The field is set as well as the local, so a cancel on the main thread reaches this
		// loader during load.
		Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Age is measured from just before load starts. For example, with maxAge
				// 86,400,000 ms and a timestamp 90,000,000 ms earlier, the playlist is STALE and
				// null is returned. A timestamp in the future (negative age) also counts as stale.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On a cancelled or failed load no status is set here, so the status stays as the
				// caller set it and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio146913_PlaylistManager.INTENT_ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio146913_PlaylistManager.INTENT_EXTRA_FILENAME);
				// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(Audio146913_PlaylistManager.INTENT_EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked through the flag and through the loader and expander,
				// since a cancel may reach any of them. A cancelled load reports CANCELLED_LOADING
				// even if a playlist was read.
				if (!cancelled && ((loader == null) || !loader.isCancelled())
						&& ((expander == null) || !expander.isCancelled()))
				{
					if (playlist != null)
					{
						broadcastPlaylistLoaded(filename, playlist);
					}
					else
					{
						// The not-loaded broadcast carries the status left by loadPlaylist, such
						// as STALE, NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if (Audio146913_PlaylistManager.INTENT_ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist templatePlaylist = currentPlaylist,
						playlist = null;
				if (templatePlaylist != null)
				{
					String id = templatePlaylist.id;
					// Each id should name a string array resource; a missing extra becomes 0.
					int filesResId = intent.getIntExtra(Audio146913_PlaylistManager.INTENT_EXTRA_FILES_RES_ID, 0),
							titlesResId = intent.getIntExtra(Audio146913_PlaylistManager.INTENT_EXTRA_TITLES_RES_ID, 0),
							descriptionsResId = intent
									.getIntExtra(Audio146913_PlaylistManager.INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0),
							trackTypesResId = intent
									.getIntExtra(Audio146913_PlaylistManager.INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio146913_PlaylistManager.INTENT_EXTRA_FILENAME);
					// A missing filename passes this check, but savePlaylist then rejects the null
					// name and reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(
							Audio146913_PlaylistManager.INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
					}
					else if (templatePlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The new builder is stored in the field before it fills, so a cancel
							// during addTracks can reach it.
							expander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Playlist-level settings are copied from the template, and tracks
								// come from the four resource arrays.
								Playlist.PlaylistBuilder builder = expander;
								builder.author = templatePlaylist.author;
								builder.artwork = templatePlaylist.artwork;
								builder.description = templatePlaylist.description;
								builder.language = templatePlaylist.language;
								builder.folder = templatePlaylist.folder;
								builder.shuffleMode = templatePlaylist.shuffleMode;
								builder.repeatMode = templatePlaylist.repeatMode;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the template, while the broadcast below replaces
						// currentPlaylist with the expanded playlist, which is what gets saved.
						AudioService.onPlaylistExpanded(templatePlaylist);
						if (playlist != null)
						{
							broadcastPlaylistExpanded(playlist);
						}
						if (save)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audio146913_PlaylistManager.INTENT_ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Audio146913_PlaylistManager.INTENT_EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (Audio146913_PlaylistManager.INTENT_ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}


	private void broadcastError(String filename, String id)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(Audio146913_PlaylistManager.INTENT_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast always carries the current status name; filename and playlist id are
		// added only when known.
		broadcast.putExtra(Audio146913_PlaylistManager.INTENT_EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(Audio146913_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			broadcast.putExtra(Audio146913_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(broadcast);
	}


	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(Audio146913_PlaylistManager.INTENT_BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see
			// the new playlist.
			currentPlaylist = playlist;
			broadcast.putExtra(Audio146913_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
			broadcast.putExtra(Audio146913_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}


	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(Audio146913_PlaylistManager.INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio146913_PlaylistManager.INTENT_EXTRA_STATUS, status.name());
		broadcast.putExtra(Audio146913_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}


	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(Audio146913_PlaylistManager.INTENT_BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// This replaces the template with the expanded playlist before receivers are told.
			currentPlaylist = playlist;
			broadcast.putExtra(Audio146913_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}


	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The saving loader replaces the field, so onDestroy sees it and, with status SAVING, does
		// not cancel it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		try
		{
			// SAVED is set and broadcast only after save returns without an IOException.
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(Audio146913_PlaylistManager.INTENT_BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Audio146913_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent may be busy, so the flag
			// and state are set here to reach the running job. super is still called, so the
			// intent is also queued.
			if (Audio146913_PlaylistManager.INTENT_ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so a readStatus right after this call already sees the new
		// value; the volatile field serves readers within this service.
		SharedPreferences prefs = getSharedPreferences(Audio146913_PlaylistManager.PREFS_FILE, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(Audio146913_PlaylistManager.PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

}
