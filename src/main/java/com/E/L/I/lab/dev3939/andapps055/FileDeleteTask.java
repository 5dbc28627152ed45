package com.E.L.I.lab.dev3939.andapps055;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread. The result is true when none of the files is left.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean result = true;
        for (String path : paths)
        {
            File file = new File(path);
            if (file.exists() && !file.delete())
            {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        callback.onResult(result);
    }
}
