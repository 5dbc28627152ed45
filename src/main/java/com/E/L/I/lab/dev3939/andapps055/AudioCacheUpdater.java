package com.E.L.I.lab.dev3939.andapps055;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in another cache file
 * (AUDIO_CACHE_FILENAME) and broadcasts SAVED or ERROR with the request's extras. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.foreground(this, 1002);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.KEY");
        String result = "SAVED";
        try
        {
            // The map in memory if that file is open somewhere, else the file, else a new map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheMap.read(this, filename);
                }
                catch (FileNotFoundException ex)
                {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
        }
        catch (IOException | JSONException ex)
        {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.E.L.I.lab.dev3939.andapps055.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }
}
