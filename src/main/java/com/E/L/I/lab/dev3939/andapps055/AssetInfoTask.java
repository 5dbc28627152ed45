/*
 * Reads an asset track's tags in doInBackground and hands them to the listener in onPostExecute.
 * The result is null when the retriever throws. The descriptor is closed once the read ends.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its file descriptor, which the task closes.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata>
{
    private final MetadataListener listener;

    AssetInfoTask(MetadataListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The start offset and length bound the read to this track's slice of the descriptor,
            // which can point into a larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackMetadata(retriever);
        }
        catch (RuntimeException e)
        {
            // A retriever failure is reported as a null result, so onMetadata gets no tags rather
            // than an exception.
            return null;
        }
        finally
        {
            // Release and close run on both the success and the failure path. An IOException from
            // close is only printed, so the returned result stands.
            try
            {
                retriever.release();
                afd.close();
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
