/*
 * Holds cache entries keyed by uri and creates an entry on demand whenever one of its fields is
 * set. Each change is reported to an optional status listener. The static read and the instance
 * write turn a map into, and back from, a JSON object in app-private storage, with one object per
 * uri holding state, cached, fileName and count. Reads and setters lock on the map; write copies
 * the entries into JSON under that lock and does its file I/O outside it.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The entries (uri -> CacheItem) of one cache file, kept in app storage as a JSON object under the
 * file's name. Synchronized, because the loader, saver and updater use maps on worker threads.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String id, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    static String directory;//cache folder, set by AudioCacheService.onCreate

    public DeleteListener deleteListener;
    public AudioCacheHost.StatusListener statusListener;
    /**
     * The map itself is not locked; each access goes through a synchronized method or a block
     * synchronized on this map.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public synchronized CacheItem getItem(String id)
    {
        return items.get(id);
    }

    public synchronized boolean hasEntry(String id)
    {
        return items.containsKey(id);
    }

    public synchronized boolean isCached(String id)
    {
        CacheItem item = items.get(id);
        return (item != null) && item.cached;
    }

    public synchronized CacheItem.CacheState getState(String id)
    {
        CacheItem item = items.get(id);
        // An unknown uri reads as NONE, not null.
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized String getPath(String id)
    {
        CacheItem item = items.get(id);
        return (item != null) ? item.fileName : null;
    }

    public synchronized void setState(String id, CacheItem.CacheState state)
    {
        // entry creates a missing item first, so a setter called on an unknown uri adds it with
        // CacheItem's defaults and then sets the one field.
        entry(id).state = state;
        changed(id);
    }

    public synchronized void setFlag(String id, boolean cached)
    {
        entry(id).cached = cached;
        changed(id);
    }

    public synchronized void setPath(String id, String path)
    {
        entry(id).fileName = path;
        changed(id);
    }

    public synchronized void setCount(String id, int count)
    {
        entry(id).count = count;
        changed(id);
    }

    public String getDirectory()
    {
        return directory;
    }

    /**
     * The file to download the uri into: a hash of the uri plus the extension of its last part.
     */
    public String getTempPath(String id)
    {
        String name = id.substring(id.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return new File(directory, Integer.toHexString(id.hashCode()) + ((dot >= 0) ? name.substring(dot) : ""))
                .getPath();
    }

    /**
     * Copies the other map's entries into this one; they win over entries of the same uri.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // The other map's entries are copied under its own lock and then added under this one's,
        // so no thread holds both locks at once, and two maps merging into each other cannot
        // deadlock. The CacheItem objects themselves end up shared by both maps, not copied.
        Map<String, CacheItem> copy;
        synchronized (other)
        {
            copy = new HashMap<>(other.items);
        }
        synchronized (this)
        {
            items.putAll(copy);
        }
    }

    private CacheItem entry(String id)
    {
        CacheItem item = items.get(id);
        if (item == null)
        {
            item = new CacheItem();
            items.put(id, item);
        }
        return item;
    }

    // Every change is reported, so the service marks the map as changed and saves it.
    private void changed(String id)
    {
        if (statusListener != null)
        {
            // Each setter runs entry before calling this, so items.get(id) is never null here.
            statusListener.onStatusChanged(id, items.get(id).state);
        }
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing file, which the loader and the
        // updater handle apart from other errors.
        InputStream in = context.openFileInput(filename);
        try
        {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, n);
            }
        }
        finally
        {
            in.close();
        }
        // The whole file is decoded as UTF-8 text, the encoding write uses.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> ids = json.keys();
        while (ids.hasNext())
        {
            String id = ids.next();
            JSONObject o = json.getJSONObject(id);
            CacheItem item = new CacheItem();
            // state is stored by enum name, and valueOf throws IllegalArgumentException for a name
            // that CacheState lacks.
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.cached = o.getBoolean("cached");
            // write puts a null fileName, which org.json drops from the object, so an absent key
            // has to read back as null here.
            item.fileName = o.optString("fileName", null);
            // cached and count are required: getBoolean and getInt throw JSONException when the
            // key is absent.
            item.count = o.getInt("count");
            // This write to items takes no lock because no other thread can see the new map yet.
            map.items.put(id, item);
        }
        return map;
    }

    // Written to a .tmp file first and renamed, so a broken write leaves the old file whole.
    void write(Context context, String filename) throws IOException, JSONException
    {
        JSONObject json = new JSONObject();
        // Only the conversion to JSON holds the lock, so setters on other threads wait for that
        // step and not for the file write.
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> e : items.entrySet())
            {
                CacheItem item = e.getValue();
                JSONObject o = new JSONObject();
                o.put("state", item.state.name());
                o.put("cached", item.cached);
                o.put("fileName", item.fileName);
                o.put("count", item.count);
                json.put(e.getKey(), o);
            }
        }
        // MODE_PRIVATE truncates any .tmp file left by an earlier write.
        OutputStream out = context.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE);
        try
        {
            out.write(json.toString().getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
        if (!context.getFileStreamPath(filename + ".tmp").renameTo(context.getFileStreamPath(filename)))
        {
            throw new IOException("Unable to save " + filename);
        }
    }
}
