/*
 * Keeps the in-memory audio cache map for the open cache file and drives helper services that load
 * a cache file (AudioCacheLoader), save one (AudioCacheSaver), fetch audio (FileDownloader) and
 * record downloads into a cache file that is not open (AudioCacheUpdater). Requests arrive as
 * onStartCommand actions or as direct calls through the binder, and results come back as local
 * broadcasts. Four inner receivers registered in onCreate handle those results, update the map and
 * re-announce them as AudioCache.broadcast.* events. Maps pass to the helpers through a static
 * filename-keyed registry, and each helper intent carries only a filename. The fields
 * loadingFilename, savingFilename, pendingDownloads and activeDownloads track work in flight; when
 * activeDownloads drops to zero, a save runs if anything changed and the foreground notification
 * is removed.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started service for the audio cache.  Loads, saves, and downloads are delegated to other services.
 */
public class AudioCacheService extends Service
implements AudioCacheHost
{
/**
 * Name of the private SharedPreferences file. A cache filename prefixed with PREF_NOTFOUND forms
 * the key of a boolean marker, which markNotFound sets and requestLoad reads.
 */
private static final String PREFS_NAME = "AudioCacheService";
private static final String PREF_NOTFOUND = "notfound_";

/**
 * Set in onCreate. Every outgoing event and every helper result passes through it, so any method
 * that broadcasts needs onCreate to have run first.
 */
LocalBroadcastManager localBroadcastManager;

private FileDownloaderReceiver downloaderReceiver;
private AudioCacheSaverReceiver saverReceiver;
private AudioCacheLoaderReceiver loaderReceiver;
private AudioCacheUpdaterReceiver updaterReceiver;
private NotificationManager notificationManager;
private NotificationCompat.Builder notificationBuilder;

/**
 * An empty value means no file is open: switchFile merges instead of saving, saveIfChanged does
 * nothing, and startSave ignores the request.
 */
private String currentFilename = "";//name of the currently open cache file
private String loadingFilename;//filename that is being loaded
/**
 * Read by the saver receiver once a save ends, and cleared when loadFile starts the same name.
 */
private String queuedFilename = "";//filename to be loaded when saving is complete
private String savingFilename;//filename that is being saved
/**
 * hasChanges compares this with lastChangeMillis, and both start at 0. A new instance reports no
 * changes until the first status change.
 */
private long lastSaveMillis;//time of last completed save
private long lastChangeMillis;//time of last cache value change
/**
 * Raised once per download that startDownload actually starts, lowered by the receivers, and
 * clamped at zero. The value is not tied to the ids in pendingDownloads.
 */
private int activeDownloads;//download count for foreground notification
/**
 * Created on first add and set back to null when it empties; isPending treats null as empty.
 */
private Set<String> pendingDownloads;//cache item ids with downloads in progress

/**
 * When non-null, it receives each status change after the STATUS_CHANGE broadcast has gone out.
 */
private AudioCacheHost.StatusListener callback;

//delete listener
private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
{
// AudioCacheMap calls this with the result of a file deletion. Success becomes a DELETED
// broadcast; failure becomes an ERROR broadcast whose message names the path.
final public void onDeleteResult(String id, String path, boolean deleted)
{
	if(deleted) {
		broadcastDeleted(id, path);
		}
	else {
		broadcastErrorMessage
			(id, getString(R.string.unable_to_delete_file, path));
		}
}
};

/**
 * Field initializers run in textual order, so deleteListener above is already set when this map is
 * built. onCreate keeps this map unless it is null or EMPTY, then attaches statusListener.
 */
AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

//status change listener
private AudioCacheHost.StatusListener statusListener = new StatusListener()
{
// Each state change stamps lastChangeMillis, which keeps hasChanges true until the next completed
// save. It then broadcasts STATUS_CHANGE with the state name and the item id.
final public void onStatusChanged(String id, CacheItem.CacheState state)
{
	//record time of status change
	lastChangeMillis = System.currentTimeMillis();
	//send broadcast
	Intent intent = new Intent();
	intent.setAction("com.E.L.I.lab.dev3939.andapps055.AudioCache.broadcast.STATUS_CHANGE");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.STATUS", state.name());
	intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FILE", id);
	localBroadcastManager.sendBroadcast(intent);
	//notify callback
	if(callback != null) {
		callback.onStatusChanged(id, state);
		}
}
};

////////////////////////////////////////////////////////////////////////////////////////////////////
static private Map<String, AudioCacheMap> cacheMaps;

/**
 * Process-wide registry that the helper services reach by filename. It is created lazily as a
 * ConcurrentHashMap on the first call, and a null or empty filename is ignored. Example:
 * putCacheMap("a", map) stores it, and putCacheMap("a", null) removes "a".
 */
public static void putCacheMap(String filename, AudioCacheMap cache)
{
	if((filename == null) || (filename.length() <= 0)) {
		return;
		}
	if(cacheMaps == null) {
		cacheMaps = new ConcurrentHashMap<>();
		}
	if(cacheMaps == null) {
		return;
		}
	if(cache != null) {
		cacheMaps.put(filename, cache);
		}
	else {
		cacheMaps.remove(filename);
		}
}

/**
 * Returns null for a null or empty name, for an unregistered name, or before the first
 * putCacheMap.
 */
public static AudioCacheMap getCacheMap(String filename)
{
	if((filename != null) && (filename.length() > 0)) {
		if(cacheMaps != null) {
			return cacheMaps.get(filename);
			}
		}

	return null;
}

////////////////////////////////////////////////////////////////////////////////////////////////////
private boolean hasChanges()
{
	// True only when a status change happened after the last SAVED result. Both values are
	// wall-clock milliseconds.
	return (lastChangeMillis > lastSaveMillis);
}

/**
 * Saves the open file; startSave drops the call when currentFilename is empty.
 */
private void saveIfChanged()
{
	if(hasChanges()) {
		startSave(currentFilename, cacheMap);
		}
}

/**
 * Static, so the caller passes the context. apply() writes in the background. Once marked,
 * requestLoad skips the filename.
 */
private static void markNotFound(Context context, String filename)
{
	if((filename == null) || (filename.length() <= 0)) {
		return;
		}
	SharedPreferences prefs =
		context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	if(prefs == null) {
		return;
		}
	SharedPreferences.Editor editor = prefs.edit();
	if(editor == null) {
		return;
		}
	editor.putBoolean(PREF_NOTFOUND + filename, true);
	editor.apply();
}

////////////////////////////////////////////////////////////////////////////////////////////////////
private void startSave(String filename, AudioCacheMap cache)
{
	// A second request for a file already being saved returns at once. The saver receiver clears
	// savingFilename on SAVED, CANCELLED or ERROR with a matching name.
	if((filename == null) || (filename.length() <= 0)) {
		return;
		}
	if(cache == null) {
		return;
		}
	if(filename.equals(savingFilename)) {
		return;
		}
	Intent saverIntent = new Intent(this, AudioCacheSaver.class);
	// The map is registered before the saver starts, because the intent carries only the filename.
	putCacheMap(filename, cache);
	saverIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FILENAME", filename);
	savingFilename = filename;
	// The request goes out through startForegroundService, so it reaches AudioCacheSaver as a
	// foreground-service start.
	ContextCompat.startForegroundService(this, saverIntent);
}

//Open the given cache file with the given cache map.
//If the cache file has no map, a new one is created.
//Init the map.
private void openCache(String filename, boolean merge)
{
	// A registered map for the filename is reused: listeners are re-attached and, when merge is
	// set, the current map's states are folded in unless both are the same object. With no
	// registered map, a fresh one replaces the current map without merging, is registered, and a
	// load is started.
	AudioCacheMap newCache = getCacheMap(filename);
	if(newCache == null) {
		cacheMap = new AudioCacheMap(deleteListener);
		cacheMap.statusListener = statusListener;
		putCacheMap(filename, cacheMap);
		loadFile(filename);
		}
	else {
		newCache.deleteListener = deleteListener;
		newCache.statusListener = statusListener;
		if(merge && (cacheMap != null)) {
			if(newCache != cacheMap) {
				newCache.mergeFrom(cacheMap);
				}
			}
		cacheMap = newCache;
		}
	// Set in both branches only after the map is in place, so the receivers see the new name and
	// the new map together.
	currentFilename = filename;
}

private void saveCache(String filename)
{
	startSave(filename, cacheMap);
}

/**
 * A single builder is reused for every download notification. PROGRESS events change it in place,
 * so text and progress stay until they are overwritten. Its channel "audio_cache" is created in
 * onCreate.
 */
private NotificationCompat.Builder notificationBuilder()
{
	if(notificationBuilder == null) {
		notificationBuilder =
			new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
	return notificationBuilder;
}

////////////////////////////////////////////////////////////////////////////////////////////////////
private void addPending(String id)
{
	if(pendingDownloads == null) {
		pendingDownloads = new ArraySet<>();
		}
	// Set semantics, so adding an id from both startDownload and the DOWNLOADING event keeps one
	// entry.
	pendingDownloads.add(id);
}

final boolean isPending(String id)
{
	if(pendingDownloads == null) {return false;}
	if(id == null) {return false;}
	return (pendingDownloads.contains(id));
}

////////////////////////////////////////////////////////////////////////////////////////////////////
//Start loading the given filename unless it is already being loaded.
//A matching queued load is cleared.
final void loadFile(String filename)
{
	// loadingFilename blocks a second load of the same file until the loader receiver clears it.
	if((filename == null) || (filename.length() <= 0)) {
		return;
		}
	if(filename.equals(loadingFilename)) {
		return;
		}
	Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
	loaderIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FILENAME", filename);
	loadingFilename = filename;
	// Started with plain startService, unlike the saver.
	startService(loaderIntent);
	if(filename.equals(queuedFilename)) {
		queuedFilename = "";
		}
}

///////////////////////////////////////////////////////////////////////////////////////////////////
public final void requestLoad(String filename)
{
	// Asks the loader for another cache file with MERGE_AND_DELETE. The LOADED handler then merges
	// the current states into that file's map, adopts it under currentFilename, deletes the source
	// file and marks it not found. It never sets loadingFilename, so it neither blocks nor is
	// blocked by loadFile.
	if(filename.length() <= 0) {
		return;
		}
	boolean notFound = false;
	if(filename.length() > 0) {
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			notFound =
				prefs.getBoolean(PREF_NOTFOUND + filename, false);
			}
		}
	// A filename marked earlier by markNotFound is skipped without touching the loader. Example:
	// after "a" is merged once, requestLoad("a") returns here.
	if(notFound) {return;}
	if(filename.equals(currentFilename)) {return;}
	Intent intent = new Intent(this, AudioCacheLoader.class);
	intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FILENAME", filename);
	intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.MERGE_AND_DELETE", true);
	startService(intent);
}

////////////////////////////////////////////////////////////////////////////////////////////////////
public final boolean startDownload
	(String id, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
{
	// A repeat request for an id already in flight reports success without starting a second
	// download, even with overwrite set.
	if(isPending(id)) {
		return true;
		}
	//check conditions
	if(cacheMap == null) {return false;}
	if((id == null) || (id.length() <= 0)) {return false;}
	// Example: overwrite false, item flagged cached, file present. The state becomes READY,
	// ALREADY_IN_CACHE is sent, autoplay fires, and true is returned without touching the network
	// or the counter. If the file is missing, the code falls through to a fresh download.
	if(!overwrite && cacheMap.isCached(id)) {
		String path = cacheMap.getPath(id);
		if(new File(path).exists()) {
			//already cached
			cacheMap.setState(id, CacheItem.CacheState.READY);
			//send local broadcast
			Intent intent =
				new Intent();
			intent.setAction("com.E.L.I.lab.dev3939.andapps055.AudioCache.broadcast.ALREADY_IN_CACHE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", id);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TO_PATH", path);
			localBroadcastManager.sendBroadcast(intent);
			if(autoplay && (autoplayIntent != null)) {
				try {
					// A cancelled PendingIntent is ignored; the result is still true.
					autoplayIntent.send();
					}
				catch(PendingIntent.CanceledException ex) {}
				}
			return true;
			}
		}
	//check connectivity
	if(!NetworkChecker.isAvailable()) {return false;}
	//prepare notification
	NotificationCompat.Builder notificationBuilder = notificationBuilder();
	// The content text is cleared so the name of an earlier file does not carry over to this
	// download.
	Notification notification = notificationBuilder
		.setContentText("").build();
	//update service
	++activeDownloads;
	// The notification is posted and the count raised once the checks pass. The receivers lower the
	// count per finished download and remove the notification when it reaches zero.
	startForeground(R.id.audio_download_notification, notification);
	//mark as queued
	cacheMap.setState(id, CacheItem.CacheState.QUEUED);
	//ensure cache directory exists
	new File(cacheMap.getDirectory()).mkdirs();
	//set local path
	String path = cacheMap.getTempPath(id);
	// The item's path becomes the temporary path before the download starts, and the intent reads
	// it back from the map.
	cacheMap.setPath(id, path);
	//start download service
	Intent intent = new Intent(this, FileDownloader.class);
	intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", id);
	intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TO_PATH", cacheMap.getPath(id));
	intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.ACCEPT_HEADER", "audio/*");
	intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY", autoplay);
	// Tags the download with the file open now. If the user switches files before it finishes, the
	// receivers compare this tag with currentFilename and hand the result to AudioCacheUpdater.
	intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUDIO_CACHE_FILENAME", currentFilename);
	intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TIMESTAMP", System.currentTimeMillis());
	if(autoplayIntent != null) {
		intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
	// The downloader always gets false here; the overwrite parameter only decides whether the
	// cached-file shortcut above is skipped.
	intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.OVERWRITE", false);
	ArrayList<String> unacceptables = new ArrayList<>();
	unacceptables.add("text/html");
	// Responses of type text/html are listed as unacceptable for an audio download.
	intent.putStringArrayListExtra("com.E.L.I.lab.dev3939.andapps055.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
	startService(intent);
	//add to pending set
	addPending(id);
	return true;
}

public final boolean download(String uri)
{
	// Plain download: no overwrite and no autoplay. The return value is startDownload's.
	return startDownload(uri, false, false, null);
}

/**
 * Acts only on QUEUED or DOWNLOADING items and does not change the state itself. The downloader's
 * CANCELLED broadcast later sets CANCELLED and lowers the counter.
 */
public final void cancelDownload(String id)
{
	if(cacheMap == null) {return;}
	if((id == null) || (id.length() <= 0)) {return;}
	CacheItem.CacheState state = cacheMap.getState(id);
	if((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps055.FileDownloader.action.CANCEL", null,
				getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", id);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUDIO_CACHE_FILENAME", currentFilename);
		startService(intent);
		}
}

/**
 * Returns false with no map, an empty id, no network, or an item not flagged cached. Otherwise it
 * returns true at once, and the outcome of the asynchronous deletion arrives later as a DELETED or
 * ERROR broadcast.
 */
public final boolean deleteItem(final String id)
{
	if(cacheMap == null) {return false;}
	if((id == null) || (id.length() <= 0)) {return false;}
	//check connectivity
	if(!NetworkChecker.isAvailable()) {return false;}
	//get cache path
	if(!cacheMap.isCached(id)) {return false;}
	String path = cacheMap.getPath(id);
	// An empty stored path counts as success and leaves the item unchanged.
	if((path == null) || (path.length() <= 0)) {
		return true;
		}
	//check for cached file
	// The file is already gone, so the entry is reset without a DELETED broadcast.
	if(!new File(path).exists()) {
		cacheMap.setFlag(id, false);
		cacheMap.setState(id, CacheItem.CacheState.READY);
		return true;
		}
	//delete cached file
	FileDeleteTask task = new FileDeleteTask
		(new FileDeleteTask.DeleteCallback()
			{
			final public void onResult(boolean result)
			{
				if(result) {
					cacheMap.setFlag(id, false);
					cacheMap.setState(id, CacheItem.CacheState.READY);
					broadcastDeleted(id, path);
					}
				else {
					broadcastErrorMessage
						(id, getString(R.string.unable_to_delete_file, path));
					}
			}
			});
	// The task runs asynchronously, so the callback may fire after this method has returned.
	task.execute(path);
	return true;
}

////////////////////////////////////////////////////////////////////////////////////////////////////
public final void setItemCount(String id, int count) {
	// Each setter does nothing when there is no map, for example after onDestroy.
	if(cacheMap != null) {
		cacheMap.setCount(id, count);
		}
}

public final void setItemFlag(String id, boolean cached) {
	if(cacheMap != null) {
		cacheMap.setFlag(id, cached);
		}
}

public final void setItemStatus(String id, CacheItem.CacheState status) {
	if(cacheMap != null) {
		cacheMap.setState(id, status);
		}
}

public final CacheItem getItem(String id)
{
	if(cacheMap != null) {
		return cacheMap.getItem(id);
		}
	// Returns the empty item, not null, so callers can use the result without a null check.
	return CacheItem.empty();
}

public final boolean hasItem(String id)
{
	if(cacheMap != null) {
		return cacheMap.hasEntry(id);
		}
	return false;
}

public final boolean isItemCached(String id)
{
	if(cacheMap != null) {
		return cacheMap.isCached(id);
		}
	return false;
}

public final String getItemPath(String id)
{
	if(cacheMap != null) {
		return cacheMap.getPath(id);
		}
	// Returns "" rather than null when there is no map.
	return "";
}

// The path in the cache folder of a stored CacheItem.fileName (a path or a bare name).
public final String getCachedFilePath(String path)
{
	if(cacheMap != null) {
		// Only the last name segment is kept. Example: "/old/dir/x.mp3" becomes "<cache
		// directory>/x.mp3".
		return new File(cacheMap.getDirectory(), new File(path).getName()).getPath();
		}
	return "";
}

////////////////////////////////////////////////////////////////////////////////////////////////////
public final void switchFile(String filename)
{
	// Example: with current "" the states merge into the new file's map. With current "a", a's map
	// is registered and saved, then openCache("b", false) reuses b's registered map or creates one
	// and loads it.
	if(filename.length() <= 0) {
		return;
		}
	if(cacheMap != null) {
		if(filename.equals(currentFilename)) {
			return;
			}
		if((currentFilename == null) || (currentFilename.length() <= 0)) {
			//no current file, so keep the current states
			openCache(filename, true);
			return;
			}
		// Registering before saving lets the saver find the map, and switching back to this file
		// later reuses it through getCacheMap without a reload.
		putCacheMap(currentFilename, cacheMap);
		saveCache(currentFilename);
		}
	openCache(filename, false);
}

////////////////////////////////////////////////////////////////////////////////////////////////////
final void broadcastLoaded(String filename)
{
	//send broadcast
	Intent intent = new Intent();
	// Tells listeners a cache file was applied; the extra is the cache filename, not an item id.
	intent.setAction("com.E.L.I.lab.dev3939.andapps055.AudioCache.broadcast.LOADED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FILENAME", filename);
	localBroadcastManager.sendBroadcast(intent);
}

final void broadcastCancelled(String filename)
{
	//send broadcast
	Intent intent = new Intent();
	// Sent for a cancelled save or a cancelled load, with the cache filename.
	intent.setAction("com.E.L.I.lab.dev3939.andapps055.AudioCache.broadcast.CANCELLED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FILENAME", filename);
	localBroadcastManager.sendBroadcast(intent);
}

final void broadcastError()
{
	//send broadcast
	Intent intent = new Intent();
	intent.setAction("com.E.L.I.lab.dev3939.andapps055.AudioCache.broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// Error with an empty FILE and no message, used when the failure is not tied to an item.
	intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FILE", "");
	localBroadcastManager.sendBroadcast(intent);
}

final void broadcastErrorMessage(String id, String message)
{
	//send broadcast
	Intent intent = new Intent();
	intent.setAction("com.E.L.I.lab.dev3939.andapps055.AudioCache.broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// Error with a readable message and the id of the item concerned.
	intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.ERROR_MESSAGE", message);
	intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FILE", id);
	localBroadcastManager.sendBroadcast(intent);
}

final void broadcastDownloaded(String id, String path)
{
	//send broadcast
	Intent intent = new Intent();
	// Carries the source id and the local path of the finished file.
	intent.setAction("com.E.L.I.lab.dev3939.andapps055.AudioCache.broadcast.DOWNLOADED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", id);
	intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TO_PATH", path);
	localBroadcastManager.sendBroadcast(intent);
}

final void broadcastDeleted(String id, String path)
{
	//send broadcast
	Intent intent = new Intent();
	// Carries the id and the path of the removed file.
	intent.setAction("com.E.L.I.lab.dev3939.andapps055.AudioCache.broadcast.DELETED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", id);
	intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TO_PATH", path);
	localBroadcastManager.sendBroadcast(intent);
}

////////////////////////////////////////////////////////////////////////////////////////////////////
//file download events
public class FileDownloaderReceiver extends BroadcastReceiver
{
@Override final public
void onReceive(Context context, Intent intent)
{
	// sameFile is true when the download was started while the current cache file was open. Other
	// events still apply when the current map holds the id.
	String action = intent.getAction();
	String audioFileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUDIO_CACHE_FILENAME");
	boolean sameFile = ((audioFileName != null) && audioFileName.equals(currentFilename));
	if("com.E.L.I.lab.dev3939.andapps055.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
		String id = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI");
		if((id == null) || (id.length() <= 0)) {
			return;
			}
		// The same guard appears in each branch: an event for another cache file is dropped unless
		// the current map has an entry for this id.
		if(!sameFile && !cacheMap.hasEntry(id)) {
			return;
			}
		String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.TO_PATH");
		cacheMap.setState(id, CacheItem.CacheState.DOWNLOADING);
		// The id is also added here, so a download becomes pending even when the request did not
		// come from this instance's startDownload.
		addPending(id);
		//send broadcast
		Intent downloadingIntent = new Intent();
		downloadingIntent.setAction("com.E.L.I.lab.dev3939.andapps055.AudioCache.broadcast.DOWNLOADING");
		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadingIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", id);
		downloadingIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(downloadingIntent);
		}
	if("com.E.L.I.lab.dev3939.andapps055.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
		String id = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI");
		if((id == null) || (id.length() <= 0)) {
			return;
			}
		// Marks the item cached and DOWNLOADED, fires autoplay if requested, removes it from
		// pending, broadcasts, and lowers the counter when counted.
		if(sameFile || cacheMap.hasEntry(id)) {
			String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.TO_PATH");
			cacheMap.setFlag(id, true);
			cacheMap.setState(id, CacheItem.CacheState.DOWNLOADED);
			if(intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY", false)) {
				PendingIntent pending =
					intent.<PendingIntent>getParcelableExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY_INTENT");
				if(pending != null) {
					try {
						pending.send();
						}
					catch(PendingIntent.CanceledException ex) {}
					}
				}
			// Computed before the removal below, which would otherwise make isPending false and
			// skip the decrement.
			boolean countDownload = ((sameFile) || (isPending(id)));
			//remove from active downloads
			if(pendingDownloads != null) {
				pendingDownloads.remove(id);
				if(pendingDownloads.isEmpty()) {
					pendingDownloads = null;
					}
				}
			//send notification to local receiver
			broadcastDownloaded(id, path);
			//maybe send completion update
			if(countDownload) {
				--activeDownloads;
				// When the last download ends, changed states are saved, and stopForeground(true)
				// removes the notification.
				if(activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
					}
				}
			}
		//file downloaded for another cache file, so let the updater record it there
		if(!sameFile) {
			// Every downloader extra is copied, then KEY and PATH are set. When the current map
			// also holds the id, both this block and the one above run.
			String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.TO_PATH");
			if((audioFileName != null) && (audioFileName.length() > 0) &&
				(path != null) && (path.length() > 0)) {
				Intent updaterIntent = new Intent("com.E.L.I.lab.dev3939.andapps055.AudioCacheUpdater.action.SET_DOWNLOADED",
						null, getApplicationContext(), AudioCacheUpdater.class);
				if(intent != null) {
					updaterIntent.putExtras(intent.getExtras());
					}
				updaterIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUDIO_CACHE_FILENAME", audioFileName);
				updaterIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.KEY", id);
				updaterIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PATH", path);
				// The updater's result comes back to AudioCacheUpdaterReceiver.
				ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
				}
			}
		return;
		}
	if("com.E.L.I.lab.dev3939.andapps055.FileDownloader.broadcast.PROGRESS".equals(action)) {
		String id = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI");
		if((id == null) || (id.length() <= 0)) {
			return;
			}
		if(!sameFile && !cacheMap.hasEntry(id)) {
			return;
			}
		long progress =
			intent.getLongExtra("com.E.L.I.lab.dev3939.andapps055.extra.PROGRESS_BYTES", 0);
		long total =
			intent.getLongExtra("com.E.L.I.lab.dev3939.andapps055.extra.TOTAL_BYTES", 0);
		String filename = "";
		String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.TO_PATH");
		if(path != null) {
			// Example: "/files/audio_cache/song.tmp" shows "song.tmp". A backslash is searched for
			// only when there is no forward slash.
			int slash = path.lastIndexOf('/');
			if(slash < 0) {
				slash = path.lastIndexOf('\\');
				}
			filename = ((slash >= 0) ? path.substring(slash + 1) : path);
			}
		// The byte counts are cast to int, so values past Integer.MAX_VALUE wrap.
		Notification notification = notificationBuilder()
			.setContentText(filename).setProgress((int)total, (int)progress, false)
				.build();
		// Uses the id passed to startForeground, so this replaces the foreground notification
		// rather than adding a new one.
		notificationManager.notify(R.id.audio_download_notification, notification);
		return;
		}
	if("com.E.L.I.lab.dev3939.andapps055.FileDownloader.broadcast.CANCELLED".equals(action)) {
		String id = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI");
		if((id == null) || (id.length() <= 0)) {
			return;
			}
		if(!sameFile && !cacheMap.hasEntry(id)) {
			return;
			}
		cacheMap.setState(id, CacheItem.CacheState.CANCELLED);
		//maybe send completion update
		if((sameFile) || (isPending(id))) {
			if(pendingDownloads != null) {
				pendingDownloads.remove(id);
				if(pendingDownloads.isEmpty()) {
					pendingDownloads = null;
					}
				}
			--activeDownloads;
			if(activeDownloads <= 0) {
				activeDownloads = 0;
				saveIfChanged();
				stopForeground(true);
				}
			}
		return;
		}
	if("com.E.L.I.lab.dev3939.andapps055.FileDownloader.broadcast.ERROR".equals(action)) {
		String id = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI");
		if((id == null) || (id.length() <= 0)) {
			return;
			}
		if(!sameFile && !cacheMap.hasEntry(id)) {
			return;
			}
		cacheMap.setState(id, CacheItem.CacheState.ERROR);
		String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.ERROR_MESSAGE");
		// A message from the downloader is passed on; otherwise a generic error with an empty FILE
		// is sent.
		if((message != null) && (message.length() > 0)) {
			broadcastErrorMessage(id, message);
			}
		else {
			broadcastError();
			}
		//maybe send completion update
		if((sameFile) || (isPending(id))) {
			if(pendingDownloads != null) {
				pendingDownloads.remove(id);
				if(pendingDownloads.isEmpty()) {
					pendingDownloads = null;
					}
				}
			--activeDownloads;
			if(activeDownloads <= 0) {
				activeDownloads = 0;
				saveIfChanged();
				stopForeground(true);
				}
			}
		return;
		}
}
} //class FileDownloaderReceiver

////////////////////////////////////////////////////////////////////////////////////////////////////
//finished or cancelled cache save
public class AudioCacheSaverReceiver extends BroadcastReceiver
{
@Override final public
void onReceive(Context context, Intent intent)
{
	String action = intent.getAction();
	if("com.E.L.I.lab.dev3939.andapps055.AudioCacheSaver.broadcast.SAVED".equals(action)) {
		String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.FILENAME");
		// Results for any other name than savingFilename are ignored as stale. Only SAVED updates
		// lastSaveMillis, so after CANCELLED or ERROR hasChanges stays true and the next
		// saveIfChanged tries again.
		if((filename != null) && (filename.equals(savingFilename))) {
			//record time of save completion
			lastSaveMillis = System.currentTimeMillis();
			//send completion update
			Intent savedIntent = new Intent();
			savedIntent.setAction("com.E.L.I.lab.dev3939.andapps055.AudioCache.broadcast.SAVED");
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FILENAME", filename);
			localBroadcastManager.sendBroadcast(savedIntent);
			// Clearing the name lets startSave accept the same file again.
			savingFilename = "";
			//start any pending load
			if((queuedFilename != null) && (queuedFilename.length() > 0)) {
				loadFile(queuedFilename);
				queuedFilename = "";
				}
			}
		return;
		}
	if("com.E.L.I.lab.dev3939.andapps055.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
		String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.FILENAME");
		if((filename != null) && (filename.equals(savingFilename))) {
			//send cancellation update
			broadcastCancelled(filename);
			savingFilename = "";
			//start any pending load
			if((queuedFilename != null) && (queuedFilename.length() > 0)) {
				loadFile(queuedFilename);
				queuedFilename = "";
				}
			}
		return;
		}
	if("com.E.L.I.lab.dev3939.andapps055.AudioCacheSaver.broadcast.ERROR".equals(action)) {
		String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.FILENAME");
		if((filename != null) && (filename.equals(savingFilename))) {
			//send error update
			broadcastError();
			savingFilename = "";
			//start any pending load
			if((queuedFilename != null) && (queuedFilename.length() > 0)) {
				loadFile(queuedFilename);
				queuedFilename = "";
				}
			}
		return;
		}
}
} //class AudioCacheSaverReceiver

////////////////////////////////////////////////////////////////////////////////////////////////////
//finished or cancelled cache load
public class AudioCacheLoaderReceiver extends BroadcastReceiver
{
@Override final public
void onReceive(Context context, Intent intent)
{
	String action = intent.getAction();
	// Read from the loader's broadcast; it is true for loads started by requestLoad.
	boolean deleteAfterLoad = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps055.extra.MERGE_AND_DELETE", false);
	if("com.E.L.I.lab.dev3939.andapps055.AudioCacheLoader.broadcast.LOADED".equals(action)) {
		String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.FILENAME");
		if((filename == null) || (filename.length() <= 0)) {return;}
		if(deleteAfterLoad) {
			boolean reloadCurrentMap = false;
			// Runs once. It applies only when the loaded file is not the open one and its map is
			// registered; otherwise the handler returns with no broadcast.
			do {
				if((filename.length() > 0) && (!filename.equals(currentFilename))) {
					AudioCacheMap otherCache = getCacheMap(filename);
					if(otherCache != null) {
						otherCache.deleteListener = deleteListener;
						otherCache.statusListener = statusListener;
						if(otherCache != cacheMap) {
							//merge cache states
							if(cacheMap != null) {
								// The current states are merged into the other file's map, which
								// then becomes the current map and is registered under
								// currentFilename. Example: current "b", requestLoad("a") ends
								// with a's data plus b's states saved under "b".
								otherCache.mergeFrom(cacheMap);
								}
							}
						//save merged states under current file
						cacheMap = otherCache;
						putCacheMap(currentFilename, cacheMap);
						reloadCurrentMap = true;
						//delete cache file
						File file = AudioCacheService.this.getFileStreamPath(filename);
						String path = file.getAbsolutePath();
						if(file.exists()) {
							FileDeleteTask task = new FileDeleteTask
								(new FileDeleteTask.DeleteCallback()
									{
									public void onResult(boolean result)
									{
									}
									});
							task.execute(path);
							}
						//create marker
						markNotFound(AudioCacheService.this, filename);
						//delete map
						if((filename.length() > 0) && (cacheMaps != null)) {
							// The registry entry for the absorbed file is dropped so a later
							// getCacheMap for it returns null.
							cacheMaps.remove(filename);
							}
						}
					}
				} while(false);
			if(!reloadCurrentMap) {return;}
			// Stamped so the merged map counts as changed and gets saved.
			lastChangeMillis = System.currentTimeMillis();
			//send completion update
			broadcastLoaded(filename);
			return;
			}
		else {
			// A normal load applies only if it is still the open file; otherwise only its busy flag
			// is cleared, so the file can be loaded again later. The loaded map is merged
			// with the states collected meanwhile. If no map was registered for it, openCache
			// calls loadFile, which returns at once because loadingFilename still names this file.
			if(!filename.equals(currentFilename)) {
				// Only the busy flag is cleared, so a later loadFile of this name is not blocked.
				if(filename.equals(loadingFilename)) {
					loadingFilename = "";
					}
				return;
				}
			//get data and init cache map
			openCache(filename, true);
			//clear queued filename
			if(filename.equals(queuedFilename)) {
				// A queued name equal to the loaded one is cleared so it is not loaded again after
				// a save.
				queuedFilename = "";
				}
			//record time of status change
			lastChangeMillis = System.currentTimeMillis();
			}
		//send completion update
		broadcastLoaded(filename);
		//clear busy flag
		loadingFilename = "";
		// Clearing the flag last allows the same file to be loaded again.
		return;
		}
	if("com.E.L.I.lab.dev3939.andapps055.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
		String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.FILENAME");
		if(filename == null) {return;}
		// Loads from requestLoad never set loadingFilename, so their cancellations are ignored
		// here.
		if(!filename.equals(loadingFilename)) {return;}
		//send cancellation update
		broadcastCancelled(filename);
		//clear busy flag
		loadingFilename = "";
		return;
		}
	if("com.E.L.I.lab.dev3939.andapps055.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
		String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.FILENAME");
		// A merge source that does not exist is marked, so requestLoad will not ask for it again.
		// A null name is ignored by markNotFound.
		if(deleteAfterLoad) {
			//create marker
			markNotFound(AudioCacheService.this, filename);
			}
		else {
			if(filename == null) {return;}
			if(!filename.equals(loadingFilename)) {return;}
			//send error update
			broadcastError();
			//clear busy flag
			loadingFilename = "";
			}
		return;
		}
	if("com.E.L.I.lab.dev3939.andapps055.AudioCacheLoader.broadcast.ERROR".equals(action)) {
		String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.FILENAME");
		// Errors on merge loads are dropped and leave no marker, so a later requestLoad retries.
		if(deleteAfterLoad) {return;}
		if(filename == null) {return;}
		if(!filename.equals(loadingFilename)) {return;}
		//send error update
		broadcastError();
		//clear busy flag
		loadingFilename = "";
		return;
		}
}
} //class AudioCacheLoaderReceiver
////////////////////////////////////////////////////////////////////////////////////////////////////

public
class AudioCacheUpdaterReceiver extends BroadcastReceiver
{
@Override final public
void onReceive(Context context, Intent intent)
{
	String action = intent.getAction();
	// Handles the updater's result for a download recorded into another cache file. DOWNLOADED is
	// broadcast either way, but the counter drops only while the id is still pending, so a
	// download already counted by FileDownloaderReceiver is not counted twice.
	if("com.E.L.I.lab.dev3939.andapps055.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
		String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.KEY");
		if((uri == null) || (uri.length() <= 0)) {
			return;
			}
		String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.PATH");
		if(intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY", false)) {
			PendingIntent pending =
				intent.<PendingIntent>getParcelableExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY_INTENT");
			if(pending != null) {
				try {
					pending.send();
					}
				catch(PendingIntent.CanceledException ex) {
					}
				}
			}
		boolean countDownload = (isPending(uri));
		//remove from active downloads
		if(countDownload) {
			if(pendingDownloads != null) {
				pendingDownloads.remove(uri);
				if(pendingDownloads.isEmpty()) {
					pendingDownloads = null;
					}
				}
			//send notification to local receiver
			broadcastDownloaded(uri, path);
			//maybe send completion update
			--activeDownloads;
			if(activeDownloads <= 0) {
				activeDownloads = 0;
				saveIfChanged();
				stopForeground(true);
				}
			}
		else {
			//send notification to local receiver
			broadcastDownloaded(uri, path);
			}
		return;
		}
	if("com.E.L.I.lab.dev3939.andapps055.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
		String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.KEY");
		if((uri == null) || (uri.length() <= 0)) {
			return;
			}
		// Removes the id and lowers the counter only when it is still pending, mirroring the SAVED
		// branch.
		if((isPending(uri))) {
			if(pendingDownloads != null) {
				pendingDownloads.remove(uri);
				if(pendingDownloads.isEmpty()) {
					pendingDownloads = null;
					}
				}
			--activeDownloads;
			if(activeDownloads <= 0) {
				activeDownloads = 0;
				saveIfChanged();
				stopForeground(true);
				}
			}
		return;
		}
	if("com.E.L.I.lab.dev3939.andapps055.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
		String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.KEY");
		if((uri == null) || (uri.length() <= 0)) {
			return;
			}
		// Same bookkeeping as CANCELLED; no error broadcast is sent from here.
		if((isPending(uri))) {
			if(pendingDownloads != null) {
				pendingDownloads.remove(uri);
				if(pendingDownloads.isEmpty()) {
					pendingDownloads = null;
					}
				}
			--activeDownloads;
			if(activeDownloads <= 0) {
				activeDownloads = 0;
				saveIfChanged();
				stopForeground(true);
				}
			}
		return;
		}
}
} //class AudioCacheUpdaterReceiver

////////////////////////////////////////////////////////////////////////////////////////////////////
@Override
public IBinder onBind(Intent intent)
{
	// A new binder wraps this instance on every bind.
	return new ServiceBinder<AudioCacheService>(this);
}

@Override
public void onCreate()
{
	// The broadcast manager is set before anything that could broadcast. The static directory on
	// AudioCacheMap is set to files/audio_cache for the whole process.
	super.onCreate();
	//initialize local broadcast manager
	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	//set cache folder for downloads
	AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
	//initialize notification manager
	notificationManager =
		(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	// Channel id "audio_cache" must match the builder's. The channel has low importance, is hidden
	// on the lock screen, and shows no badge, light or vibration.
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		//create notification channel for Oreo and above
		NotificationChannel channel =
			new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
		channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		channel.setShowBadge(false);
		channel.enableLights(false);
		channel.enableVibration(false);
		notificationManager.createNotificationChannel(channel);
		}
	//create cache
	if(cacheMap == null) {
		cacheMap = new AudioCacheMap(deleteListener);
		}
	else if(cacheMap == AudioCacheMap.EMPTY) {
		cacheMap = new AudioCacheMap(deleteListener);
		}
	cacheMap.statusListener = statusListener;
	//create receiver for file download events
	if(downloaderReceiver == null) {
		IntentFilter filter =
			new IntentFilter("com.E.L.I.lab.dev3939.andapps055.FileDownloader.broadcast.DOWNLOADED");
		filter.addAction("com.E.L.I.lab.dev3939.andapps055.FileDownloader.broadcast.DOWNLOADING");
		filter.addAction("com.E.L.I.lab.dev3939.andapps055.FileDownloader.broadcast.PROGRESS");
		filter.addAction("com.E.L.I.lab.dev3939.andapps055.FileDownloader.broadcast.CANCELLED");
		filter.addAction("com.E.L.I.lab.dev3939.andapps055.FileDownloader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		downloaderReceiver = new FileDownloaderReceiver();
		if(downloaderReceiver != null) {
			// Each receiver is registered with CATEGORY_DEFAULT in its filter, and every broadcast
			// this file handles is sent with that category.
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
	//create receiver for cache saving completion
	if(saverReceiver == null) {
		IntentFilter filter =
			new IntentFilter("com.E.L.I.lab.dev3939.andapps055.AudioCacheSaver.broadcast.SAVED");
		filter.addAction("com.E.L.I.lab.dev3939.andapps055.AudioCacheSaver.broadcast.CANCELLED");
		filter.addAction("com.E.L.I.lab.dev3939.andapps055.AudioCacheSaver.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		saverReceiver = new AudioCacheSaverReceiver();
		if(saverReceiver != null) {
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// Busy names reset with each registration, so a result addressed to an earlier
			// instance cannot match.
			savingFilename = "";
			}
		}
	//create receiver for cache loading completion
	if(loaderReceiver == null) {
		IntentFilter filter =
			new IntentFilter("com.E.L.I.lab.dev3939.andapps055.AudioCacheLoader.broadcast.LOADED");
		filter.addAction("com.E.L.I.lab.dev3939.andapps055.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		filter.addAction("com.E.L.I.lab.dev3939.andapps055.AudioCacheLoader.broadcast.CANCELLED");
		filter.addAction("com.E.L.I.lab.dev3939.andapps055.AudioCacheLoader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		loaderReceiver = new AudioCacheLoaderReceiver();
		if(loaderReceiver != null) {
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFilename = "";
			}
		}
	//create receiver for external cache updates
	if(updaterReceiver == null) {
		IntentFilter filter =
			new IntentFilter("com.E.L.I.lab.dev3939.andapps055.AudioCacheUpdater.broadcast.SAVED");
		filter.addAction("com.E.L.I.lab.dev3939.andapps055.AudioCacheUpdater.broadcast.CANCELLED");
		filter.addAction("com.E.L.I.lab.dev3939.andapps055.AudioCacheUpdater.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		updaterReceiver = new AudioCacheUpdaterReceiver();
		if(updaterReceiver != null) {
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
}

@Override
public void onDestroy()
{
	// Receivers go first, so this instance ignores later results. saveIfChanged runs after the
	// saver receiver is gone, so this instance never sees the result of that final save.
	if(downloaderReceiver != null) {
		localBroadcastManager.unregisterReceiver(downloaderReceiver);
		downloaderReceiver = null;
		}
	if(saverReceiver != null) {
		localBroadcastManager.unregisterReceiver(saverReceiver);
		saverReceiver = null;
		savingFilename = "";
		}
	if(loaderReceiver != null) {
		localBroadcastManager.unregisterReceiver(loaderReceiver);
		loaderReceiver = null;
		loadingFilename = "";
		}
	if(updaterReceiver != null) {
		localBroadcastManager.unregisterReceiver(updaterReceiver);
		updaterReceiver = null;
		}
	//save data
	saveIfChanged();
	//clear data
	if(cacheMap != null) {
		// The map may remain in the static registry; detaching the listeners stops it from calling
		// into this destroyed service.
		cacheMap.statusListener = null;
		cacheMap.deleteListener = null;
		}
	cacheMap = null;
	//continue
	super.onDestroy();
}

@Override
public void onLowMemory()
{
	// Adds nothing beyond the default behaviour.
	super.onLowMemory();
}

@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
	// START and SET_ITEM only start the service. START_NOT_STICKY keeps the system from restarting
	// it after the process is killed.
	String action = intent.getAction();
	if(action.equals("com.E.L.I.lab.dev3939.andapps055.AudioCache.action.START")) {
		//nothing to do
	}
	else if(action.equals("com.E.L.I.lab.dev3939.andapps055.AudioCache.action.SAVE_CACHE")) {
		String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.FILENAME");
		// Example: no FILENAME with current "a" saves "a". ONLY_IF_CHANGED with no change since
		// the last save does nothing.
		if((filename == null) || (filename.length() == 0)) {
			if((currentFilename != null) && (currentFilename.length() > 0)) {
				filename = currentFilename;
				}
			}
		boolean onlyIfChanged = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps055.extra.ONLY_IF_CHANGED", false);
		if(!onlyIfChanged || hasChanges()) {
			saveCache(filename);
			}
	}
	else if(action.equals("com.E.L.I.lab.dev3939.andapps055.AudioCache.action.LOAD_CACHE")) {
		String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.FILENAME");
		if((filename == null) || (filename.length() == 0)) {
			if((currentFilename != null) && (currentFilename.length() > 0)) {
				filename = currentFilename;
				}
			}
		// Falls back to the open file when no name is given. The loaded data applies only if that
		// file is still open when LOADED arrives.
		loadFile(filename);
	}
	else if(action.equals("com.E.L.I.lab.dev3939.andapps055.AudioCache.action.SET_ITEM")) {
		//nothing to do
	}
	else if(action.equals("com.E.L.I.lab.dev3939.andapps055.AudioCache.action.DOWNLOAD")) {
		String id = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI");
		boolean overwrite = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps055.extra.OVERWRITE", false);
		boolean autoplay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY", false);
		PendingIntent pending =
			intent.<PendingIntent>getParcelableExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY_INTENT");
		// The boolean result is dropped; a refused request (no id, no map, no network) produces no
		// broadcast here.
		startDownload(id, overwrite, autoplay, pending);
	}
	else if(action.equals("com.E.L.I.lab.dev3939.andapps055.AudioCache.action.DELETE")) {
		String id = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI");
		// The result is dropped; outcomes arrive later as DELETED or ERROR broadcasts.
		deleteItem(id);
	}
	return START_NOT_STICKY;
}

@Override
public void onTaskRemoved(Intent intent)
{
	// Adds nothing beyond the default behaviour.
	super.onTaskRemoved(intent);
}

@Override
public boolean onUnbind(Intent intent)
{
	// Returning true makes the system call onRebind when a client binds again.
	return true;
}
}
