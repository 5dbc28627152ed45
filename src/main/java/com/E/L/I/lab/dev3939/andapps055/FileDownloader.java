/*
 * Each request is handled on IntentService's single worker thread, so downloads run in arrival
 * order and a long one delays those behind it. onStartCommand runs on the main thread before
 * queueing and records cancels in cancelTimes, which the worker reads while copying; the cancel
 * intent is then queued too and ignored there. A download writes to TO_PATH plus ".part" and is
 * renamed to TO_PATH only when complete. Every outcome after the first checks is reported through
 * send.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS and
 * then one of DOWNLOADED, CANCELLED or ERROR, each with the request's extras. CANCEL stops a
 * queued or running download of FROM_URI requested before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService
{
    private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps055.extra.";
    private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps055.FileDownloader.action.CANCEL";
    /**
     * Maps FROM_URI to the TIMESTAMP of the last cancel received for it; a concurrent map, since
     * the main thread writes it while the worker reads it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    // A cancel is noted here on the main thread, so it reaches the download running on the worker.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        // The parent queues every intent, cancels included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request)
    {
        Long time = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request stamped 1000 is cancelled by a cancel stamped 1000 or 1500, but a later
        // request stamped 2000 is not. A missing TIMESTAMP reads as 0.
        return (time != null) && (time >= request.getLongExtra(EXTRA + "TIMESTAMP", 0));
    }

    private void send(Intent request, String what, String message, long progress, long total)
    {
        // The action ends in what, e.g. "...broadcast.PROGRESS". All the request's extras are
        // copied so receivers can tell which download it is; the three fields below are then
        // added.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps055.FileDownloader.broadcast." + what)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (ACTION_CANCEL.equals(request.getAction()))
        {
            // The cancel was already recorded in onStartCommand.
            return;
        }
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        File part = new File(toPath + ".part");
        // Checked before any network access, so a download cancelled while still queued reports
        // CANCELLED without connecting.
        if (isCancelled(request))
        {
            send(request, "CANCELLED", null, 0, 0);
            return;
        }
        // Without OVERWRITE, an existing target counts as done and no request is made.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && new File(toPath).exists())
        {
            send(request, "DOWNLOADED", null, 0, 0);
            return;
        }
        send(request, "DOWNLOADING", null, 0, 0);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any status but 200 ends here; the finally below still disconnects.
            if (code != HttpURLConnection.HTTP_OK)
            {
                send(request, "ERROR", "HTTP " + code + " " + connection.getResponseMessage(), 0, 0);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off and the type lowercased before lookup, e.g. "Text/HTML;
            // charset=utf-8" becomes "text/html", so the list must hold bare lowercase types.
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
            {
                send(request, "ERROR", "Not audio: " + type, 0, 0);
                return;
            }
            // -1 when the server sends no length; it is passed on as TOTAL_BYTES unchanged.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk report at once; later reports come at least 500
            // ms apart.
            long lastReport = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    // Checked after each read and before writing, so the chunk read when the
                    // cancel is seen is dropped.
                    if (isCancelled(request))
                    {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - lastReport >= 500)
                    {
                        lastReport = System.currentTimeMillis();
                        send(request, "PROGRESS", null, done, total);
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            if (cancelled)
            {
                part.delete();
                send(request, "CANCELLED", null, done, total);
                return;
            }
            // A failed rename is turned into an IOException so the catch below deletes the part
            // file and reports ERROR.
            if (!part.renameTo(new File(toPath)))
            {
                throw new IOException("Unable to write " + toPath);
            }
            send(request, "DOWNLOADED", null, done, total);
        }
        catch (IOException ex)
        {
            // Also reached when connecting, reading or opening the part file fails; ERROR carries
            // the exception's text with zero progress.
            part.delete();
            send(request, "ERROR", ex.toString(), 0, 0);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
