/*
 * Shows a playlist of audio tracks in a RecyclerView above a strip of playback controls, and
 * drives playback by binding to AudioService and sending it action intents. The list is built
 * straight from resource arrays, or, when the resources mark it expandable, loaded, expanded and
 * saved through Audio149296_PlaylistManager, whose answers arrive as local broadcasts. A second
 * bound service, AudioCacheService, keeps per-track download state, and CacheSyncTask reconciles
 * that state with the list in the background after each bind. Shuffle and repeat modes persist in
 * shared preferences and are copied into both the activity's playlist and the service's. Track
 * context-menu actions set ringtones after a write-settings and storage permission chain, share a
 * track description, show a metadata dialog, and manage cached downloads. Services are bound and
 * receivers registered in onStart, and all of them are released again in onStop.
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
import android.content.res.AssetFileDescriptor;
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

import com.E.L.I.lab.dev3939.andapps055.Playlist.RepeatMode;
import com.E.L.I.lab.dev3939.andapps055.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * An activity showing a list of audio files.
 */
public class Audio149296 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * File name handed to the playlist manager for every load, save and expand request, and to
     * createLoadIntent when building the reload intent for cache-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio149296_playlist.json";
    /**
     * Package-visible; cacheConnection passes it to cacheService.switchFile as soon as the cache
     * service binds, before any item is read.
     */
    static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Passed to cacheService.requestLoad right after the switch to CACHE_FILENAME.
     */
    private static final String CURRENT_TRACK_FILENAME = "Audio149296_cache.dat";

    /**
     * Used as the label of the "Play" and "Refresh" analytics events, and package-visible for
     * other classes.
     */
    static final String ID = "Audio149296";
    /**
     * Name of the SharedPreferences file returned by getPrefs, which holds the shuffle and repeat
     * modes; the list position and player state go instead to the activity-private preferences
     * from getPreferences.
     */
    private static final String PREF_KEY = "com.E.L.I.lab.dev3939.andapps055.AudioActivity";

    /**
     * Written by savePlaybackState into the activity-private preferences, as the playback state
     * name and the playlist's current index.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Both keys store enum constant names, which getRepeatMode and getShuffleMode turn back into
     * enums with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Holds the first completely visible row saved by savePlaybackState; refreshList scrolls back
     * to it, defaulting to row 0.
     */
    static final String PREF_LIST_INDEX = "listIndex";

    /**
     * Keys for the instance-state bundle: onSaveInstanceState writes each one and onCreate reads
     * them back, so the track info dialog, a pending metadata fetch, the refresh progress and the
     * status text survive recreation.
     */
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Under this key the bundle stores the pendingItem parcelable, not a boolean; its presence on
     * restore means a metadata fetch was running.
     */
    private final static String STATE_GETTING_METADATA = "GettingTrackInfo";
    private final static String STATE_LAST_BAD_HTML = "LastBad7Html";
    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATE_STATUS_TEXT = "StatusText";

    private static boolean initialized = true;
    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** An int to uniquely identify a request to get file permissions. */
    private int pendingRequestCode = -1;
    /** An int to pass along with a request to get file permissions. */
    private int pendingRequestOption = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart, before the service is bound.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, so each new message replaces the text
     * of the same toast instead of stacking new ones.
     */
    private Toast toast = null;

    /**
     * Tint for play, pause, previous, next, the track title and both time labels; applyThemeColors
     * replaces this starting value from the toolbar theme or swatch.
     */
    private int activeColor = -536870913;

    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from activeColor through the toolbar theme's secondary color.
     */
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * serviceBindRequested keeps onStart from issuing a second bindService while a bind is still
     * outstanding, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; ringtone, notification and alarm start false, so those
     * entries are not offered unless a flag is changed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls the share item in the toolbar menu, while shareEnabled controls the per-track share
     * entry.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blink tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity; showTrackInfo and the track info error
     * tasks post through it so dialog work runs on the thread that owns the views.
     */
    private final Handler handler = new Handler();

    /**
     * Assigned in onCreate; the receivers, the service callback and the track actions all reach
     * the AudioListAdapter through it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The four receivers are registered on this manager, so they only see broadcasts sent through
     * LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * A new task is created on each cache-service bind and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * The list shown in the RecyclerView; onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, after which the activity and the service
     * share one object.
     */
    private Playlist playlist;
    /**
     * When true, the next service connection or refreshList call starts track 0; onCreate sets it
     * false and every consumer clears it.
     */
    private boolean autoPlayPending;
    /**
     * Mirrors the last text passed to setTrackTitle, is saved with instance state, and is compared
     * against the no_track string to decide whether a title may be overwritten.
     */
    private String statusText;

    /**
     * Resolved once in onCreate; the share actions use it to fall back to the app name when a
     * track gives no description.
     */
    int appNameResId = -1;

    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" extra of a fresh launch, or -1 for none; it is played
     * once the service and playlist are both available and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;

    /**
     * These fields hold the contents of the track info dialog (id 2) so onPrepareDialog can refill
     * it, including after recreation; trackInfoScrollY restores the description's scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The item whose metadata is being fetched while the progress dialog (id 3) is up; it is saved
     * to instance state so the fetch can be prepared again after recreation.
     */
    AudioItem pendingItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared by isNewTrackInfo against a live item's URI; volatile makes a write from any thread
     * visible to that check.
     */
    volatile String lastBadHtml;
    /**
     * The fetch started by onPrepareDialog for dialog 3; the progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTrackInfo pendingInfo;
    /**
     * Last toolbar background color from onToolbarSwatchReady, applied to the music controls
     * strip.
     */
    private int toolbarColor;

    /*
        Views
     */

    private SeekBar seekBar;
    /**
     * These views are looked up lazily and cached; onStop and playTrack set some of them back to
     * null so the next use finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True when the resource arrays say the playlist must be built by the playlist manager; it
     * decides whether onCreate loads, onRestart reloads and onStop saves through the manager.
     */
    private boolean playlistExpandable;
    /**
     * The toolbar refresh item whose expanded action view shows progress; null until
     * onCreateOptionsMenu runs or when there is no refresh action.
     */
    private MenuItem refreshMenuItem;

    /**
     * startProgressPending remembers a progress request made before the menu existed;
     * needRefreshAction decides whether the refresh item stays in the menu.
     */
    private boolean startProgressPending;
    private boolean needRefreshAction;

    /*
        Services
     */

    private AudioService audioService;
    /**
     * Set when the cache service binds; when it is null the cache actions fall back to sending
     * intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Blinks the "current time" TextView while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each call alternates the label's visibility, so repeated calls make it blink; the
            // null check covers ticks before the view has been looked up, and stopBlinking forces
            // it back to visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        (blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs when AudioService binds: it refreshes the controls, reconciles the activity's playlist
     * with the service's, then performs any auto-play that was requested before the service was
     * available.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
            // The binder exposes the service through serviceReference; later steps still check
            // audioService for null.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Ensure the playback state UI is correct for this playlist
            refreshPlaybackUi();

            // Ensure the blinking indicator is active if paused
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Adopting the service's instance means index and state changes made by the
                    // service are seen directly by the list and the adapter.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // If the playlist matches the service, use the service's instance
                        playlist = serviceList;
                        // The retry counter is cleared and auto-start turned off, so binding alone
                        // does not start playback; only an explicit play request does.
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        // Set the playlist on the adapter so it can work on the correct index
                        AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // If the service has no playlist, we put our current one into it
                    // and don't start it playing immediately.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }

                // If a track index was specified when the activity was started, play it now.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Ensure the shuffle and repeat modes are correct
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Runs when AudioCacheService binds: it selects the shared cache file and requests the
     * current-track file before CacheSyncTask starts reading cache items against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchFile(Audio149296.CACHE_FILENAME);
            cacheService.requestLoad(CURRENT_TRACK_FILENAME);
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields from a background thread, so the activity must
            // be set before execute.
            cacheTask.activity = Audio149296.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            pendingInfo = null;
        }
    };

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Posted from refreshPlaybackUi and re-posts itself every 1000 ms while the service
            // reports playing, so the loop ends by itself when playback pauses or stops.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 from the service means no position is known; the label
                    // falls back to 0:00 in that case.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00"); // just put something for now
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the SeekBar runs the next update on the UI thread; once
                        // seekBar is null after onStop the loop stops at the null check.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Puts together a String that describes a given audio item, with title, album, artist,
     * year and URI. The fields can all be empty for this to be successful.
     * @param item The item to describe.
     * @return A String that describes {@code item}.
     */
    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)" using only the non-empty parts, adds the URI for
        // remote items, and uses the bare URI when there is no title; the result always goes
        // through the listening_to format.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; with only a year it gives "Song (1999)", and with none of the three the
                // parentheses are left out.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist; // no album but we have an artist
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }
                description = title;
                // Now add the URI if it exists.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Attempts to get the {@link Manifest.permission#WRITE_EXTERNAL_STORAGE} permission and
     * create a ringtone with the specified type as a result. If permission has already been
     * granted, the ringtone will be created immediately and no dialog will be shown.
     * @param ringtoneType An int that defines what kind of ringtone is to be created (notification,
     *                    ringtone, or alarm).
     * @param itemIndex An int that specifies which track from the activity's playlist is to be
     *                  turned into a ringtone.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
        // Save for use when permission is returned
        pendingRequestCode = ringtoneType;
        // The pending values let onRequestPermissionsResult, or the dialog's positive button, know
        // which ringtone type and track the grant is for.
        pendingRequestOption = itemIndex;

        // WRITE_EXTERNAL_STORAGE is checked after write-settings access; both must be present
        // before setRingtone runs.
        if (ContextCompat.checkSelfPermission(Audio149296.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the request is only made after
            // the user accepts the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio149296.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display UI and wait for user interaction
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick (final DialogInterface dialog,
                                                       final int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The ringtone type (1, 2 or 3) doubles as the request code,
                                    // so onRequestPermissionsResult can map the answer back to a
                                    // RingtoneManager type.
                                    ActivityCompat.requestPermissions(Audio149296.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                    break;
                                // The negative button shares this listener, so anything but the
                                // positive button drops the pending request.
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestOption = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel (final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestOption = -1;
                            }
                        }
                );
            } else {
                // Just request the permission
                ActivityCompat.requestPermissions(Audio149296.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // Permission is already held: types 1, 2 and 3 map to ringtone, notification and
            // alarm; any other value does nothing, and the pending values are cleared either way.
            switch (ringtoneType) {
            case 1:     setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
            case 2:     setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3:     setRingtone(itemIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestCode = -1;
            pendingRequestOption = -1;
        }
    }

    private void loadPlaylist(long milliSecondsOld) {
        // Asks the playlist manager service to load the stored playlist file, passing
        // milliSecondsOld as its maximum age; the answer arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver call
        // expandPlaylist.
        Intent intent =
                new Intent("com.E.L.I.lab.dev3939.andapps055.Audio149296.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio149296_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.MAX_AGE_MILLISECS",
                milliSecondsOld);
        startService(intent);
    }

    /**
     * Shows the dialog that allows the user to see the track info.
     * @param item The item for which we want to show info.
     * @param result A {@link LoadResult} that describes the metadata.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Clearing the task and item first means a late cancel of the progress dialog finds no
        // task to cancel.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler so it runs on the handler's thread
            // whichever thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown.
                    removeDialog(3);

                    String title, shoutcast, artist, album, year;
                    String dialogText;

                    // LoadResult.empty() is compared by reference; that result and null both fall
                    // back to a title-only dialog with no stream status.
                    if (result != null && result != LoadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio" with song title "Tune" gives "Radio", two
                        // line separators, then "Tune"; an empty song title leaves just "Radio".
                        if (result.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator
                                    + result.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // The stream-status text stacks online or offline, current and unique
                        // listeners, peak, maximum and bitrate, one per line; a nonzero status
                        // counts as online.
                        shoutcast =
                                getString(
                                        result.status != 0 ?
                                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + lineSeparator
                                        + getString(
                                        R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners)
                                        + lineSeparator
                                        + getString(
                                        R.string.metadata_peak_listeners,
                                        result.peakListeners)
                                        + lineSeparator
                                        + getString(
                                        R.string.metadata_max_listeners,
                                        result.maxListeners)
                                        + lineSeparator
                                        + getString(
                                        R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        // If we couldn't get info from the service,
                        // display only the title.
                        title = item.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // three sections.
                    artist = "";
                    album = "";
                    year = "";

                    // Add the description. If none was read from the playlist,
                    // we will not show it.
                    dialogText = item.description;

                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = dialogText;
                    // A fresh dialog starts at the top of the description; only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onCreateDialog builds dialog 2 once; onPrepareDialog fills it from the
                    // trackInfo fields before every showing.
                    showDialog(2);
                    // The event label depends on whether the item's URI differs from lastBadHtml.
                    Analytics.logEvent(
                            "Audio",
                            "Show Track Info",
                            isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html"
                    );
                } //run
            } //Runnable
            );
        }
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and applies the active tint; SEQUENTIAL resets the
        // shuffle icon with the inactive tint, and the default branch does the same and returns
        // early.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
        // The mode is applied to the activity's list and then to the service's; a SHUFFLE request
        // reshuffles each list.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when it does not isEqualTo the activity's, so
            // a list that already matches is not shuffled a second time.
            if (shuffleMode == ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isEqualTo(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes the preference synchronously, so getShuffleMode reads the new value
        // immediately after this call.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active,
        // ALL_TRACKS the plain icon active; the colorPrimary filter set for ALL_TRACKS is replaced
        // by the activeColor filter after the switch.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        // The service gets the mode first, then the activity's list, the indicator and the stored
        // preference, so all of them agree after the call.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * A shortcut for creating and showing a dialog to request permissions.
     * @param message The message to display.
     * @param listener The listener to be used for the buttons.
     * @param cancelListener The listener for when the user cancels the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by the which argument; back
        // or an outside touch goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(Audio149296.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while playing and while the service is on this activity's list; in
        // every other case play is shown.
        if (isPlaying && isPlayingThisPlaylist()) {
            // Make the PAUSE button visible
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Make the PLAY button visible
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewTrackInfo(String html) {
        // A null URI counts as not new. Example: when lastBadHtml equals the item's URI the result
        // is false and onPrepareDialog shows the dialog with LoadResult.empty() without fetching.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Carries the current track and playback state of the service's playlist over to the
     * given playlist and hands that playlist to the service.
     * @param newPlaylist The playlist to give to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list; with no service playlist the new list
        // is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service's list isEqualTo the activity's current one, the index transfer
                // is skipped and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing a different playlist is left alone: the method returns
                    // before handing the new list over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item matches the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by URI, giving -1 when there is no current item.
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before replacing the
                // service's list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * A convenience method that displays the given string in a Toast.
     * @param msg The String to display.
     */
    private void showToast(String msg) {
        // Null or empty messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Asks the user to grant the {@link Settings#ACTION_MANAGE_WRITE_SETTINGS} permission so
     * that a ringtone with the specified type can be created afterwards.
     * @param ringtoneType An int that defines what kind of ringtone is to be created (notification,
     *                    ringtone, or alarm).
     * @param itemIndex An int that specifies which track from the activity's playlist is to be
     *                  turned into a ringtone.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        // Save for use when permission is returned
        pendingRequestCode = ringtoneType;
        // The pending values survive the trip to system settings and are picked up again by
        // onActivityResult with request code 50.
        pendingRequestOption = itemIndex;

        // Show UI and wait for user interaction
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings screen for this app only.
                            intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps055"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestOption = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestOption = -1;
                    }
                }
        );
    }

    /**
     * Uses the toolbar color and the current app theme to determine the right
     * colors for the playback controls and playback time.
     * @param swatchRgb The active color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int swatchRgb) {
        // Determine the Active Color
        if (swatchRgb == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchRgb = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = swatchRgb;
            }
        } else {
            activeColor = swatchRgb;
        }

        // Determine the Inactive Color
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    activeColor);
        }

        // Update the music controls with the new active color

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Starts the service that turns a playlist item into a ringtone.
     * @param itemIndex The index of the item in the playlist.
     * @param ringtoneType The {@link RingtoneManager} type of the ringtone.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {

        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and telephony for the ringtone type; each failure shows a long toast instead of
        // starting the service.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    selectedItem = playlist.getItem(itemIndex);
                }
                if (selectedItem != null) {
                    // Live streams have no file to copy, so they are refused for every ringtone
                    // type.
                    if (selectedItem.source.isLive()) {
                        int duration = Toast.LENGTH_LONG;
                        String msg =
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
                        Toast.makeText(this, msg, duration).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        int duration = Toast.LENGTH_LONG;
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, duration).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the type;
                        // its result comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    int duration = Toast.LENGTH_LONG;
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, duration).show();
                }
            } else {
                int duration = Toast.LENGTH_LONG;
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, duration).show();
            }
        } else {
            int duration = Toast.LENGTH_LONG;
            String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
            Toast.makeText(this, msg, duration).show();
        }
    }

    private void setTotalTime(final CharSequence timeStr) {
        // The view is looked up on first use and cached until onStop.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Makes the given track of this activity's playlist current and asks the service to play it.
     * @param index The index of the track.
     */
    private void playTrack(int index) {
        // The activity's list is moved to the index first, so the list handed to the service below
        // already points at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; a null adapter or a null item makes the call do nothing
        // beyond moving the index.
        AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            // The service gets the list before the play intent, whose TRACK_INDEX extra names the
            // track to start.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // Without a bound service the same intent is used to bind, and refreshPlaybackUi is
            // left to onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(CharSequence timeStr) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private static String getEventName() {
        // Returns "audio_event" for every call.
        return "Audio".toLowerCase() + "_event";
    }

    private String getTypeLabel(int ringtoneType) {
        // Alarm maps to alarm_sound, ringtone to ringtone and notification to notification_sound;
        // any other type throws IllegalArgumentException, though the callers here pass only these
        // three RingtoneManager constants.
        int labelRes;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            labelRes = R.string.alarm_sound;
        }
        return getString(labelRes);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so saved state and later
        // comparisons still see the text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand this activity's playlist from its resources.
     */
    private void expandPlaylist() {
        // Stores an empty playlist template (folder, modes, id) in the manager's static slot, then
        // sends EXPAND with the four resource array ids; the manager saves after expanding, and
        // the progress indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
        // arrives.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps055.Audio149296.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio149296_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio149296/playlist_560757_57219_149296";
        builder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is the playlist id, the same one onCreate gives a list built from
        // resources.
        builder.id = getClass().getName();
        Audio149296_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio149296_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio149296_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio149296_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio149296_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist in the list and plays a pending auto-play track.
     */
    private void refreshList() {
        // The adapter is created once and afterwards only receives the current playlist, so row
        // views are reused across reloads.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio149296));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position comes from the activity-private preferences written by
        // savePlaybackState.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // && binds tighter than ||, so the track plays when the service is stopped, or paused
            // on another list. Example: service paused on this list, so no play; service stopped,
            // so the track starts.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play the method returns here and leaves autoPlayPending
                // as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            // Reached after either auto-play branch, so a pending request is consumed once the
            // service exists even if it did not play.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_KEY,
                Context.MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name wins, and OFF is the default when nothing is stored; valueOf never
            // returns null, so the fallbacks below apply only when getPrefs gives null, and a
            // stored name that is not a RepeatMode constant makes valueOf throw.
            repeat = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = RepeatMode.OFF;
            }
        }

        return repeat;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same order as getRepeatMode: the stored name, then SEQUENTIAL as the default; an
            // unknown stored name makes valueOf throw IllegalArgumentException.
            shuffle = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Saves the list position, the player state and the current track.
     */
    private void savePlaybackState() {
        // Nothing is saved before the layout manager exists; with no completely visible row the
        // position is stored as 0.
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    // Player state and current track are written only when a playlist exists.
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE,
                                playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns a value indicating whether the player is associated with the playlist contained in
     * this activity.
     * @return {@code true} if the player is playing this Activity's playlist; otherwise false.
     */
    private boolean isPlayingThisPlaylist() {
        // False when the service or the playlist is missing, otherwise it is isSamePlaylist
        // against the service's list.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks for the presence of the {@link Settings#ACTION_MANAGE_WRITE_SETTINGS} permission.
     * @return {@code true} if the permission has been granted (always {@code true} for versions
     *      below API 23); otherwise {@code false}. */
    private boolean canWriteSettings() {
        // Below API 23 write-settings access is treated as granted.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Returns a value indicating whether this device has telephony capability.
     * @return {@code true} if this device has been determined to have telephony; otherwise
     * {@code false}.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE turns the
        // result false.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Starts the progress operation on the refresh menu item. If the refresh item
     * is not available yet, a flag is set so that the operation will start when the
     * refresh item is found.
     */
    private void startRefreshProgress() {
        // Expanding the refresh item's action view is what shows the progress; onCreateOptionsMenu
        // calls this again when the flag is still pending.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Undoes what {@link #startRefreshProgress()} did.
     */
    private void stopRefreshProgress() {
        // The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu
        // will not start progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * A helper that refreshes all the playback UI elements.
     */
    private void refreshPlaybackUi() {

        // The SeekBar is looked up again on each call because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no view is cached, no text is set, or the
                    // text is no_track, so a message set by a broadcast survives a refresh.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00"); // just put something for now
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second progress loop when the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh; only user drags seek, and only when
                // the service is on this list, while the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Unused
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Unused
                    }
                });

                // Update the playback buttons for the current state
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // The service is not playing this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rebinding the rows lets the adapter redraw them for the changed playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist goes through the manager's static slot rather than the intent, so it is
        // stored before startService sends SAVE.
        Intent intent =
                new Intent("com.E.L.I.lab.dev3939.andapps055.Audio149296.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio149296_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Use the static method to send the Playlist object to the manager
        Audio149296_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void stopBlinking() {
        // Blinking is stopped only once the time label has been looked up; the label is then left
        // visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", ID);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        // The menu group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
        // track info) and the item id carries the row index, which onContextItemSelected decodes.
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                String title = item.title;
                contextMenu.setHeaderTitle(title);
                contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio149296_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission;
        // when access was granted, the chain continues with the storage permission for the pending
        // type and track.
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestOption != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestOption);
                }
            } else {
                // Write-settings access still missing: the pending request is dropped.
                pendingRequestCode = -1;
                pendingRequestOption = -1;
            }
            break;
        }

        // Pass the result to the superclass
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Views with other ids, and a null view, are ignored.
        if (v != null) {
            switch (v.getId()) {
            case R.id.play:
                // The service needs our list before the play intent. The index sent is the list's
                // current index; without a list, play does nothing.
                if ((audioService != null) && (playlist != null)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                    // The index sent is the list's current index; the play intent also carries
                    // player type 0.
                    int listIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps055.extra.TRACK_INDEX",
                            listIndex);
                    intent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE",
                            0
                    );
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", ID);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            case R.id.prev:
                // When the service is on this list it moves to the previous track itself;
                // otherwise only the activity's list index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int duration = Toast.LENGTH_LONG;
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, duration).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    // Same as previous: the service advances when it plays this list, otherwise
                    // the list moves on with the MANUAL reason.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int duration = Toast.LENGTH_LONG;
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, duration).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggle sequential/shuffle modes
                ShuffleMode smode = getShuffleMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
                // preferences.
                if (smode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Toggle the states: OFF, ONE, ALL
                RepeatMode rmode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (rmode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                break;
            }
        } // v != null
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index; -1 means the item did not come from a track menu and is
        // passed to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case 1:
            // Each ringtone type first needs write-settings access, then the storage permission;
            // the chain continues in onActivityResult and onRequestPermissionsResult.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;
        case 4:
            if (shareEnabled) {
                Intent sendIntent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        // An empty description falls back to the listening_to text with the app
                        // name; the result is shared as plain text.
                        String description = describeItem(audioItem);
                        if (description.length() == 0) {
                            description = getString(
                                    R.string.listening_to,
                                    AppInfo.getAppName(this, appNameResId)
                            );
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                    } else {
                        int duration = Toast.LENGTH_LONG;
                        String msg = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, msg, duration).show();
                    }
                } else {
                    int duration = Toast.LENGTH_LONG;
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, duration).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
            }
            break;

        case 6:
            // Track Info
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    // The item is kept so onPrepareDialog for dialog 3 can start the matching
                    // metadata fetch.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        case 11:
            // Cache and play
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    // Non-cacheable items and live streams are skipped before any intent is built.
                    if (!audioItem.isCacheable() || audioItem.source.isLive()) {
                        break;
                    }
                    // Distinct request codes keep this PendingIntent from matching, and replacing,
                    // an earlier one built from an equal intent.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = this.playlist;
                    int trackIndex = index;    // Index of the track in the adapter
                    String title = audioItem.title;
                    Intent playIntent;
                    playIntent = new Intent(
                            "com.E.L.I.lab.dev3939.andapps055.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra(
                                "com.E.L.I.lab.dev3939.andapps055.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps055.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio149296_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra(
                                "com.E.L.I.lab.dev3939.andapps055.extra.TITLE", title);
                    }
                    // Create a PendingIntent to do the reload
                    Intent loadIntent
                            = Audio149296_PlaylistManager.createLoadIntent(
                            this, PLAYLIST_FILENAME
                    );
                    // A pending reload intent for this playlist travels with the play intent,
                    // alongside the playlist id and the manager's action prefix.
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    loadIntent, 0
                            )
                    );
                    // The pending play intent is handed to the cache service as the action to fire
                    // for auto-play once the download is requested.
                    PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pending != null) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(audioItem.uri, false, true, pending);
                        } else {
                            Intent intent;
                            intent = new Intent(
                                    "com.E.L.I.lab.dev3939.andapps055.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY", true);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY_INTENT", pending);
                            this.startService(intent);
                        }
                    } else {
                        int duration = Toast.LENGTH_LONG;
                        String msg = getString(R.string.error_unable_to_start_audio_service);
                        Toast.makeText(this, msg, duration).show();
                        break;
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
            // The Play event is logged only when a download was requested; every failure above
            // leaves through break first.
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", ID);
            break;

        case 12:
            // Download
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    if (!audioItem.isCacheable() || audioItem.source.isLive()) {
                        break;
                    }
                    // Download only: a bound service downloads directly, otherwise a DOWNLOAD
                    // intent with AUTOPLAY false is sent.
                    if (this.cacheService != null) {
                        this.cacheService.download(audioItem.uri);
                    } else {
                        Intent intent;
                        intent = new Intent(
                                "com.E.L.I.lab.dev3939.andapps055.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
            }
            break;

        case 13:
            // Cancel download
            if (this.playlist != null && this.cacheService != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    this.cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case 14:
        case 15:
            // Play
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", ID);
            break;

        case 16:
            // Pause
            boolean playingPlaylist = this.audioService != null
                    && this.playlist != null;
            // Pause and stop are sent only when the service plays this list and the row is that
            // list's current track.
            if (playingPlaylist) {
                playingPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist())
                        && this.playlist.isCurrent(index);
            }
            if (playingPlaylist) {
                this.audioService.retryCount = 0;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(
                        this.audioService.getPauseAction(),
                        null, this,
                        this.audioService.getClass()
                );
                this.startService(intent);
            }
            break;

        case 17:
            // Stop
            playingPlaylist = this.audioService != null
                    && this.playlist != null;
            if (playingPlaylist) {
                playingPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist())
                        && this.playlist.isCurrent(index);
            }
            if (playingPlaylist) {
                this.audioService.retryCount = 0;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(
                        this.audioService.getStopAction(),
                        null, this,
                        this.audioService.getClass()
                );
                this.startService(intent);
            }
            break;

        case 18:
            // Reset
            if (this.audioService != null && this.playlist != null) {
                boolean needsAdapterUpdate = false;
                // Reset rewinds the service when the row is the current track, and zeroes the
                // cache count for the row's key whenever the cache service is bound.
                playingPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist())
                        && this.playlist.isCurrent(index);
                if (playingPlaylist) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoStart(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setItemCount(this.playlist.getKey(index), 0);
                    }
                    needsAdapterUpdate = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setItemCount(this.playlist.getKey(index), 0);
                    needsAdapterUpdate = true;
                }
                if (needsAdapterUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 19:
            // Delete
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    // Delete uses the bound service when present, otherwise a DELETE intent
                    // carrying the item's URI.
                    if (this.cacheService != null) {
                        this.cacheService.deleteItem(audioItem.uri);
                    } else {
                        Intent intent = new Intent(
                                "com.E.L.I.lab.dev3939.andapps055.AudioCache.action.DELETE",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // If we get here, the selected item has been handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content view, so the views looked up below exist after this
        // call.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio149296_activity_title);

        ViewStub musicControls =
                (ViewStub)findViewById(R.id.music_controls);
        // The controls stub is inflated with View.NO_ID, which keeps the id the inflated layout
        // already has; when inflation gives no view the stub is hidden.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
                (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name resource is resolved once; share actions use it as a fallback.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Whether track info was being shown or fetched before the activity was recreated
        boolean trackInfoPending;
        // State from a recreated activity: track info dialog fields, a pending metadata item, the
        // status text and the refresh progress flags.
        if (savedInstanceState != null) {
            trackInfoPending =
                    savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml =
                    savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_METADATA);
            // A restored pendingItem means a fetch was under way, which counts as pending track
            // info.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending =
                    savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction =
                    savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play extra, so recreation does not replay the track.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is not already loading, an expandable list is loaded through it and any
        // other list is built from the resource arrays at once.
        if (!Audio149296_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio149296_track_types,
                            R.array.Audio149296_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, which is 24 hours, unless the track info dialog
                // was showing or pending, in which case 0 is passed.
                long refreshMilliseconds =
                        (!showingTrackInfo && !trackInfoPending) ?
                                86400000L
                                : 0L;
                loadPlaylist(refreshMilliseconds);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio149296/playlist_560757_57219_149296";
                Playlist.PlaylistBuilder trackBuilder = builder
                        .withResources(this,
                                R.array.Audio149296_track_files,
                                R.array.Audio149296_track_titles,
                                R.array.Audio149296_track_descriptions,
                                R.array.Audio149296_track_types);
                trackBuilder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already loading: no new request is made, and the expandable flags are
            // only recomputed on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio149296_track_types,
                                R.array.Audio149296_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the playlist is being expanded before this Activity starts,
            // start the progress action.
            if (Audio149296_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout)
        );

        // The display rotation is recorded when the activity is created.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Take the control colors from the toolbar theme
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        // Dialog 2 is the track info view, whose OK and cancel both clear showingTrackInfo so it
        // is not reopened after recreation; dialog 3 is the indeterminate progress shown while
        // metadata is fetched.
        switch (id) {
        case 2:
            // Track info dialog
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView =
                    factory.inflate(R.layout.audio_track_info, null);
            dlg = new android.support.v7.app.AlertDialog.Builder(Audio149296.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(final DialogInterface dialog,
                                                          final int whichButton) {
                                    showingTrackInfo = false;
                                }
                            }).setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(final DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                    ).create();
            break;

        case 3: {
            // Progress dialog while the track info is being fetched
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    // Cancelling the progress dialog stops the fetch and drops the dialog, but
                    // only while a task is still recorded.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dlg = progress;
            break;
        }

        default:
            dlg = super.onCreateDialog(id);
            break;
        }

        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as an action with its icon when share is enabled, and
        // removed otherwise.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; a progress request made before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout)
        );
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and blinking stopped; the service reference is dropped because
        // the binding ends in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        blinkTimer.stop();

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Scrolls to the current track, or shows a toast when there is none (index below 0).
            if ((playlist != null) && (playlist.getCurrentIndex() >= 0)) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            processed = true;
            break;
        case R.id.refresh:
            // List position and state are saved before the list is rebuilt by the manager.
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", ID);
            Analytics.logEvent("Audio", "Refresh", null);

            processed = true;
            break;
        case R.id.repeat_mode_all:
            // The repeat items act only with a playlist; without one processed stays false and the
            // item goes to the superclass.
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                processed = true;
            }
            break;
        case R.id.share:
            String description = "";
            // With a track in the service, the share text is its now-playing text plus the URI for
            // remote items; otherwise it describes the playlist's current item; the app name is
            // the last fallback.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0  && !title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                description = describeItem(playlist.getCurrentItem());
            }
            if (description.length() == 0) {
                description = getString(
                        R.string.listening_to,
                        AppInfo.getAppName(this, appNameResId)
                );
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(sendIntent);
            processed = true;
            break;
        case R.id.shuffle_mode_off:
            // For the shuffle items processed stays false, so the superclass also gets the item
            // after the mode is set.
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            processed = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            processed = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio149296.this,
                        audioService.getClass()));
            }
            processed = true;
            break;
        }
        // Unhandled items return false only when the superclass does not handle them either.
        if (!processed) {
            if (!super.onOptionsItemSelected(item)) {
                // If the item is not handled, return false so the OS will
                // keep passing it along.
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so refreshList can restore it later.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields; each section's heading, line and text are
        // hidden when its value is null or empty.
        if (id == 2) {
            // Ensure that all dialog elements are up to date
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(R.string.track_has_no_title);
                    }
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout, when the
                            // saved offset can take effect.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch: live items use MetadataFetchTask unless their URI matches
            // lastBadHtml, assets use AssetInfoTask, and other items use FileInfoTask.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewTrackInfo(item.uri)) {
                        AudioBrowserLegacyItemCallback callback =
                                new AudioBrowserLegacyItemCallback(this, item);
                        metadataTask = new MetadataFetchTask(callback);
                        ((MetadataFetchTask) metadataTask).execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    AudioBrowserLegacyMetadataCallback callback =
                            new AudioBrowserLegacyMetadataCallback(this, item);
                    if (item.isAsset()) {
                        metadataTask = new AssetInfoTask(callback);
                        try {
                            String uri = item.uri;
                            // Example: folder "dir" and uri "a.mp3" open the asset "dir/a.mp3"; a
                            // null or empty folder leaves the uri unchanged.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            ((AssetInfoTask) metadataTask).execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the fetch state and posts the
                            // track info error task instead.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AudioBrowserLegacyTrackInfoErrorTask(this, item));
                            }
                        }
                    } else {
                        metadataTask = new FileInfoTask(callback);
                        ((FileInfoTask) metadataTask).execute(new String[] { item.uri });
                    }
                }
            } else {
                // Without a pending item an error task is posted and the failure is logged.
                if (handler != null) {
                    handler.post(new AudioBrowserLegacyUnableToGetTrackInfoTask(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Search for the shuffle mode menu item and set the indicator there
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                ShuffleMode smode = getShuffleMode();
                MenuItem mItem = submenu.findItem(
                        smode == ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (mItem != null) {
                    mItem.setChecked(true);
                }
            }
        }
        // Search for the repeat mode menu item and set the indicator there
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                RepeatMode rmode = getRepeatMode();
                int itemIdResource = R.id.repeat_mode_off;
                switch (rmode) {
                case OFF:
                    itemIdResource = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemIdResource = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemIdResource = R.id.repeat_mode_all;
                    break;
                }
                MenuItem mItem = submenu.findItem(itemIdResource);
                if (mItem != null) {
                    mItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setRingtoneWithPermission; a grant sets the matching type
        // for pendingRequestOption, and the pending values are cleared afterwards whatever the
        // answer.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestOption, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestOption, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestOption, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestOption = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists the manager's stored status decides the work on return: EXPANDED
        // expands again, SAVED reloads with the 24-hour maximum age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio149296_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // The stored playlist has been expanded but not reloaded yet.
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                // The stored playlist has been saved but we need to reload it
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only when set, so its key's presence tells onCreate a fetch
        // was running.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(Audio149296.STATE_GETTING_METADATA, pendingItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while track info is showing.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the user's stream preference before we start the service
        playerType = PodcastPreferences.getPlayerType(this);

        // If we're not bound, bind the service so that we can interact with it.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent =
                    new Intent("com.E.L.I.lab.dev3939.andapps055.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE", 0);

            bindService(
                    intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE
            );
        }
        // The cache service is bound on every start and unbound on every stop, so the two calls
        // stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Initialize the broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.E.L.I.lab.dev3939.andapps055.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.E.L.I.lab.dev3939.andapps055.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.E.L.I.lab.dev3939.andapps055.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.E.L.I.lab.dev3939.andapps055.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.E.L.I.lab.dev3939.andapps055.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.E.L.I.lab.dev3939.andapps055.Audio149296.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149296.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149296.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps055.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Refreshing before the service connects shows the no-track state until onServiceConnected
        // refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // An expandable list is saved on stop unless the manager is already saving.
        super.onStop();

        // Save the playlist if the playlist manager is not busy saving at the moment.
        if (playlistExpandable && !Audio149296_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A pending bind is also unbound, so a connection that never arrived is released.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);

        // Shutdown the broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start, and any
        // progress indicator is stopped.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls' color unchanged; the text color becomes the
        // active color, where -1 means the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        // Sets the layout this activity uses.
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread and returns
     * true when any entry changed, so onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio149296 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean syncedCacheWithList = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // A false cachingAllowed makes every cached entry count as not stored locally;
                // autoDownload lets queued entries start downloading.
                boolean cachingAllowed = NetworkSettings.isWifiOnly();
                boolean autoDownload = NetworkSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistIsActive
                            = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, current stays AudioItem.empty().
                    AudioItem current = AudioItem.empty();
                    if (playlistIsActive) {
                        current = activity.audioService.getCurrentItem();
                    }
                    int cnt = activity.playlist.size();
                    // isCancelled is checked on each pass, so cancelling from onStop ends the loop
                    // early.
                    for (int i = 0; (i < cnt) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    // An entry counts as stored locally only when caching is
                                    // allowed, its file name is non-empty and the file exists at
                                    // getCachedFilePath.
                                    boolean cachedLocally =
                                            !(!cachingAllowed
                                                    || activity.cacheService == null
                                                    || (cacheItem.fileName == null || cacheItem.fileName.length() <= 0)
                                                    || !(new File(activity.cacheService.getCachedFilePath(
                                                    cacheItem.fileName))).exists());
                                    if (!cachedLocally) {
                                        // Unpin the item since its file is gone
                                        activity.cacheService.setItemFlag(key, false);
                                        syncedCacheWithList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedLocally =
                                            !(!cachingAllowed
                                                    || activity.cacheService == null
                                                    || (cacheItem.fileName == null || cacheItem.fileName.length() <= 0)
                                                    || !(new File(activity.cacheService.getCachedFilePath(
                                                    cacheItem.fileName))).exists());
                                    if (cachedLocally) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        // Otherwise if we have no cache file, set the status to None
                                        activity.cacheService.setItemStatus(
                                                key, CacheItem.CacheState.NONE);
                                    }
                                    syncedCacheWithList = true;
                                }
                                // Queued items are downloaded when auto-download is on
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the item is cacheable and not live.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsActive || !isCurrent)) {
                                    // An item that is no longer playing is shown as stopped.
                                    activity.cacheService
                                            .setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    syncedCacheWithList = true;
                                }
                            }
                            // If the list is active and playing the current item, then we put the play
                            // state into the cache.
                            if (playlistIsActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService
                                                .setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService
                                                .setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    syncedCacheWithList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService
                                            .setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    syncedCacheWithList = true;
                                }
                            }
                        } // item
                    } // for
                } else {
                    // Check only the cached file existence and the pinned state.
                    int cnt = activity.playlist.size();
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    boolean cachedLocally =
                                            !(!cachingAllowed
                                                    || activity.cacheService == null
                                                    || (cacheItem.fileName == null || cacheItem.fileName.length() <= 0)
                                                    || !(new File(activity.cacheService.getCachedFilePath(
                                                    cacheItem.fileName))).exists());
                                    if (!cachedLocally) {
                                        // Unpin the item since its file is gone
                                        activity.cacheService.setItemFlag(key, false);
                                        syncedCacheWithList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedLocally =
                                            !(!cachingAllowed
                                                    || activity.cacheService == null
                                                    || (cacheItem.fileName == null
                                                    || cacheItem.fileName.length() <= 0)
                                                    || !(new File(
                                                    activity.cacheService.getCachedFilePath(cacheItem.fileName)
                                            ))
                                                    .exists());
                                    if (cachedLocally) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        // Otherwise if we have no cache file, set the status to None
                                        activity.cacheService.setItemStatus(
                                                key, CacheItem.CacheState.NONE);
                                    }
                                    syncedCacheWithList = true;
                                }
                            }
                        } // item
                    } // for
                } // svc
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean result is unboxed by onPostExecute on the UI thread.
            return new Boolean(syncedCacheWithList);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task leaves the rows alone; otherwise the rows are redrawn when anything
            // changed.
            if (!isCancelled()) {
                if (result) {
                    // Notify the adapter if the cache and the list were synced.
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Receives the RINGTONE_SET and ERROR broadcasts registered for in onStart.
            String action = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps055.Audio149296.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The loaded list goes to the service only when one exists and its playlist is
                // null or the same playlist as this one.
                boolean playServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playServicePlaylist = false;
                }

                // Modes are read before the list is replaced and then applied to it, so the loaded
                // list follows the stored preferences.
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio149296_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Fix the repeat and shuffle modes
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // The service's current track and state are carried over before the list is
                    // shown and saved.
                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back through the manager after it is shown.
                    savePlaylist();

                    if (playServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service on this list gets the blinking time label again.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps055.Audio149296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.E.L.I.lab.dev3939.andapps055.Audio149296.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same handling as a load, without a save because the manager saves after
                // expanding; the progress indicator stops here.
                boolean playServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playServicePlaylist = false;
                }

                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio149296_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Fix the repeat and shuffle modes
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();

            } else if (!"com.E.L.I.lab.dev3939.andapps055.Audio149296.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.E.L.I.lab.dev3939.andapps055.Audio149296.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR broadcasts reach here; the status name goes through valueOf, and only
                // ERROR_EXPANDING stops the progress indicator.
                String statusName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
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
        public void onReceive(final Context context, final Intent intent) {
            // A cache state changed: the rows show it at once.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps055.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr =
                        intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE", 0);

                // The state string goes through valueOf, which throws on a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00"); // just put something for now

                    break;
                // On stop the bar and time reset and a shown title is cleared unless it already
                // reads no_track.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");

                    updatePlayPauseButtons(false);

                    stopBlinking();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    refreshPlaybackUi();

                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused shows the play button and starts blinking the time label; Playing
                // refreshes the controls and stops blinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }

                // After any state change the rows are redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.E.L.I.lab.dev3939.andapps055.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and label only while the SeekBar is cached.
                if (seekBar != null) {
                    int pos =
                            intent.getIntExtra("com.E.L.I.lab.dev3939.andapps055.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }

            } else if ("com.E.L.I.lab.dev3939.andapps055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg =
                        intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped a shown title is
                // cleared rather than replaced with the new text.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else {
                    // If this status text changed when the service was about to stop, don't show it.
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    }
                }
                setTrackTitle(msg);
            } else if (!"com.E.L.I.lab.dev3939.andapps055.broadcast.TRACK_CHANGED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps055.broadcast.ERROR".equals(action)) {
                // ERROR broadcasts show their message in the title; TRACK_CHANGED is received but
                // changes nothing here.
                String msg = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
}
