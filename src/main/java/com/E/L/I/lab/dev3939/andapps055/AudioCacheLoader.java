/*
 * Runs load requests one at a time on the IntentService worker thread. Each request reads the
 * named file into a new map, registers it with AudioCacheService and reports the outcome by a
 * local broadcast whose action ends in the result word.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file, registers its map with AudioCacheService.putCacheMap and then broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.FILENAME");
        String result;
        try
        {
            // When read throws, putCacheMap is never reached, so whatever the service already
            // holds under this name stays as it was.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException ex)
        {
            // This catch comes ahead of IOException, its superclass, so a missing file gets its
            // own result.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | JSONException ex)
        {
            result = "ERROR";
        }
        // putExtras copies the request's extras, so receivers can match the result to its
        // FILENAME.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.E.L.I.lab.dev3939.andapps055.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
