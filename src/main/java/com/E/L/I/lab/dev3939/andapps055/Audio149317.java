/*
 * Presents one playlist of audio tracks as a list with a player bar, and runs playback through a
 * bound AudioService and download state through a bound AudioCacheService. The playlist is either
 * built straight from resource arrays in onCreate or, when those arrays make it expandable, loaded
 * or expanded by the Audio149317_PlaylistManager service, which returns the result through a
 * static slot and a local broadcast. onStart binds both services and registers four local
 * receivers, and onStop saves, unbinds and unregisters them, so the two must stay paired. When the
 * player connects, the activity's playlist and the service's are reconciled, so both may end up
 * sharing one Playlist instance. Setting a track as a ringtone, notification or alarm sound passes
 * through a write-settings step and then a storage permission step, with the pending request kept
 * in two fields across dialogs and results.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio149317 extends AndromoActivity 
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Codes 1 to 3 serve both as the storage permission request code and as the key that
     * setSoundWithPermission and onRequestPermissionsResult map to a RingtoneManager type. They
     * must stay distinct from REQUEST_WRITE_SETTINGS, which returns through onActivityResult
     * instead.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids passed to showDialog and removeDialog. For each id, onCreateDialog builds the dialog and
     * onPrepareDialog fills it.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu entries use these as group ids. onCreateTrackContextMenu adds each item with
     * the group naming the action and the item id holding the row position, and
     * onContextItemSelected switches on the group and reads the position back from the item id.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * These further group ids are also dispatched by onContextItemSelected, which again reads the
     * item id as the row position.
     */
    private static final int MENU_ID_PLAY_UNCACHED = 11;
    private static final int MENU_ID_DOWNLOAD = 12;
    private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ID_OPEN = 14;
    private static final int MENU_ID_PLAY = 15;
    private static final int MENU_ID_PAUSE = 16;
    private static final int MENU_ID_STOP = 17;
    private static final int MENU_ID_EDIT = 18;
    private static final int MENU_ID_CLEAR_DOWNLOAD = 19;

    /**
     * Keys in the getPrefs file. Each value is an enum name() and is read back with valueOf in
     * getShuffleMode and getRepeatMode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for the state written in onSaveInstanceState and restored in onCreate, mostly the track
     * info dialog's content and the refresh spinner flags.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean enabled = true;
    /**
     * Shared by all instances of the screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar swatch from onToolbarSwatchReady, also used as the player bar background.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with R.string.no_track to decide whether a new now-playing text may replace it,
     * and it survives recreation through the bundle.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. onServiceDisconnected
     * leaves the last reference in place, so callers test for null or use isPlayingPlaylist rather
     * than serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. CacheSyncTask reads it on its worker thread, and the
     * download actions fall back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is started on every cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Inflated in onCreateDialog for the info dialog, filled in onPrepareDialog, and read in
     * onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the info dialog's content between showTrackInfo, onPrepareDialog
     * and a recreation. A null or empty field hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown and read in
     * onPrepareDialog to start the fetch. It is also saved as a Parcelable, so a recreated
     * activity still treats track info as requested.
     */
    AudioItem pendingTrack;
    /**
     * Running info task. It is cancelled by the progress dialog's cancel listener or by onDestroy,
     * and cleared by showTrackInfo.
     */
    TrackInfoTask pendingTask;
    /**
     * URL that isNewTrackInfoUrl compares against; a live track whose URL equals it is shown with
     * an empty result instead of being fetched. Being volatile, a write on any thread is seen by
     * the UI thread that reads it.
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * True when the resource arrays make the playlist expandable. Such a playlist is loaded,
     * expanded and saved through the playlist manager service, and the flag is restored from the
     * bundle.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the list and the player are ready; refreshList and
     * onServiceConnected each consume it.
     */
    private boolean autoPlayPending;
    private boolean activityRetained;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Null until onCreateOptionsMenu keeps the refresh item. Until then showRefreshIcon only
     * records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is dismissed, and restored from the bundle.
     * onPrepareDialog fills the view only while it holds.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingTrackInfo pendingServiceTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 marks an app name id not yet resolved.
     */
    int appNameResId = -1;
    /**
     * The pending pair holds the request code and the row position of a ringtone, notification or
     * alarm request while a dialog, the settings screen or the permission prompt is open. A value
     * of -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM; 
    /**
     * A single Toast, made lazily by showToast and reused, so each new message replaces the text
     * of the current one.
     */
    private Toast toast = null;
    /**
     * Default tints until applyThemeColors derives both from the toolbar theme or swatch. The
     * active tint marks enabled controls and the inactive tint marks modes that are off.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * serviceBinding is true from bindService until onStop. Together with serviceBound it keeps
     * onStart and playTrackAt from binding twice, and it tells onStop whether playerConnection
     * must be unbound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * While one of these flags is false, onCreateTrackContextMenu leaves out its entry and
     * onContextItemSelected falls through without acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick, so the current time alternates between visible and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread. showTrackInfo and
     * the info error paths use it to run view work.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent extra "AutoPlayTrack", read only on a fresh start; -1
     * means none. Whichever of refreshList or onServiceConnected first runs with both a service
     * and a playlist consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, the service's playlist is reconciled with the activity's. A service with no
     * playlist receives the local one, a service already holding the same playlist lends its
     * instance to the activity and adapter, and a service on some other playlist is left alone.
     * Any pending auto-play then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. When that reference yields null,
            // audioService stays null and each block below that needs it is skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs first, so the seek bar, times and title reflect the service even before a
            // playlist has loaded.
            updateServiceState();
            // A paused track of this playlist resumes the blinking time display after a rotation
            // or a return to the screen.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                } else {
                    // The local reference is swapped for the service's instance, so the current
                    // index and playback state the list sees are the ones the service advances. A
                    // different playlist in the service is kept as it is.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track from the launch intent wins over autoPlayPending, and both are consumed
                // here. With AutoPlayTrack 3, track 3 plays and autoPlayTrack goes back to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The icons follow the stored preferences, not the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at its data file and asked to load this screen's
     * cache data. A CacheSyncTask then reconciles the playlist's cache states in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio149317_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio149317.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingServiceTask = null;
        }
    };

    /**
     * Toggles the current time label while playback is paused. With blinkVisible false, the first
     * tick hides the label and sets blinkVisible to true, so the next tick shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the current time once a second. It reschedules itself only while the
     * service reports playing, so a pause ends the chain and updateServiceState must post it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 is passed to the seek bar as is, and the text is reset to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Lowercases the type name and appends a suffix, giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a track. A title with details gives "Title (Artist, Album, Year)",
     * leaving out any empty detail and its comma, and a remote item then adds a space and its URI.
     * A track with no title uses its URI alone. The result is formatted into
     * R.string.listening_to, and a null item formats an empty string.
     */
    private String buildTrackTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                title = trackTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Only the titled branch appends the URI for remote items; the untitled branch
                // already uses the URI as the whole title.
                if (item.isRemote()) {
                    String source = item.uri;
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += source;
                }
            } else {
                String trackSource = item.uri;
                if (trackSource != null && trackSource.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Runs the storage permission step for a sound request; despite its name, type carries the row
     * position chosen in the context menu. With the permission held it calls setAsSound at once.
     * Otherwise it asks, showing a rationale first when the platform suggests one, and the answer
     * arrives in onRequestPermissionsResult, which reads the position back from pendingSoundType.
     */
    private void setSoundWithPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingSoundType = type;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // The rationale path and the direct request both pass the request code, so
            // onRequestPermissionsResult can map it to a sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // showConfirmDialog gives both buttons this listener, so which tells
                            // them apart. Any answer other than OK drops the pending request, so a
                            // later result cannot act on it.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio149317.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingSoundType = -1;
                                    break;
                                }
                                default: {
                                    pendingRequestCode = -1;
                                    pendingSoundType = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                        }
                    }); 
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type. A code outside 1 to 3 sets nothing,
            // and the pending pair is still cleared.
            switch (requestCode) {
                case REQUEST_RINGTONE: {
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION: {
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM: {
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.action.LOAD", null,
                this, Audio149317_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", "Audio149317_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a track info request by filling the trackInfo fields and showing the info dialog. The
     * pending task and track are cleared first, so the progress dialog's cancel listener finds
     * nothing to cancel. All view work is posted to handler, so the method can be called from any
     * thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compares by reference with LoadResult.empty(), the value passed when a live
                    // stream's URL matched lastBadTrackInfoHtml. That case, like null, shows the
                    // item title and no stream section.
                    if (result != null && result != LoadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A station item titled "Radio" whose result holds the song "Tune" shows
                        // "Radio", two line separators, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle += newline;
                            trackInfoTitle += newline;
                            trackInfoTitle += result.getSongTitle();
                        }
                        // A status of 0 reads as offline; any other value reads as online.
                        trackInfoShoutcast = getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                        // The stream section lists status, current and unique listeners, peak,
                        // maximum and bitrate, each on its own line.
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                            result.peakListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                            result.maxListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                            result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections; only the title, stream and description sections can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top. onSaveInstanceState overwrites this
                    // with the live offset across a recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    // The label records whether the URL differed from lastBadTrackInfoHtml.
                    Analytics.logEvent("Audio", "Show Track Info",
                        isNewTrackInfoUrl(item.uri) ?
                        "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Shuffle on only retints the icon in the active color and keeps the current drawable.
     * Sequential and any other mode reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffle.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, shuffling each
     * when the mode is SHUFFLE. It then stores the mode in preferences and shows the optional
     * description as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null
            ? audioService.getPlaylist()
            : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled separately only when it is not isEqualTo the
                // local one, or when there is no local playlist; an equal playlist is not shuffled
                // a second time here.
                if (playlist != null ? !servicePlaylist.isEqualTo(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes the preferences file before returning.
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Off shows the plain repeat icon in the inactive tint. One track uses the repeat-one icon and
     * all tracks the plain icon, both in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF: {
                    repeat.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeat.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode is set on the service through its own setter as well as on
     * the local playlist. The mode is then stored and the optional description is shown as a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Both buttons share okClick, which must switch on which. A back press or outside touch goes
     * to cancelClick instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClick,
            DialogInterface.OnCancelListener cancelClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okClick)
                .setNegativeButton(android.R.string.cancel, okClick)
                .setOnCancelListener(cancelClick);
        builder.create().show();
    }

    /**
     * The pause button shows only while the service is playing this activity's playlist, and the
     * play button shows otherwise, so when both exist exactly one is visible. Both buttons are
     * looked up lazily on first use.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it checks
     * for the file at the service's cached path for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than lastBadTrackInfoHtml; while that field is null, every
     * non-null URL counts as new.
     */
    private boolean isNewTrackInfoUrl(String url) {
        return url != null && !url.equals(lastBadTrackInfoHtml);
    }

    /**
     * Asks the user to allow system settings writes and, on OK, opens the system screen for this
     * app's package. Its result returns to onActivityResult under REQUEST_WRITE_SETTINGS, which
     * resumes the request from the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingSoundType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps055"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }); 
    }

    // Hands the service the new playlist, keeping the current track position when the service plays a matching one.
    private void updatePlaylistReferences(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. A service with no playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service's playlist isEqualTo the local one, its index is left alone. A
                // service playing an unrelated playlist keeps it, and the method returns without
                // handing anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new playlist, first
                    // by equality and then by URI. With service index -1 and the playing item's
                    // URI at row 4 of the new playlist, the new playlist's current index becomes
                    // 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup miss leaves -1, which isValidIndex rejects, so the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state over, so the list rows show the right state
                // for the current track.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Works out the active and inactive tints and applies them to the player bar. A swatch of -1
     * takes the primary color of the toolbar theme, when that theme attribute resolves. The
     * inactive tint is the theme's secondary color derived from the active one, or the active
     * color itself when no theme resolves. onCreate calls this with -1 and onToolbarSwatchReady
     * with the text color.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                swatch = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemedContext(this, theme));
                activeIconColor = swatch;
            }
        } else {
            activeIconColor = swatch;
        }
        inactiveIconColor = activeIconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, theme),
                    activeIconColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeIconColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks storage, playlist, position, stream type and telephony, then starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. Each
     * failed check shows a long toast instead. position must index the playlist.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ?
                    playlist.getItem(position) : null;
                if (item != null) {
                    // A live stream is refused for any sound type.
                    if (item.source.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyActive() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones are refused only when isTelephonyActive reports no phone
                        // radio.
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Makes the row at index current and asks the service to play it. The item is read from the
     * adapter, so the index must match the adapter's rows. Without an item or a service, only the
     * local index changes.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When the player is not yet bound, the same play intent binds it and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
            } else {
                updateServiceState();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by setAsSound and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service. An
     * empty playlist carrying folder, modes and id is handed over through the manager's static
     * slot, and the intent names the resource arrays and asks for a save afterwards. The refresh
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio149317_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio149317/playlist_560757_57219_149317";
        builder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // Uses the same id as the playlist built in onCreate.
        builder.id = getClass().getName();
        Audio149317_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio149317_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio149317_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio149317_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio149317_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", "Audio149317_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIcon();
    }

    /**
     * Points the list at the current playlist, creating the adapter only on the first call, and
     * restores the scroll row saved by savePlaylistState. It then runs any pending auto-play,
     * which starts only when the service is stopped or paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio149317));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // These per-activity preferences are a separate file from getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on another
                // playlist. A service playing, or paused on this playlist, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when nothing was started.
                autoPlayTrack = -1;
            } else {
                // With nothing pending the method ends here, before autoPlayPending is reset.
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A single named file, shared by every screen that uses this name, holding the shuffle and
     * repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps055.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode, defaulting to OFF. valueOf never returns null and throws
     * IllegalArgumentException on an unknown name, so the fallbacks below run only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(
                prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * state and current index; refreshList reads the row back. Nothing is saved before the layout
     * manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist as the local one. The player
     * bar's next and previous buttons and the service receiver act on the service only in that
     * case.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as active; only a phone type of NONE counts as no
     * telephony.
     */
    private boolean isTelephonyActive() {
        TelephonyManager phone =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request, and onCreateOptionsMenu repeats this call once the item is found.
     */
    private void showRefreshIcon() {
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Also drops any deferred request.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play buttons in line with the service. When the
     * service plays this playlist, it sets the range from the duration, shows the position, starts
     * the once-a-second updater if playing, and installs the seek listener. Otherwise it resets
     * everything to zero, shows no_track, stops blinking and redraws the list.
     */
    private void updateServiceState() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The now-playing text replaces the title only when no title view is cached,
                    // or the title is null or still shows no_track, so an error message already
                    // shown is kept.
                    if (trackTitleView == null ||
                            (statusText == null ||
                            statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String timeStr;
                    // The service reports -1 when it has no position; that case shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeStr = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);
                    int totalTime = audioService.getDuration();
                    timeStr = totalTime != -1 ?
                        TimeFormatter.format(totalTime) :
                        "0:00";
                    setTotalTimeText(timeStr);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                int progress, boolean fromUser) {
                            // Only drags by the user seek. setProgress calls from the updater and
                            // receivers report fromUser false.
                            if (fromUser && audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist goes through the manager's static slot, which must be set before the SAVE
     * intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.action.SAVE", null,
                this, Audio149317_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", "Audio149317_playlist.json");
        Audio149317_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the label visible, so a blink phase does not hide it after playback resumes or stops.
     */
    private void stopBlinker() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(final int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio149317");
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its action as group id and the row
     * position as item id. Track info appears only for a non-null item, the sound and share
     * entries depend on their allowed flags, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isTelephonyActive()) {
                menu.add(MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio149317_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared helper for the given style name.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write settings screen. With the grant in place, the stored
     * request goes on to the storage permission step; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player bar buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if ((audioService != null) && (playlist != null)) {
                        // Play always hands the activity's playlist to the service and starts at
                        // the local current index; without a playlist it does nothing.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio149317");
                    }
                    break;
                }
                // Pause and stop are sent whenever a service is bound, even while it plays another
                // playlist.
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // When the service plays this playlist, it moves to the previous track. Otherwise
                // only the local current index moves, and the list is redrawn to show it.
                case R.id.prev: {
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Toggles between sequential and shuffle based on the stored mode and shows the
                // new state as a toast.
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles the repeat modes OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateTrackContextMenu. A position of -1 and any
     * unknown group go to the superclass, and the cases that act return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Only the track is recorded here. Showing the progress dialog makes onPrepareDialog
            // start the fetch for pendingTrack.
            case MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.source.isLive();
                        pendingTrack = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // The sound actions check write-settings first and storage permission second; when the
            // first is missing, onActivityResult resumes the flow.
            case MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_RINGTONE, position);
                        return true;
                    }
                    requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    return true;
                }
                break;
            case MENU_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_NOTIFICATION, position);
                        return true;
                    }
                    requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                    return true;
                }
                break;
            case MENU_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ALARM, position);
                        return true;
                    }
                    requestWriteSettingsPermission(REQUEST_ALARM, position);
                    return true;
                }
                break;
            // Shares buildTrackTitle's text for the row as plain text. A missing playlist or item
            // shows an error toast instead of sharing.
            case MENU_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String title = buildTrackTitle(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Downloads a cacheable, non-live track and hands the cache service a play request to
            // fire with it. The request is wrapped in a PendingIntent that carries the position,
            // playlist id, manager action prefix, title, and a second PendingIntent that reloads
            // the saved playlist file.
            case MENU_ID_PLAY_UNCACHED: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable()
                            && !trackItem.source.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so one
                        // made for an earlier download is not matched and reused for this one.
                        int pendingIntentId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIfAvailableIntent = new Intent("com.E.L.I.lab.dev3939.andapps055.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIfAvailableIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TRACK_INDEX", position);
                        playIfAvailableIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIfAvailableIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIfAvailableIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio149317_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIfAvailableIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio149317_PlaylistManager.createLoadIntent(this, "Audio149317_playlist.json");
                        playIfAvailableIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this,
                            pendingIntentId, playIfAvailableIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service takes the request directly. Otherwise a
                            // DOWNLOAD intent starts AudioCacheService with the same URI and play
                            // request.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri,
                                        false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps055.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY", true);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio149317");
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Same cacheable and non-live check as above, but with no play request.
            case MENU_ID_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable()
                            && !trackItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps055.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one, the choice does nothing.
            case MENU_ID_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            // Open and play both start the row through playTrackAt.
            case MENU_ID_OPEN:
            case MENU_ID_PLAY: {
                playTrackAt(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio149317");
                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing. They reset the service's retry count and auto-start first.
            case MENU_ID_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matches && playlist.isCurrent(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case MENU_ID_STOP: {
                if (audioService != null && playlist != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matches && playlist.isCurrent(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Resets the cache service's count for the row's key to 0 and redraws the list. For
            // the row now playing, it also seeks to the start; without a bound cache service, only
            // that seek happens.
            case MENU_ID_EDIT: {
                if (audioService != null && playlist != null) {
                    boolean successful = false;
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matches && playlist.isCurrent(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemCount(playlist.getKey(position), 0);
                        }
                        successful = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemCount(playlist.getKey(position), 0);
                        successful = true;
                    }
                    if (successful) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file through the bound service or, when it is unbound,
            // through a DELETE intent.
            case MENU_ID_CLEAR_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps055.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The controls stub is inflated before any control lookups, so the buttons below exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the receivers registered in onStart and unregistered in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio149317_activity_title);
        // The player bar is inflated into the stub, and the stub is hidden when inflation returns
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must hold the recycler view; it is used without a null check here and in many
        // handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoRequested;
        // On recreation, a saved pendingTrack or an open info dialog counts as a track info
        // request, which sets the playlist's load age below to 0.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoRequested;
            lastBadTrackInfoHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);
            pendingTrack = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoRequested = false;
        }
        Intent intent = getIntent();
        // The launch intent is read only on a fresh start, so a rotation does not auto-play the
        // track again.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file. A playlist that is not expandable is built at once from the resource arrays and
        // shown.
        if (!Audio149317_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio149317_track_types,
                R.array.Audio149317_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 86,400,000 ms, which is 24 hours, or 0 when track info is
                // showing or requested.
                long maxAgeMillis = !showingTrackInfo && !trackInfoRequested
                    ? 86400000L
                    : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio149317/playlist_560757_57219_149317";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                    R.array.Audio149317_track_files,
                    R.array.Audio149317_track_titles,
                    R.array.Audio149317_track_descriptions,
                    R.array.Audio149317_track_types);
                resourceBuilder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A load already running, as after a rotation, is not restarted; its broadcast reaches
            // the receiver registered in onStart. Expandability is recomputed only on a fresh
            // start, and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio149317_track_types,
                    R.array.Audio149317_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio149317_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }
        // The hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Rotation is recorded from the default display.
        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take its colors from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * DIALOG_SHOW_TRACK_INFO gets a freshly inflated view that onPrepareDialog fills, and OK or
     * cancel clear showingTrackInfo. DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog
     * whose cancel stops the running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                final AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                return alert;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, a cancel leaves pendingTrack and the dialog as
                        // they are.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu and either pins the share action or removes it. It keeps the
     * refresh item only when needRefreshAction is set, showing the spinner at once if a refresh
     * was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch, stops blinking and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled tracks whether this screen consumed the item. Unhandled items go to the superclass,
     * and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls the list to the current track, or shows a toast that there is none.
                if ((playlist != null) && (playlist.getCurrentIndex() >= 0)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Saves the scroll position before rebuilding, so refreshList can restore it when the
            // expanded playlist arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio149317");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            // When the service has a track, shares its now-playing text plus the URI for a remote
            // item. Otherwise it shares the local current item through buildTrackTitle, and an
            // empty result falls back to the app name.
            case R.id.share: {
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    } else {
                        trackTitle = "";
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += trackItem.uri;
                    }
                } else if (playlist != null) {
                    trackTitle = playlist.getCurrentIndex() != -1
                            ? buildTrackTitle(playlist.getCurrentItem())
                            : "";
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                break;
            }
            // The shuffle items leave handled false after applying the mode, so the superclass
            // also receives them.
            case R.id.shuffle_mode_off: {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                handled = false;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        activityRetained = false;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields and hides any section
     * whose text is null or empty. For the progress dialog, starts the fetch for pendingTrack.
     * Live streams use MetadataFetchTask unless their URL matches lastBadTrackInfoHtml, assets use
     * AssetInfoTask on an opened asset descriptor, and other tracks use FileInfoTask on the URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                // The view is filled only while showingTrackInfo holds and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null
                                && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descTextView = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descTextView != null) {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the newly set description has
                            // been laid out.
                            final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem pickedTrack = pendingTrack;
                if (pickedTrack != null) {
                    if (pickedTrack.source.isLive()) {
                        // A live URL equal to lastBadTrackInfoHtml skips the fetch and shows the
                        // item with an empty result.
                        boolean shouldFetch = isNewTrackInfoUrl(pickedTrack.uri);
                        if (shouldFetch) {
                            pendingTrack = pickedTrack;
                            MetadataFetchTask.ResultListener callback = new Audio149317ResultListener(this, pickedTrack);
                            final MetadataFetchTask task = new MetadataFetchTask(callback);
                            pendingTask = task;
                            task.execute(pickedTrack.uri);
                        } else {
                            showTrackInfo(pickedTrack, LoadResult.empty());
                        }
                    } else {
                        pendingTrack = pickedTrack;
                        MetadataListener callback = new Audio149317MetadataListener(this, pickedTrack);
                        if (pickedTrack.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String uri = pickedTrack.uri;
                                String folder = playlist.folder;
                                // A folder "F" and uri "a.mp3" give "F/a.mp3"; a null or empty
                                // folder uses the uri alone.
                                String assetPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + uri
                                    : uri;
                                task.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                // openFd failed, so no task runs; the pending state is cleared and
                                // an error runnable is posted instead.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audio149317ErrorRunnable(this, pickedTrack));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            pendingTask = task;
                            task.execute(pickedTrack.uri);
                        }
                    }
                } else {
                    // Without a pending track the progress dialog is removed on the next loop
                    // turn with a toast, since this runs while it is being shown.
                    if (handler != null) {
                        handler.post(new Audio149317ToastRunnable(this));
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu items = shuffleMenuItem.getSubMenu();
            if (items != null) {
                MenuItem item = items.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu items = repeatMenuItem.getSubMenu();
            if (items != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = items.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The pending position names the track, and a denied grant sets nothing. The pending pair is
     * cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * For expandable playlists, acts on the manager status read back after the screen was stopped.
     * EXPANDED rebuilds from resources, SAVED reloads the file with the 24-hour limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio149317_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records that a configuration change is retaining this instance; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info state and the refresh flags. The dialog's scroll offset is read from
     * the live view and saved only while the dialog shows; otherwise no offset is saved, and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(BUNDLE_LAST_BAD_7_HTML, lastBadTrackInfoHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player unless it is already bound or binding, binds the cache service, and
     * registers the four local receivers once each; onStop undoes all of these. The final
     * updateServiceState shows the controls' state before the player connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and the player type travel with the bind intent.
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps055.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection,
                Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps055.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps055.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        updateServiceState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache sync,
     * unbinds both services, unregisters the receivers, and drops cached views so they are looked
     * up again. The cache unbind is unconditional, matching the unconditional bind in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio149317_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    /**
     * A swatch of -1 keeps the previous bar color. The text color always goes to applyThemeColors,
     * where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, takes the stored modes, is reconciled with the service and shown, and is handed to the
     * service when it was on this playlist. NOT_LOADED starts an expansion, and an ERROR with
     * status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasPlaying;
            if ("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // wasPlaying is true when a service is bound and holds either no playlist or one
                // that isSamePlaylist as the old local playlist. A service on a different playlist
                // gives false and keeps its playlist.
                wasPlaying = !(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio149317_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded playlist's modes are overridden by the stored preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistReferences(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back at once through the manager.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // For a loaded playlist the controls are refreshed, and a paused track of this
                    // playlist resumes blinking.
                    updateServiceState();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved file, the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                wasPlaying = !(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio149317_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistReferences(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when no playlist was delivered.
                hideRefreshIcon();
            } else if (!"com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.E.L.I.lab.dev3939.andapps055.Audio149317.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name read back with valueOf, which throws on an
                // unknown name.
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache state changed: the rows show it at once.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores every player broadcast while the service is not playing this playlist. State changes
     * update the buttons, title, seek bar and blinking, then redraw the list; position,
     * now-playing text and error broadcasts each update a single view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps055.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE", 0);
                // The state extra is an enum name read back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing: {
                        updateServiceState();
                        updatePlayButtons(true);
                        stopBlinker();
                        break;
                    }
                    // A stop rewinds the seek bar and time display. The title is blanked unless it
                    // already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinker();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // A pause keeps the position shown and makes it blink.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // While the next track prepares, the title shows its now-playing text and the
                    // pause button is already shown.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps055.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps055.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While the player is stopped and the title holds
                // something other than no_track, a new text blanks the title instead of being
                // shown.
                String nowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.E.L.I.lab.dev3939.andapps055.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps055.broadcast.ERROR".equals(action)) {
                // Errors from the player are shown in the title line.
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the activity's fields from its worker thread.
         */
        Audio149317 activity;

        /**
         * With the player bound, the pass matches each cached row's flag and state against its
         * file on disk, and restarts queued downloads when downloads are allowed. It also resets
         * play states left on rows that are not current to STOPPED and gives the current row the
         * player's state. Without the player, only the cached flags and downloaded states are
         * matched, and the result tells onPostExecute whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // storageAvailable, taken from NetworkSettings.isWifiOnly, must be true for a
                // cached file to count as present below.
                boolean storageAvailable = NetworkSettings.isWifiOnly();
                boolean downloadAllowed = NetworkSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, no row matches AudioItem.empty(), so no
                    // row is treated as current.
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A row flagged cached loses the flag when its file is missing or
                                // storageAvailable is false. A DOWNLOADED row without the flag
                                // gains it when its file exists, and otherwise drops back to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // status comes from the CacheItem fetched before the updates
                                // above.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // Playing or streaming states left on a row that is not
                                    // current are reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState playStatus;
                                // The current row gets STREAMING or PLAYING while playing and
                                // PAUSED while paused, and keeps its state in any other player
                                // state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the cached flag and the DOWNLOADED state are
                    // checked, with the same file rules. Rows that are already consistent are
                    // skipped and do not set changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only after a pass that finished uncancelled and changed a state.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
