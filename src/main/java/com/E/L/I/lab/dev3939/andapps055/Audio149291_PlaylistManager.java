/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent's action.
 * loadPlaylist and savePlaylist do the file work through a Playlist.PlaylistLoader, while EXPAND
 * builds a new playlist with a Playlist.PlaylistBuilder. setStatus writes progress both to a
 * volatile field and to SharedPreferences, so static helpers such as isExpanding can query it from
 * any context. The static currentPlaylist passes results between requests: LOAD and EXPAND set it,
 * and EXPAND and SAVE read it. A CANCEL intent is acted on in onStartCommand on the main thread by
 * flagging the running loader or builder.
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

public class Audio149291_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 * broadcastError and the NOT_LOADED broadcast report its name, so it must be set before they
	 * run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and builder of the request in progress. onStartCommand and onDestroy cancel them
	 * from the main thread while the worker uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent. Once true it stays true for this service instance, so later LOAD and
	 * EXPAND requests on the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate, so it exists before any onHandleIntent call sends a broadcast.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Serves both as the SharedPreferences file name for the status and as the stem of every
	 * broadcast action.
	 */
	private static final String sharedPrefsKeyPrefix = "com.E.L.I.lab.dev3939.andapps055.Audio149291.PlaylistManager";
	private static final String statusKey = "STATUS";

    private static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps055.Audio149291.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps055.Audio149291.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps055.Audio149291.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps055.Audio149291.PlaylistManager.action.CANCEL";
    
    /**
     * Each broadcast action is sharedPrefsKeyPrefix plus ".broadcast." and a name, so it starts
     * with getActionPrefix().
     */
    private static final String ACTION_PLAYLIST_LOADED = sharedPrefsKeyPrefix + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = sharedPrefsKeyPrefix + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = sharedPrefsKeyPrefix + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = sharedPrefsKeyPrefix + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = sharedPrefsKeyPrefix + ".broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio149291_PlaylistManager() {
        super("Audio149291_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which makes loadPlaylist skip the age check, so a LOAD built here
     * accepts a saved playlist of any age. The one-day default in onHandleIntent applies only when
     * the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio149291_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed load. A cancelled or
     * failed load sets no status here, so status stays LOADING as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
    	Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
	    	try
	    	{
	    		// The clock is read before loading, so time spent loading does not count toward
	    		// the age.
	    		long now = System.currentTimeMillis();
		    	loader.load(this, filename);
		    	if (!loader.isCancelled() && !loader.hasFailed())
		    	{
		    		// Age is now minus loader.timestamp. With a max age of 86,400,000 ms, a
		    		// timestamp 90,000,000 ms old is STALE, and a timestamp in the future gives a
		    		// negative age that is also STALE. A max age of 0 or less disables the check.
		    		long age = now - loader.timestamp;
		    		if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
		    		{
	    				setStatus(PlaylistStatus.STALE);
	    				playlist = null;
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
    			// FileNotFoundException is a subclass of IOException, so this catch must come
    			// first to map a missing file to NOT_FOUND rather than ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		playlist = null;
			}
		}
		return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so components outside this service can call it.
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(sharedPrefsKeyPrefix, Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		if (prefs.contains(statusKey))
    		{
    			status = PlaylistStatus.valueOf(prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }

    /**
     * Receivers can match every broadcast action of this service against this prefix.
     */
    public static String getActionPrefix()
    {
    	return sharedPrefsKeyPrefix + ".";
    }

    /**
     * Static, so it outlives each service instance and lets separate LOAD, EXPAND and SAVE intents
     * pass the playlist along. setCurrentPlaylist lets other code seed it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING plus
     * an error broadcast carrying the filename, which may be null. Success sets SAVED and
     * broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	boolean saveError = true;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					
					saveError = false;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (saveError)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
           broadcastError(filename, null);
		}
    }
    
	/**
	 * commit() blocks until written, which runs on the worker thread here because only
	 * onHandleIntent and its helpers call this.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
    	SharedPreferences prefs = getSharedPreferences(sharedPrefsKeyPrefix, Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    	        editor.putString(statusKey, status.name());
    	        editor.commit();
    		}
    	}
	}
	
	/**
	 * Sends the current status field, so callers set the failure status first. filename and
	 * playlistId are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, not the field, so they need no reference to a
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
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
		// Don't cancel the loader if saving. Instead, wait for the save to complete.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents reach this method one at a time on the worker thread, so its branches never
		// overlap. Only onStartCommand and onDestroy touch the shared fields concurrently.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Used only when the extra is absent: 24*60*60*1000 = 86,400,000 ms.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24*60*60*1000)); // 1 day max age by default
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after the load returns, because a CANCEL can arrive
					// on the main thread at any point during it. The expander's flag is checked as
					// well.
					if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
		                if (playlist != null)
		                {
							Intent responseIntent = new Intent();
							responseIntent.setAction(ACTION_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(responseIntent);
		                }
					}
					else
					{
						// Not cancelled but no playlist: status holds the reason (STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING for a failed load), and it is sent
						// so the receiver can tell these cases apart.
						Intent responseIntent = new Intent();
						responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						responseIntent.putExtra(EXTRA_STATUS, status.name());
						responseIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(responseIntent);
					}
				}
				else
				{
					// A null or empty filename is reported as a load error without creating a
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever LOAD, EXPAND or setCurrentPlaylist last stored. With
				// none, it fails at once with ERROR_EXPANDING.
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null)
				{
					boolean save = false;
					String filename = null;
					Playlist outputPlaylist = null;

					String id = inputPlaylist.id;
	                // The four resource ids name string-array resources that are handed together
	                // to addTracks. Each id is 0 when its extra is absent.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename also passes this test; savePlaylist later rejects it and
	                // reports ERROR_SAVING.
	                if (!"".equals(filename))
	                {
	                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                }
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                    }
					else if (inputPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Build the output playlist
							expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
							if (expander != null)
							{
				                String [] files = resources.getStringArray(filesResId);
				                String [] titles = resources.getStringArray(titlesResId);
				                String [] descriptions = resources.getStringArray(descriptionsResId);
				                String [] trackTypes = resources.getStringArray(trackTypesResId);
	
								// Configure the output playlist
								expander.folder = inputPlaylist.folder;
								expander.filePattern = inputPlaylist.filePattern;
								expander.prefix = inputPlaylist.prefix;
								expander.sortOrder = inputPlaylist.sortOrder;
								expander.shuffleMode = inputPlaylist.shuffleMode;
								expander.repeatMode = inputPlaylist.repeatMode;
	
								// Expand the input playlist
								outputPlaylist = expander.addTracks(files,
											titles,
											descriptions,
											trackTypes)
												.build();
							}
						}
					}
	                
	                // error blocks the optional save, so only an uncancelled expansion that
	                // produced a playlist is saved, and it is saved as outputPlaylist.
	                boolean error = false;
	                if (expander != null && expander.isCancelled())
	                {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, id);
	                    error = true;
	                }
	                else if (outputPlaylist != null)
	                {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(inputPlaylist);
	                    if (outputPlaylist != null)
	                    {
							Intent responseIntent = new Intent();
							responseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the input as currentPlaylist, so a
							// later SAVE or EXPAND works on it.
							currentPlaylist = outputPlaylist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
							broadcaster.sendBroadcast(responseIntent);
	                    }
	                }
	                else
	                {
	                    error = true;
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
	                }
	                
	                if (!error)
	                {
	                	if (save)
	                	{
	                		savePlaylist(outputPlaylist, filename);
	                	}
	                }
				}
				else
				{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the shared currentPlaylist. If it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
    /**
     * Runs on the main thread before IntentService queues the intent, so a CANCEL takes effect
     * while an earlier request is still running on the worker. The CANCEL intent is still passed
     * to super and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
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
                // Asks the service to stop; onDestroy then applies its own cancellation rules to
                // whatever is still active.
                stopSelf();
			}
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
