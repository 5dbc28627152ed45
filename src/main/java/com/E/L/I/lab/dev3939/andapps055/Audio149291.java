/*
 * Shows an expandable playlist and plays or describes its tracks. onCreate asks
 * Audio149291_PlaylistManager to load the saved list, and a PLAYLIST_NOT_LOADED broadcast makes
 * the activity send an expand request instead. Loaded or expanded lists reach the RecyclerView
 * through playlistReceiver, which is registered only between onStart and onStop, the same span in
 * which AudioService is bound. A tapped row sets the playlist and index on the bound service and
 * starts its play action. The track info item stores the row in pendingItem and shows progress
 * dialog 3, whose onPrepareDialog picks a fetch task by item kind; the result fills the trackInfo
 * fields and shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * An activity showing its expandable playlist. A tap plays the row through AudioService; the row
 * context menu shows the track info through the AudioBrowser* callbacks.
 */
public class Audio149291 extends AndromoActivity
        implements AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Shared with the playlist manager, which loads and saves it.
     */
    private static final String PLAYLIST_FILENAME = "Audio149291_playlist.json";

    /**
     * Made without a looper argument, so it uses the looper of the thread that builds the
     * activity; runnables posted to it show and remove dialogs there, even when showTrackInfo is
     * called from a task callback.
     */
    private final Handler handler = new Handler();

    /**
     * It gets its adapter on the first playlist broadcast, not in onCreate.
     */
    private RecyclerView recyclerView;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Null until the first PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast; taps and menu items
     * check it first.
     */
    private Playlist playlist;
    /**
     * Non-null only from onServiceConnected until onStop or a disconnect; onTrackSelected ignores
     * taps while it is null.
     */
    private AudioService audioService;

    /**
     * The track info fields below are filled by showTrackInfo and the AudioBrowser* callbacks
     * before showDialog(2), whose onPrepareDialog copies them into the views.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2); onPrepareDialog and showSection look up views in it, which
     * works because Android creates a dialog before it prepares it.
     */
    private View trackInfoView;
    /**
     * onPrepareDialog scrolls the dialog to this offset; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The row whose info dialog 3 is fetching; null when no fetch is pending, which makes
     * onPrepareDialog(3) post the unable-to-get-info task.
     */
    AudioItem pendingItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A stream uri that onPrepareDialog compares with a live item's uri; on a match no fetch
     * starts and the empty result is shown.
     */
    volatile String lastBadHtml;
    /**
     * The running fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask metadataTask;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
            // Keeps the bound service so that onTrackSelected can hand it the playlist.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            audioService = null;
        }
    };

    private BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The manager has no usable saved list, so the activity asks it to build one from
            // resources.
            if ("com.E.L.I.lab.dev3939.andapps055.Audio149291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the new list.
                playlist = Audio149291_PlaylistManager.getCurrentPlaylist();
                // Only the first list builds an adapter, with this activity as click and menu
                // listener; later lists are swapped into that adapter.
                if (recyclerView.getAdapter() == null) {
                    // Without a player bar or cache binding, a row's menu holds only Track info.
                    recyclerView.setAdapter(new AudioListAdapter(Audio149291.this, Audio149291.this,
                            Audio149291.this, playlist, R.layout.audio_list_row_audio149291) {
                        @Override
                        void addTrackCommands(ContextMenu menu, int position) {
                        }
                    });
                } else {
                    ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                }
            }
        }
    };

    /**
     * Asks the playlist manager to expand this activity's playlist from its resources and to save
     * the result.
     */
    private void expandPlaylist() {
        // An explicit intent: the action names the request and the class picks the service.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps055.Audio149291.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio149291_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The folder is what AudioService.getAssetPath later joins with an asset item's uri in
        // onPrepareDialog.
        builder.folder = "Audio149291/playlist_560757_57219_149291";
        // The class name becomes the playlist id.
        builder.id = getClass().getName();
        Audio149291_PlaylistManager.setCurrentPlaylist(builder.build());
        // Only the resource ids of the string arrays are sent; the manager reads their contents.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio149291_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio149291_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio149291_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio149291_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving writes PLAYLIST_FILENAME, the file the next onCreate asks the manager to load.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Shows the dialog that allows the user to see the track info of a live stream.
     * @param item The item for which we want to show info.
     * @param result A {@link LoadResult} that describes the stream's status.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Cleared at once on the calling thread, so a cancel of dialog 3 after this point finds no
        // task to cancel.
        metadataTask = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // Dropping dialog 3 rather than dismissing it makes the next showDialog(3) build a
                // new progress dialog.
                removeDialog(3);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // Identity check: LoadResult.empty() stands for "no status", and then only the
                // item's own title and description are shown.
                if (result != null && result != LoadResult.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) {
                        // For example, item title "Radio" and song "News" give "Radio", an empty
                        // line, then "News".
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                    }
                    // A non-zero status reads online; five lines follow in order: status, current
                    // and unique listeners, peak, max and bitrate.
                    trackInfoShoutcast = getString(result.status != 0
                                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineSeparator + getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners)
                            + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                }
                // A stream status has no tags, so these empty values make showSection hide the
                // artist, album and year sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                // onPrepareDialog(2) fills the views only when this is set.
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * Shows a section of the track info dialog with its heading and divider, or hides all three
     * when the text is empty.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null and "" both hide the section; for example trackInfoYear "" hides the year heading,
        // its divider and its text.
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    public final void onTrackSelected(int index) {
        // A negative index, a list not yet loaded or an unbound service makes the tap do nothing.
        if (index < 0 || playlist == null || audioService == null) {
            return;
        }
        // The index is set on the playlist before the service gets it, and it is also sent as
        // TRACK_INDEX.
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        // The service supplies the play action string, so the intent matches what the service
        // handles.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TRACK_INDEX", index);
        startService(intent);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        // An index outside the playlist gives the menu no header and no item.
        if (playlist != null && playlist.isValidIndex(index)) {
            contextMenu.setHeaderTitle(playlist.getItem(index).title);
            // The group id is the action code read back in onContextItemSelected; the item id is
            // the playlist index.
            contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items of other groups, or any item before a playlist is loaded, go to the default
        // handling.
        if (item.getGroupId() != 6 || playlist == null) {
            return super.onContextItemSelected(item);
        }
        // Track info: showDialog(3) shows the progress, and onPrepareDialog starts the fetch.
        pendingItem = playlist.getItem(item.getItemId());
        showDialog(3);
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio149291_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate Up targets; findParentClass takes the first of them that exists and is not
        // this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The Up arrow is shown only when such a parent class is found.
        return new AndromoActivity.ParentChecker().isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate calls setContentView(), so the findViewById calls below find the
        // audio_main views.
        super.onCreate(savedInstanceState);

        // Obtained here because onStart, which runs after onCreate, registers the receiver with
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio149291_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The saved list is loaded if it is at most 24 hours old; PLAYLIST_NOT_LOADED expands it.
        Intent intent = Audio149291_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // The manager answers with a local broadcast, handled by playlistReceiver.
        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            // Track info dialog
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // The OK button has no listener, so it only closes the dialog.
            return new android.support.v7.app.AlertDialog.Builder(Audio149291.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();

        case 3:
            // Progress dialog while the track info is being fetched
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            // Indeterminate because the fetch gives no progress to report.
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    // Cancelling the progress cancels the running fetch.
                    if (metadataTask != null) {
                        // cancel(true) may interrupt the task's thread; the state is cleared so
                        // that no later prepare sees the old task or row.
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progress;

        default:
            // Other ids go to the default handling.
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled, so no result reaches the closed screen.
        if (metadataTask != null) {
            // Cancelled before the activity is torn down.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2 && showingTrackInfo) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            // A null or empty title shows the "no title" string instead.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                textView.setText(trackInfoTitle);
            } else {
                textView.setText(R.string.track_has_no_title);
            }
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                    trackInfoDescription);
            // Restores the scroll offset saved in trackInfoScrollY.
            trackInfoView.scrollTo(0, trackInfoScrollY);
        } else if (id == 3) {
            AudioItem item = pendingItem;
            if (item == null) {
                // Posted rather than run now, since the dialog is still being prepared.
                handler.post(new AudioBrowserUnableToGetTrackInfoTask(this));
            } else if (item.source.isLive()) {
                if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                    // The item callback receives MetadataFetchTask's onError first on failure,
                    // then onResult.
                    metadataTask = new MetadataFetchTask(new AudioBrowserItemCallback(this, item));
                    ((MetadataFetchTask) metadataTask).execute(new String[] { item.uri });
                } else {
                    showTrackInfo(item, LoadResult.empty());
                }
            } else {
                // Assets are read through a file descriptor; other items by their uri.
                AudioBrowserMetadataCallback callback = new AudioBrowserMetadataCallback(this, item);
                if (item.isAsset()) {
                    metadataTask = new AssetInfoTask(callback);
                    try {
                        // openFd throws an IOException when the asset cannot be opened, for
                        // example when it is stored compressed.
                        AssetFileDescriptor afd =
                                getAssets().openFd(AudioService.getAssetPath(playlist.folder, item.uri));
                        ((AssetInfoTask) metadataTask).execute(new AssetFileDescriptor[] { afd });
                    } catch (IOException e) {
                        // The title and description are shown without the tags.
                        metadataTask = null;
                        pendingItem = null;
                        // The error task shows the item without the tags.
                        handler.post(new AudioBrowserTrackInfoErrorTask(this, item));
                    }
                } else {
                    metadataTask = new FileInfoTask(callback);
                    ((FileInfoTask) metadataTask).execute(new String[] { item.uri });
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // BIND_AUTO_CREATE creates the service if it is not running.
        bindService(new Intent("com.E.L.I.lab.dev3939.andapps055.audio.action.START", null, this,
                AudioService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter intentFilter =
                new IntentFilter("com.E.L.I.lab.dev3939.andapps055.Audio149291.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intentFilter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and removed in onStop, so playlist broadcasts are heard only while the
        // activity is started.
        localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onServiceDisconnected is not called on unbindService, so the field is cleared here.
        unbindService(serviceConnection);
        audioService = null;
        localBroadcastManager.unregisterReceiver(playlistReceiver);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void setContentView() {
        // The layout the base onCreate sets; it holds the recycler view.
        setContentView(R.layout.audio_main);
    }
}
