/*
 * Binds the tracks of a Playlist to RecyclerView rows inflated from a layout the caller chooses.
 * Each row shows a title, a description and a status line taken from the playlist's playback state
 * and the shared audio cache map. Each row's holder passes taps and context-menu requests to the
 * screen's listeners, then adds the track commands itself. Cache state is read from
 * AudioCacheService on every bind, so a row's status is only as current as its last bind.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist. A tap plays the row through the screen's click listener; a long
 * press builds the row's context menu through the screen's menu listener and adds the playback and
 * download commands (groups 11-19) that apply to the row. Item id = row position, group id = command.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onTrackSelected(int index);
    }

    public interface ContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    // The shared cache file every screen opens in AudioCacheService.
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the count is zero and getItem returns null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound, since the new list may differ in size and order.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        if (item == null)
        {
            return;
        }
        // A missing or empty title falls back to the uri.
        holder.title.setText(((item.title != null) && !item.title.isEmpty()) ? item.title : item.uri);
        // The current track is highlighted in bold.
        holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);

        // 0 means no status text. Playback state wins over cache state, so a cached track that is
        // playing shows as playing, not as downloaded.
        int status = 0;
        switch (playlist.getPlaybackState(position))
        {
            case Playing:
                status = R.string.audio_row_playing;
                break;
            case Paused:
                status = R.string.audio_row_paused;
                break;
            case Preparing:
                status = R.string.audio_row_preparing;
                break;
            // This covers Stopped rows: QUEUED and DOWNLOADING both show as downloading, and
            // otherwise a cached flag shows as downloaded.
            default:
                CacheItem.CacheState cacheState = getCacheState(item);
                if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING))
                {
                    status = R.string.status_downloading;
                }
                else if (isCached(item))
                {
                    status = R.string.audio_row_downloaded;
                }
                break;
        }
        // setText(int) needs a real resource id, so 0 becomes empty text instead.
        if (status != 0)
        {
            holder.status.setText(status);
        }
        else
        {
            holder.status.setText("");
        }
    }

    private static CacheItem.CacheState getCacheState(AudioItem item)
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // Until the service holds the shared map, every track reads as NONE and as not cached.
        return (cache != null) ? cache.getState(item.uri) : CacheItem.CacheState.NONE;
    }

    private static boolean isCached(AudioItem item)
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        return (cache != null) && cache.isCached(item.uri);
    }

    // Adds the commands of groups 11-19 that the row's playback and download state allow. A screen
    // that serves none of them overrides this to add nothing.
    void addTrackCommands(ContextMenu menu, int position)
    {
        AudioItem item = getItem(position);
        if (item == null)
        {
            return;
        }

        // For example, a paused, cached FILE track gets resume (15), stop (17), rewind (18) and
        // delete download (19). A stopped, uncached FILE track gets play (14), download and play
        // (11) and download (12). A Preparing track gets only stop among the playback commands.
        AudioService.PlaybackState state = playlist.getPlaybackState(position);
        if (state == AudioService.PlaybackState.Playing)
        {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        }
        else if (state == AudioService.PlaybackState.Stopped)
        {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (state != AudioService.PlaybackState.Stopped)
        {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }

        boolean cached = isCached(item);
        // Download commands are offered only for FILE tracks, and a track that is queued or
        // downloading can only be cancelled.
        if (item.isCacheable())
        {
            CacheItem.CacheState cacheState = getCacheState(item);
            if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING))
            {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else if (!cached)
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }

        // This is checked apart from isCacheable, so any item the map marks as cached gets rewind
        // and delete.
        if (cached)
        {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView status;

        /**
         * The holder is an inner class so its listeners can reach this adapter's listeners and
         * addTrackCommands.
         */
        ViewHolder(View itemView)
        {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            status = (TextView) itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition gives the row's current index in the adapter, and it can be
            // RecyclerView.NO_POSITION (-1) while the row is being removed.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();
            // The screen's items are added first and the track commands after them.
            contextMenuListener.onCreateTrackContextMenu(menu, position);
            addTrackCommands(menu, position);
        }
    }
}
