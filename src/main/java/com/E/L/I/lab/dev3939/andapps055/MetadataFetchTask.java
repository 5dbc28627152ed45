package com.E.L.I.lab.dev3939.andapps055;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status from the 7.html page at the root of its server, e.g.
 * http://host:port/7.html for http://host:port/stream. The page body is one line:
 * current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title.
 */
final class MetadataFetchTask extends TrackInfoTask<String, LoadResult>
{
    /**
     * Called on the UI thread. On failure onError comes first, then onResult with
     * LoadResult.empty(), so the result always arrives.
     */
    interface ResultListener
    {
        void onResult(LoadResult result);

        /**
         * @param url  the stream uri the task was executed with
         * @param code -1: the page is no status page; -3: bad uri or HTTP error status;
         *             -2: network failure, worth trying again
         */
        void onError(String url, int code);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final ResultListener listener;
    private String uri;
    private int error;

    MetadataFetchTask(ResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... params)
    {
        uri = params[0];
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // Servers answer other clients with the stream itself instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                error = -3;
                return LoadResult.empty();
            }
            InputStream in = connection.getInputStream();
            byte[] page = new byte[4096];
            int length = 0;
            int count;
            while (length < page.length && (count = in.read(page, length, page.length - length)) > 0)
            {
                length += count;
            }
            String[] fields = new String(page, 0, length, "UTF-8").replaceAll("<[^>]*>", "").trim()
                    .split(",", 7);
            return new LoadResult(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                    Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
        }
        catch (MalformedURLException e)
        {
            error = -3;
        }
        catch (IOException e)
        {
            error = -2;
        }
        catch (RuntimeException e)
        {
            // Too few fields or a field that is not a number.
            error = -1;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return LoadResult.empty();
    }

    @Override
    protected void onPostExecute(LoadResult result)
    {
        if (result == LoadResult.empty())
        {
            listener.onError(uri, error);
        }
        listener.onResult(result);
    }
}
