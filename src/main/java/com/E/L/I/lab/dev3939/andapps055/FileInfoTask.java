/*
 * Reads a track's tags with MediaMetadataRetriever on AsyncTask's background thread and hands the
 * TrackMetadata, or null when the source can't be opened, to the listener on the UI thread.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or an http(s) URL.
 */
final class FileInfoTask extends TrackInfoTask<String, TrackMetadata>
{
    private final MetadataListener listener;

    FileInfoTask(MetadataListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The overload with a header map accepts http(s) URLs as well as file paths; a source
            // it cannot open throws IllegalArgumentException, which is caught below.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackMetadata(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata)
    {
        listener.onMetadata(metadata);
    }
}
