/*
 * Handles save requests one at a time on a worker thread. It looks up the in-memory map for the
 * requested file, writes it with AudioCacheMap.write, and then broadcasts the result word together
 * with the request's extras. Each start first puts the service in the foreground through the
 * static foreground helper, which AudioCacheUpdater also uses with its own id; onDestroy removes
 * the notification.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file and
 * broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Puts the service in the foreground on the "audio_cache" channel, under an id of its own
     * (not R.id.audio_download_notification, which the download notification uses).
     */
    static void foreground(Service service, int id)
    {
        // Notification channels exist only from Android O on; creating a channel whose id already
        // exists only updates its name, so repeating this on every start does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel("audio_cache",
                            service.getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // startForeground runs before the intent is handed to the worker queue, because a service
        // started with startForegroundService on Android O and later must call it soon after
        // starting.
        foreground(this, 1001);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // When no map is registered under this name, for instance because it was never loaded,
        // nothing is written and ERROR is sent.
        if (map != null)
        {
            try
            {
                map.write(this, filename);
                result = "SAVED";
            }
            catch (IOException | JSONException ex)
            {
                // result stays ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.E.L.I.lab.dev3939.andapps055.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    @Override
    public void onDestroy()
    {
        // true removes the notification together with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }
}
