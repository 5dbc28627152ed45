/*
 * Copies a track into shared storage and makes the copy the system default for one sound type,
 * running each request on the IntentService worker thread. onHandleIntent reads the item and type
 * from extras and calls copyTrack. copyTrack picks a source stream, writes it through copy and
 * registers the copy in the media store. Any exception on that path becomes an ERROR broadcast
 * with a formatted message; success sends RINGTONE_SET carrying the type.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to shared storage and makes it the default ringtone, notification or alarm sound
 * (RINGTONE_TYPE 1, 2 or 4). The outcome goes out as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Every extra key and broadcast action is this prefix plus a suffix, so senders and receivers
     * must build them the same way.
     */
    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.";

    public SetRingtoneService()
    {
        // IntentService uses this name for its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // A request without a type falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try
        {
            // copyTrack runs before the setter, so a failed copy leaves the current default
            // unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type,
                    copyTrack(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type));
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
        }
        catch (Exception e)
        {
            // Catches every Exception, checked or runtime, from the copy and from the setter
            // alike.
            result = new Intent(PREFIX + "ERROR")
                    .putExtra(PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_set_sound, item.title));
        }
        // A broadcast matches a filter only if the filter lists every category on the intent, so
        // receivers must declare the default category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Only receivers registered in this process hear it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    // Asset tracks come from the playlist's folder, others from a downloaded copy or their URL. The
    // copy goes to the shared folder of its type and into the media store, whose entry is returned.
    private Uri copyTrack(AudioItem item, String folder, int type) throws IOException
    {
        String cachedPath = AudioService.getCachedPath(item.uri);
        // Sources are tried in order: an asset goes to the playlist folder, a non-null cached path
        // means a downloaded copy, and only otherwise is the URL opened.
        InputStream in = item.isAsset() ? getAssets().open(AudioService.getAssetPath(folder, item.uri))
                : (cachedPath != null) ? new FileInputStream(cachedPath) : new URL(item.uri).openStream();
        // For ".../audio146913_file.mp3" this gives "audio146913_file.mp3", which serves as both
        // the file name and the MIME guess; an unknown extension yields a null type.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Notification maps to Notifications and alarm to Alarms; every other type, ringtone
        // included, goes to Ringtones.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For types 1, 2 or 4 exactly one of these three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        try
        {
            // From Android 10 on, the media store makes the shared file itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The entry is inserted first, and the bytes are then written through the stream
                // the resolver opens for it.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(uri));
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                // Before Android 10 the file is written first, and the entry is then inserted with
                // DATA pointing at it.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        finally
        {
            // The input is closed whether or not the copy succeeds; copy closes the output itself.
            in.close();
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            // read may return fewer bytes than the buffer holds, so only n are written; a
            // 20000-byte file goes out as 8192, 8192 and 3616.
            for (int n; (n = in.read(buffer)) != -1; )
            {
                out.write(buffer, 0, n);
            }
        }
        finally
        {
            out.close();
        }
    }
}
