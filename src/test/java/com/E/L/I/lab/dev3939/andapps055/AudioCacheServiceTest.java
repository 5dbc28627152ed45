package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Common prefix of the cache broadcast actions, cut off in the receiver so that heard keeps
     * only the suffix.
     */
    private static final String B = "com.E.L.I.lab.dev3939.andapps055.AudioCache.broadcast.";
    /**
     * Name of the cache file, shared by the service calls and stored().
     */
    private static final String CACHE = "audio_cache.dat";
    private static final String SONG = "http://127.0.0.1:8089/song.mp3";

    /**
     * Broadcasts in arrival order, such as "DOWNLOADED" or "STATUS_CHANGE ERROR". open clears it.
     */
    private final List<String> heard = new ArrayList<String>();
    private Context app;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception
    {
        AndroidHost.setUp();
        app = AndroidHost.app();
        IntentFilter filter = new IntentFilter();
        // Every category an intent carries must be in the filter, so DEFAULT lets broadcasts that
        // carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED"}) {
            filter.addAction(B + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.STATUS");
                // A status extra is appended after a space: STATUS_CHANGE with ERROR is recorded
                // as "STATUS_CHANGE ERROR", and DOWNLOADED with no status as "DOWNLOADED".
                heard.add(intent.getAction().substring(B.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
        // The running instance held by AndroidHost, so that tests call its methods directly.
        cache = (AudioCacheService) AndroidHost.services.get(AudioCacheService.class);
    }

    @After
    public void tearDown()
    {
        AndroidHost.tearDown();
    }

    @Test
    public void downloadFetchesARemoteFileIntoTheCacheUnderADownloadingNotification() throws Exception
    {
        open(cache);
        assertTrue(cache.download(SONG));
        // The downloading notification is checked right after the request, before the transfer
        // ends.
        Notification notification = notifications().getNotification(R.id.audio_download_notification);
        assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));
        AndroidHost.await(() -> heard.contains("DOWNLOADED"));
        File copy = new File(cache.getItemPath(SONG));
        // Copies live in the app's files directory under audio_cache.
        assertEquals(new File(app.getFilesDir(), "audio_cache"), copy.getParentFile());
        // The copy must be complete: 42 * 96 = 4032 bytes.
        assertEquals(42 * 96, copy.length());
        assertTrue(cache.isItemCached(SONG));
        // The notification is removed once the download finishes.
        assertNull(notifications().getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aWebPageIsNotStoredAsAudio() throws Exception
    {
        String page = "http://127.0.0.1:8089/7.html";
        open(cache);
        cache.download(page);
        // A page is reported through STATUS_CHANGE with ERROR rather than DOWNLOADED.
        AndroidHost.await(() -> heard.contains("STATUS_CHANGE ERROR"));
        assertFalse(new File(cache.getItemPath(page)).exists());
        assertFalse(cache.isItemCached(page));
        assertNull(notifications().getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadThenPlayOfACachedTrackPlaysAtOnce() throws Exception
    {
        open(cache);
        cache.download(SONG);
        AndroidHost.await(() -> heard.contains("DOWNLOADED"));
        Intent play = new Intent("com.E.L.I.lab.dev3939.andapps055.audio.action.PLAY", null, app, AudioService.class);
        // The song is already cached from the download above, so the request is answered from the
        // cache.
        assertTrue(cache.startDownload(SONG, false, true, PendingIntent.getService(app, 2, play, 0)));
        // Lets the broadcast and the pending play intent be delivered.
        AndroidHost.idle();
        assertTrue(heard.contains("ALREADY_IN_CACHE"));
        assertNull(notifications().getNotification(R.id.audio_download_notification));
        // The pending intent started the play action at once.
        assertEquals(play.getAction(), shadowOf(AndroidHost.app()).getNextStartedService().getAction());
        // No second service start follows, so nothing was downloaded again.
        assertNull(shadowOf(AndroidHost.app()).getNextStartedService());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        // This download keeps a server connection open until it is cancelled, which leaves time to
        // cancel it.
        String stream = "http://127.0.0.1:8089/stream";
        open(cache);
        cache.download(stream);
        // The downloader works on its own thread, as on a device, so that the cancel can reach it.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(AndroidHost.app()).getNextStartedService()).create().startCommand(0, 1);
        // Waiting for both the broadcast and the open connection ensures the cancel reaches a
        // running transfer.
        AndroidHost.await(() -> heard.contains("DOWNLOADING") && AndroidHost.server.getListeners() == 1);
        cache.cancelDownload(stream);
        // The cancel arrives as another start intent for the downloader, delivered by hand with
        // start id 2.
        downloader.withIntent(shadowOf(AndroidHost.app()).getNextStartedService()).startCommand(0, 2);
        // The closed connection shows that the transfer really stopped, not just that it was
        // reported as stopped.
        AndroidHost.await(() -> heard.contains("STATUS_CHANGE CANCELLED") && AndroidHost.server.getListeners() == 0);
        String path = cache.getItemPath(stream);
        assertFalse(new File(path).exists());
        // The partial file is removed along with the final path.
        assertFalse(new File(path + ".part").exists());
        assertNull(notifications().getNotification(R.id.audio_download_notification));
        // The downloader was built here, so it is destroyed here.
        downloader.destroy();
    }

    @Test
    public void rewindResetsTheStoredCount() throws Exception
    {
        FileOutputStream out = app.openFileOutput(CACHE, Context.MODE_PRIVATE);
        // A cache file written by hand: the song is downloaded and its count is 7.
        out.write(("{\"" + SONG + "\":{\"state\":\"DOWNLOADED\",\"cached\":true,\"count\":7}}").getBytes("UTF-8"));
        out.close();
        open(cache);
        cache.setItemCount(SONG, 0);
        stop(cache);
        // The saved count must be 0, not 7, so the change made in memory reached the file.
        assertEquals(0, stored().getJSONObject(SONG).getInt("count"));
    }

    @Test
    public void deleteRemovesTheDownloadedCopy() throws Exception
    {
        open(cache);
        cache.download(SONG);
        AndroidHost.await(() -> heard.contains("DOWNLOADED"));
        File copy = new File(cache.getItemPath(SONG));
        // deleteItem returns at once, and removal of the file is reported later by DELETED.
        assertTrue(cache.deleteItem(SONG));
        AndroidHost.await(() -> heard.contains("DELETED"));
        assertFalse(copy.exists());
        assertFalse(cache.isItemCached(SONG));
    }

    @Test
    public void theCacheSurvivesARestart() throws Exception
    {
        open(cache);
        cache.download(SONG);
        AndroidHost.await(() -> heard.contains("DOWNLOADED"));
        stop(cache);
        // the new process has no map in memory
        AudioCacheService.putCacheMap(CACHE, null);

        ServiceController<AudioCacheService> restarted = Robolectric.buildService(AudioCacheService.class).create();
        open(restarted.get());
        // The entry comes back from the saved file alone.
        assertTrue(restarted.get().isItemCached(SONG));
        assertTrue(new File(restarted.get().getItemPath(SONG)).exists());
        // Built by this test, so it is destroyed here.
        restarted.destroy();
    }

    /** Opens the shared cache file, as each screen does once bound, and waits for it to load. */
    private void open(AudioCacheService service) throws Exception
    {
        service.switchFile(CACHE);
        // Lets the load run, so the map is ready before the test acts.
        AndroidHost.runServices();
        // Drops the broadcasts from loading, so waits only see what the test caused.
        heard.clear();
    }

    /** Ends the service, as when the last screen unbinds, and lets its save finish. */
    private void stop(AudioCacheService service) throws Exception
    {
        service.onDestroy();
        AndroidHost.runServices();
    }

    private JSONObject stored() throws Exception
    {
        // Reads the saved file directly, bypassing the service's in-memory map.
        return new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(CACHE).toPath()), "UTF-8"));
    }

    private ShadowNotificationManager notifications()
    {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
