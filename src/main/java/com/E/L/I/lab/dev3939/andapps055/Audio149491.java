/*
 * Drives one audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, skip, seek, shuffle and repeat requests to a bound AudioService. Broadcasts
 * from that service are mirrored back into the seek bar, time labels, title and buttons. A second
 * bound AudioCacheService records downloaded tracks, and on each connection a background
 * CacheSyncTask reconciles every item's cache entry with the player's current state. Expandable
 * playlists go through the playlist manager service, whose LOADED, EXPANDED and ERROR broadcasts
 * replace the local playlist and resync the audio service. Services are bound and receivers
 * registered in onStart and released in onStop, so audioService and cacheService can be null at
 * other times and are checked before use.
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * Acts as the click listener for the transport buttons and as the adapter's row-tap and
 * row-context-menu listener; refreshPlaylistList passes this activity three times when it creates
 * the AudioListAdapter.
 */
public class Audio149491 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * When true, the next service connection or playlist refresh starts track 0 and then clears
     * the flag; onCreate resets it to false on every creation.
     */
    private boolean autoPlayPending;
    private boolean blinkVisible = false;
    /**
     * -1 means not yet resolved; onCreate fills it once from AppInfo, and the share paths use it
     * to name the app in the fallback text.
     */
    int appNameResId = -1;
    /**
     * Carries the sound type (1 ringtone, 2 notification, 3 alarm) across the write-settings
     * screen, the storage permission dialog and the permission callback; -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Set only by onServiceConnected; onStart skips binding while either this or bindRequested is
     * true, so a second onStart does not bind twice.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStop still unbinds
     * a bind that has not yet connected.
     */
    private boolean bindRequested = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy; between onStop and the
     * next connection it may still hold the old instance while serviceBound is false.
     */
    private AudioService audioService;
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The four menu flags are checked twice: when the context menu is built, and again in
     * onContextItemSelected before the action runs.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionShown = true;
    /**
     * Created while the activity is constructed, so it posts to the main thread; the metadata
     * listeners use it indirectly through showTrackInfo to update dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private CacheSyncTask cacheTask;
    /**
     * Non-null only while the inflated options menu still contains the refresh item;
     * showRefreshAnimation and hideRefreshAnimation act on it only then.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu can start it later; it is saved and restored across recreation.
     */
    private boolean progressRunning;
    /**
     * Decides whether the refresh item stays in the options menu; it is true for expandable
     * playlists, which the playlist manager can reload.
     */
    private boolean refreshNeeded;
    /**
     * True when the track resource arrays need the playlist manager to expand them; onStop then
     * saves the playlist and onRestart re-reads the manager status.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none, and it is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    private PendingTrackInfo pendingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * The showingTrackInfo and trackInfo fields hold the contents of dialog 2; they are written to
     * the saved-state bundle so the dialog can be rebuilt with the same text and scroll position
     * after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's URI in isNewBadHtml and kept in the saved-state bundle; declared
     * volatile, so a write from any thread is visible to those reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Becomes true when the framework asks for a non-configuration instance and false again at the
     * next onPause.
     */
    private boolean retainingInstance;
    private int toolbarColor;
    private static boolean enabledByDefault = true;

    // Toggles the current time label to make it blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is looked up lazily by setCurrentTime, so ticks before that lookup
            // do nothing; flipping the flag after each tick alternates between shown and hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Connects to the cache service bound in onStart. The service field is assigned before
     * CacheSyncTask starts, because the task reads cacheService through the activity reference;
     * onStop cancels the task and unbinds.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service instance comes from the binder's serviceReference rather than from the
            // binder itself.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio149491_cache.dat");
            // The task gets this activity before execute because doInBackground reads playlist,
            // cacheService and audioService through that reference rather than through parameters.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio149491.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared here; cacheService keeps its last reference, so
            // cachedFileExists and the context actions can still reach it.
            cacheBound = false;
            pendingTrackInfo = null;
        }
    };

    /**
     * Second step of setting a sound, after the write-settings step. It records the type and
     * position, then ensures WRITE_EXTERNAL_STORAGE: without it, a rationale dialog or a direct
     * request starts, and the rest continues in onRequestPermissionsResult. With it, the type is
     * mapped to a RingtoneManager constant and setAsSound runs at once.
     */
    private void requestStoragePermissionAndSet(int type, int pos) {
        pendingRequestCode = type;
        pendingPosition = pos;
        // This and the next checks use the support ContextCompat and ActivityCompat helpers, so
        // the same code path serves runtime-permission and older platform versions.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has declined before, the explanation dialog is shown first and the
            // system request is made only from its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending sound type, which
                                // onRequestPermissionsResult maps back (1 ringtone, 2
                                // notification, 3 alarm); pendingPosition stays set for that
                                // callback.
                                ActivityCompat.requestPermissions(Audio149491.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio149491.this.pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining the explanation abandons the request, so a later
                                // permission result cannot act on a stale position.
                                Audio149491.this.pendingRequestCode = -1;
                                Audio149491.this.pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio149491.this.pendingRequestCode = -1;
                        Audio149491.this.pendingPosition = -1;
                    }
                });
                return;
            }
            // No explanation needed: the type itself becomes the request code, and pendingPosition
            // stays set until onRequestPermissionsResult reads and clears it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }
        // Example: type 2 maps to TYPE_NOTIFICATION, so setAsSound(pos, TYPE_NOTIFICATION) runs; a
        // type outside 1 to 3 leaves -1 and nothing is set.
        int ringtoneType = -1;
        switch (type) {
            case 1:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                break;
            case 2:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                break;
            case 3:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                break;
        }
        if (ringtoneType != -1) {
            setAsSound(pos, ringtoneType);
        }
        // The pending pair is cleared on this direct path too, so onActivityResult cannot replay
        // it.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the outcome arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver,
     * which replaces the local playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent manager = new Intent("com.E.L.I.lab.dev3939.andapps055.Audio149491.PlaylistManager.action.LOAD", null, this, Audio149491_PlaylistManager.class);
        manager.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", "Audio149491_playlist.json");
        // onCreate passes 0 when a track info dialog was open or being fetched, and 86400000 ms
        // (one day) otherwise; onRestart passes the one-day value.
        manager.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(manager);
    }

    /**
     * Called from the fetch listener's onResult. It clears the running task, then on the handler swaps
     * progress dialog 3 for info dialog 2. Artist, album and year are always blanked here, so
     * their sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Clearing these first means a save taking place after this point stores no in-flight
        // fetch, so a recreated activity will not restart it.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses and discards the progress dialog so the info dialog can replace
                    // it.
                    Audio149491.this.removeDialog(3);
                    // A null or empty result shows only the item title with no stream section.
                    // Otherwise the song title, if any, follows the title after a blank line,
                    // e.g. "Song", blank line, "Live set".
                    if (result == null || result == LoadResult.empty()) {
                        Audio149491.this.trackInfoTitle = item.title;
                        Audio149491.this.trackInfoShoutcast = "";
                    } else {
                        String info;
                        // The platform line separator joins the title lines and the stream status
                        // lines.
                        String sep = System.getProperty("line.separator");
                        // A null result has already taken the other branch, so getSongTitle is
                        // read only from a real, non-empty result.
                        if (result.getSongTitle().length() > 0) {
                            info = item.title + sep + sep + result.getSongTitle();
                        } else {
                            info = item.title;
                        }
                        Audio149491.this.trackInfoTitle = info;
                        StringBuilder builder = new StringBuilder();
                        // A non-zero status is shown as online and zero as offline; the listener
                        // counts and bitrate follow on separate lines.
                        builder.append(Audio149491.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ));
                        builder.append(sep);
                        builder.append(Audio149491.this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)));
                        builder.append(sep);
                        builder.append(Audio149491.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)));
                        builder.append(sep);
                        builder.append(Audio149491.this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)));
                        builder.append(sep);
                        builder.append(Audio149491.this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));
                        Audio149491.this.trackInfoShoutcast = builder.toString();
                    }
                    Audio149491.this.trackInfoArtist = "";
                    Audio149491.this.trackInfoAlbum = "";
                    Audio149491.this.trackInfoYear = "";
                    Audio149491.this.trackInfoDescription = item.description;
                    // A new info dialog always opens scrolled to the top; only a restored dialog
                    // reuses the saved offset.
                    Audio149491.this.trackInfoScrollY = 0;
                    // Must be true before showDialog(2), because onPrepareDialog fills the dialog
                    // views only while this flag is set.
                    Audio149491.this.showingTrackInfo = true;
                    Audio149491.this.showDialog(2);
                    // The event label depends on isNewBadHtml for the item's URI, so it reflects
                    // lastBadHtml at the moment the dialog opens.
                    Analytics.logEvent("Audio", "Show Track Info", Audio149491.this.isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. Example: with lastBadHtml null,
     * any non-null URI gives true; once lastBadHtml equals that URI, the same call gives false.
     * onPrepareDialog uses it to decide whether a live stream gets a network metadata fetch.
     */
    private boolean isNewBadHtml(String uri) {
        if (uri == null || uri.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * False without a cache service or with a null or empty path. The path is resolved through
     * cacheService.getCachedFilePath.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Builds the share text for one item and wraps it in the listening_to string. A title is
     * followed by parenthesized artist, album and year where present, and remote items append
     * their URI after a space. With no title the URI alone is used, and with neither the format
     * gets an empty argument.
     */
    private String buildTrackDescription(AudioItem item) {
        String trackDesc = "";
        if (item != null) {
            boolean hasArtist = false;
            boolean hasAlbum = false;
            boolean hasYear = false;
            String track = item.title;
            // The title decides the layout; artist, album and year are only consulted when a title
            // exists.
            if (track != null && track.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with only an album "B" it gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = track + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    track = details + ")";
                }
                // Remote items append their URI after a space, e.g. "Song (A) " followed by the
                // stream address.
                if (item.isRemote()) {
                    if (track.length() > 0) {
                        track = track + " ";
                    }
                    track = track + item.uri;
                }
                trackDesc = track;
            } else {
                // Without a title the URI stands alone, and a null or empty URI leaves trackDesc
                // empty.
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    trackDesc = item.uri;
                }
            }
        }
        // The result always passes through listening_to, including the empty-description case.
        return getString( R.string.listening_to, trackDesc);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks preconditions in order: storage mounted, playlist present, valid position, not a live
     * stream, and for ringtones a phone-capable device. It then hands the item, playlist folder
     * and type to SetRingtoneService, which does the work in the background. Each failed check
     * shows a long toast naming the problem instead.
     */
    private void setAsSound(int pos, int type) {
        // External storage must be mounted; otherwise the toast names the sound type through
        // getSoundTypeLabel.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    // Live streams have no fixed file, so they are refused for every sound type.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString( R.string.unable_to_set_live_stream, new Object[]{getSoundTypeLabel(type)}), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item itself plus the playlist folder, which the
                        // asset paths are relative to; the result is broadcast as RINGTONE_SET or
                        // ERROR.
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtone);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString( R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeLabel(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSoundTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString( R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString( R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString( R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main);
    }

    /**
     * Wires up the control bar and list, restores the saved state, and chooses the playlist
     * source. Non-expandable playlists are built at once from resource arrays. Expandable ones are
     * requested from the playlist manager unless it is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfo;
        boolean wasShowingTrackInfo;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle( R.string.Audio149491_activity_title);
        // The control bar lives in a ViewStub inside audio_main and is inflated from
        // music_controls here; if inflation yields nothing, the stub is hidden.
        ViewStub upperLayerStub = (ViewStub) findViewById( R.id.music_controls);
        if (upperLayerStub != null) {
            upperLayerStub.setLayoutResource( R.layout.music_controls);
            // NO_ID keeps the inflated root's own id from its layout, which onToolbarSwatchReady
            // later finds as R.id.music_controls.
            upperLayerStub.setInflatedId(View.NO_ID);
            if (upperLayerStub.inflate() == null) {
                upperLayerStub.setVisibility(View.GONE);
            }
        }
        // The button fields may already be set, so they are only looked up when still null; each
        // listener is attached only when its view exists in the layout.
        if (playButton == null) {
            playButton = (ImageButton) findViewById( R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById( R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById( R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById( R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById( R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The layout manager is kept in a field because savePlaybackState reads the first visible
        // row from it and refreshPlaylistList scrolls it back.
        recyclerView = (RecyclerView) findViewById( R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once per instance, since -1 marks it as unset.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        // Restores the info dialog text, the pending fetch item, the status title and the menu
        // flags; gettingTrackInfo is true when a metadata fetch was in flight at save time.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null restored item means a metadata fetch was in progress; together with
            // wasShowingTrackInfo it selects the zero max age for the playlist load below.
            gettingTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also stores it back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            wasShowingTrackInfo = showingTrackInfo;
        } else {
            wasShowingTrackInfo = false;
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not replay
        // the requested autoplay.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every creation, so a pending request does not carry over into a new instance.
        autoPlayPending = false;
        // When the manager is idle, the activity decides the source itself; otherwise a load or
        // expansion is already running and its broadcast will deliver the playlist.
        if (!Audio149491_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio149491_track_types, R.array.Audio149491_track_files);
            // Expandable playlists always keep the refresh item and are loaded asynchronously; the
            // list stays empty until PLAYLIST_LOADED arrives.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: reopening after a rotation with the info dialog showing gives a max age
                // of 0; a normal launch gives 86400000.
                loadPlaylist((wasShowingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the saved shuffle and repeat modes, then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio149491/playlist_560757_57219_149491";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio149491_track_files, R.array.Audio149491_track_titles, R.array.Audio149491_track_descriptions, R.array.Audio149491_track_types);
                resourceBuilder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                // The class name serves as the playlist id here and in expandPlaylist, so
                // playlists from either path carry the same id.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistList();
            }
        } else {
            // Only a fresh start recomputes the expandable flags; on recreation the restored
            // values stand. If the manager is expanding, the spinner is requested so it shows
            // while the result is awaited.
            if (savedInstanceState == null) {
                boolean needsExpanding = Playlist.isExpandable(this, R.array.Audio149491_track_types, R.array.Audio149491_track_files);
                playlistExpandable = needsExpanding;
                refreshNeeded = needsExpanding;
            }
            if (Audio149491_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById( R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Saves everything onCreate reads back. The fetch item is saved only while a fetch is running,
     * because its presence is what marks a fetch as pending on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Absent key means no fetch was pending, which onCreate reads as a null parcelable.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // saved value is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service unless a bind is already active or pending, binds the cache service
     * on every start, and registers the four local receivers once each. It then refreshes the
     * controls from whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is re-read on each start, so changes made elsewhere apply
        // when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // The START action and player type 0 are sent through the bind intent; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startService = new Intent("com.E.L.I.lab.dev3939.andapps055.audio.action.START", null, this, AudioService.class);
            startService.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE", 0);
            bindService(startService, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound unconditionally because onStop always unbinds it; the two calls must stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only if its field is null; onStop unregisters them and
        // clears the fields, so every start registers a fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps055.broadcast.STATE_CHANGED");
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
            IntentFilter ringtoneFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps055.Audio149491.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149491.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149491.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps055.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        // Shows stopped controls until onServiceConnected calls updateControls again with a live
        // service.
        updateControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position and playback state are saved on every pause, so they survive even if the
     * process is later killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the list scroll position and the playlist's playback state and current track in this
     * activity's private preferences; refreshPlaylistList reads listIndex back to scroll the list.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // getPreferences is the activity-private file, separate from the getPrefs file that
            // holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Releases everything onStart acquired. It saves an expandable playlist unless the manager is
     * already saving or expanding, cancels the cache sync, unbinds both services, unregisters all
     * receivers, and drops cached views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy keeps a running expansion from being
        // overwritten by the older local playlist.
        if (playlistExpandable && !Audio149491_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled with interrupt, since the task keeps reading the services that are unbound
        // just below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Either flag means bindService was called, so the connection is unbound even if it never
        // connected.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Always unbound, matching the unconditional bind in onStart.
        unbindService(cacheServiceConnection);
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
        // Cleared so the next setTrackTitle and updateControls look the views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAnimation();
    }

    /**
     * Cancels any running metadata fetch and stops the blink timer so neither touches this
     * activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * For expandable playlists, the manager's saved status decides what happens on return:
     * EXPANDED triggers a new expansion, SAVED reloads the saved file with the one-day max age,
     * and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio149491_PlaylistManager.readStatus(this);
            // AdHelper.reset runs before this choice on every restart of an expandable playlist.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as phone-capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById( R.id.contentAdLayout));
    }

    /**
     * Records the text in statusText even when the view is missing, so it still reaches
     * onSaveInstanceState and the "no track" comparisons in updateControls and the receivers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById( R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById( R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById( R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * True when the service is bound and its playlist is the same as the local one according to
     * isSamePlaylist; it does not check whether anything is actually playing.
     */
    private boolean isPlaylistPlaying() {
        if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing by back or an outside touch goes to the cancel handler instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton( android.R.string.ok, listener).setNegativeButton( android.R.string.cancel, listener).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Blinking may have left the label INVISIBLE, so it is forced visible after the timer stops.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only while the service is playing this
     * screen's playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById( R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById( R.id.pause);
        }
        if (pauseButton == null) {
            return;
        }
        if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Re-reads the seek bar and fills the controls from the service. With no service, or a service
     * on another playlist, everything resets to 0:00 and "no track". Otherwise the bar range,
     * position, time labels and title follow the service, a once-per-second progress poll starts
     * while playing, and a fresh seek listener is installed.
     */
    private void updateControls() {
        // Looked up on every call because onStop clears the field; without a seek bar none of the
        // controls are refreshed.
        seekBar = (SeekBar) findViewById( R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // The early return also refreshes the list so row state drops its playing marks.
        if (audioService == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString( R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
                return;
            }
            return;
        }
        seekBar.setEnabled(true);
        // Without a loaded track the bar stays enabled at 0 and the time labels keep their current
        // text.
        if (!audioService.hasTrack()) {
            seekBar.setProgress(0);
        } else {
            seekBar.setMax(audioService.getDuration());
            // The service's now-playing text replaces the title only when no title is set or it
            // reads "no track", so an error or status message already shown is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString( R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            String formatted = "0:00";
            // -1 means the position is unknown, so the bar and label show 0 and 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                formatted = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(formatted);
            int duration = audioService.getDuration();
            setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            // Starts the self-repeating progressRunnable; it keeps posting itself every 1000 ms
            // while the service reports playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
        // Replaced on each call; the same listener behavior is installed every time.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStartTrackingTouch(SeekBar seekBarView) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBarView) {
            }

            @Override
            public final void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser) {
                // Only user drags seek, so setProgress calls from the poll or broadcasts do not
                // loop back into the service. The seek goes to the service only when it plays this
                // playlist, while the time label follows the thumb in either case.
                if (fromUser && audioService != null) {
                    if (isPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Updates the bar and current time from the service once per second. The chain ends when
     * playback stops, or when the service or seek bar is null, as after onStop clears the seek
     * bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // The next tick is queued only while playing, so a paused track freezes the bar at
                // its last position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * On connect, refreshes the controls, starts the blink if this playlist is paused, and
     * reconciles playlists. An empty service receives the local playlist. A service holding the
     * same playlist is adopted instead, so its current index and state win. A service on another
     * playlist is left alone. Pending autoplay requests are then served and the mode indicators
     * redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();
            // A paused track on this screen's playlist makes the time label blink right away, as
            // the Paused broadcast would.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                blinkTimer.start();
            }
            // The reconciliation needs both a local playlist and a live service; the indicator
            // updates below run regardless.
            if (!(playlist == null || audioService == null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets the local playlist; autostart is
                // turned off so the handover alone does not begin playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the intent wins over autoPlayPending, and both are
                // cleared after one attempt so a reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators use the saved modes rather than the service's, matching what the
            // menus and click handlers read.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Routes the control-bar buttons. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF;
     * shuffle toggles between SEQUENTIAL and SHUFFLE, each with a toast. Next and previous go to
     * the service when it plays this playlist, and otherwise only move the local index. Play,
     * pause and stop send the service's action intents.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.indicator_repeat:
                    // Example: a saved repeat mode of ONE_TRACK makes this click set ALL_TRACKS
                    // and show the repeating-all toast.
                    switch (getSavedRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                case R.id.indicator_shuffle:
                    // Reads the saved mode, not the playlist's field, so the toggle agrees with
                    // the menu check marks.
                    if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.next:
                    // When this playlist is in the service, the skip goes through the service's
                    // next action so playback follows it.
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                // Pause and stop go to the service without checking its playlist, so they act on
                // whatever it is currently playing.
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                // The track index comes from the local playlist's current index, which next,
                // previous and row taps move.
                case R.id.play:
                    if ((audioService != null) && (playlist != null)) {
                        // Play hands this playlist to the service and starts at its current index;
                        // without a playlist it does nothing.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio149491");
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                // This id is also handled in onOptionsItemSelected, which sends the same stop
                // action.
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Creates the two managed dialogs: 2 shows track info, 3 is an indeterminate progress dialog
     * shown while the info loads. Both are filled or started in onPrepareDialog, which runs before
     * every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate( R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle( R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel stops onSaveInstanceState from
                        // recording a closed dialog as still showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Cancelling the progress dialog by back aborts the running metadata task.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString( R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a task is still running; once showTrackInfo has cleared
                        // trackInfoTask there is nothing to cancel.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, copies the stored strings into the view and hides each section's heading,
     * divider and text when its string is null or empty. For dialog 3, it starts the fetch that
     * fits the pending item: a network metadata fetch for live streams, an asset read for bundled
     * files, and a file read otherwise. Each finishes through a listener that calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        ScrollView scrollView;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The views are filled only while showingTrackInfo is set, which showTrackInfo and
            // onCreate's restore ensure before the dialog appears.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById( R.id.title_text);
                if (title != null) {
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank line.
                    title.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString( R.string.track_has_no_title) : trackInfoTitle);
                }
                View artistHeader = trackInfoView.findViewById( R.id.artist_heading);
                View artistLine = trackInfoView.findViewById( R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById( R.id.artist_text);
                // The same hide-or-show pattern repeats for artist, album, year, stream status and
                // description; showTrackInfo always blanks artist, album and year, so those three
                // sections stay hidden.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeader = trackInfoView.findViewById( R.id.album_heading);
                View albumLine = trackInfoView.findViewById( R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById( R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeader = trackInfoView.findViewById( R.id.year_heading);
                View yearLine = trackInfoView.findViewById( R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById( R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeader = trackInfoView.findViewById( R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById( R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                View descHeader = trackInfoView.findViewById( R.id.description_heading);
                View descLine = trackInfoView.findViewById( R.id.description_line);
                TextView desc = (TextView) trackInfoView.findViewById( R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descHeader != null) {
                        descHeader.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (desc != null) {
                        desc.setVisibility(View.GONE);
                    }
                } else {
                    if (descHeader != null) {
                        descHeader.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (desc != null) {
                        desc.setText(trackInfoDescription);
                        desc.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when a description is shown,
                        // since that branch is where the scroll view is looked up.
                        scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView target = scrollView;
                            // Posted so the scroll runs after the dialog's content is laid out and
                            // has its full height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    target.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // The item is set by the context menu handler before showDialog(3), or restored from
            // saved state on recreation.
            final AudioItem item = pendingTrackInfoItem;
            if (item == null) {
                if (handler != null) {
                    // No item to describe: a toast runnable is posted and the error is logged, but
                    // the progress dialog is left to the user to dismiss.
                    handler.post(new Audio149491ToastRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            } else if (item.source.isLive()) {
                // The fetch keeps pendingTrackInfoItem set so a save during the fetch records it,
                // and the task is stored so cancelling the dialog can stop it.
                if (isNewBadHtml(item.uri)) {
                    pendingTrackInfoItem = item;
                    MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio149491ResultListener(this, item));
                    trackInfoTask = metadataFetchTask;
                    metadataFetchTask.execute(new String[]{item.uri});
                    return;
                }
                // A repeated URI skips the fetch and shows the dialog at once with an empty
                // result, which gives the title-only layout.
                showTrackInfo(item, LoadResult.empty());
            } else {
                // Both file paths share one metadata listener, which passes the result on to
                // showTrackInfo.
                pendingTrackInfoItem = item;
                MetadataListener loadListener = new Audio149491MetadataListener(this, item);
                // Assets are opened through the AssetManager as file descriptors rather than by
                // path.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(loadListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String assetPath = item.uri;
                        // Example: folder "F" and uri "a.mp3" give the asset path "F/a.mp3"; an
                        // empty or null folder leaves the uri unchanged.
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio149491ErrorRunnable(this, item));
                        }
                    }
                } else {
                    // Non-asset, non-live items are read by FileInfoTask directly from their uri.
                    FileInfoTask fileInfoTask = new FileInfoTask(loadListener);
                    trackInfoTask = fileInfoTask;
                    fileInfoTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    /**
     * Marks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem( R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // SEQUENTIAL checks the "off" entry and any other mode checks "on".
                MenuItem submenuItem = submenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem( R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                // OFF is the default, so an unlisted repeat mode checks the "off" entry.
                int repeatItemId = R.id.repeat_mode_off;
                switch (getSavedRepeatMode()) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = submenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu and prunes it: share is pinned as an always-visible action or removed, and
     * refresh is kept only for expandable playlists. A spinner requested before the menu existed
     * is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu);
        // shareActionShown decides whether the share action appears in the toolbar or is removed
        // entirely.
        if (shareActionShown) {
            MenuItem shareItem = menu.findItem( R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon( R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem( R.id.share);
        }
        // Keeping the item in refreshMenuItem is what lets showRefreshAnimation and
        // hideRefreshAnimation reach it; removing it sets the field to null.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem( R.id.refresh);
            // progressRunning was set when an expansion began before the menu existed;
            // showRefreshAnimation clears it once the item expands.
            if (progressRunning) {
                showRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the menu actions; result stays true when the action is consumed here, and false
     * passes the item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat entries need a playlist; without one they report unhandled.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                result = false;
                break;
            // Shuffle entries always apply the mode but still return false, so the superclass also
            // receives the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio149491");
                Analytics.logEvent("Audio", "Refresh", (String) null);
                break;
            case R.id.share:
                // The share text comes from the service's now-playing text, then the local current
                // item, then the app name, in that order of preference.
                String trackInfo = "";
                // The now-playing text is used unless it is empty or the "no track" placeholder; a
                // remote current item adds its URI after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString( R.string.no_track))) {
                        trackInfo = getString( R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo = trackInfo + " ";
                        }
                        trackInfo = trackInfo + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = buildTrackDescription(playlist.getCurrentItem());
                }
                // An empty text falls back to "listening to" with the app's name.
                if (trackInfo.length() == 0) {
                    trackInfo = getString( R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                }
                break;
            // Scrolls the list to the current track, or shows a toast when there is no playlist or
            // no current index.
            case R.id.goto_current_track:
                if ((playlist != null) && (playlist.getCurrentIndex() >= 0)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                result = false;
                break;
        }
        // The superclass sees the item only when nothing here consumed it.
        if (result || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio149491_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Uses the static checker with the "material" key; the answer comes from the parent activity
     * class names.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes);
    }

    /**
     * Row taps with a negative position are ignored; any other position starts that track and logs
     * a Play event.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio149491");
        }
    }

    /**
     * Builds the per-row context menu. Each entry carries the row position as its item id and its
     * action as the group id: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
     * onContextItemSelected reads these back. Only a valid row index gets a menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone-capable device, matching the check in
            // setAsSound.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context menu actions by group id. Sound types first need write-settings access,
     * then storage permission, before setAsSound runs. The other groups show info, share,
     * download, play, pause, stop, reset or delete the selected track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean changed;
        // The context menu stores the list position as the item id and the action as the group id
        // (see onCreateTrackContextMenu). An id of -1 means the item did not come from that menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // The group ids match those given in onCreateTrackContextMenu and the cache and playback
        // groups handled below.
        int groupId = item.getGroupId();
        // Info: the item is stored for onPrepareDialog, which starts the matching metadata task
        // when showDialog(3) appears.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    trackItem.source.isLive();
                    pendingTrackInfoItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // share stays null unless an item was found, so the missing-item and missing-playlist
        // paths only toast.
        Intent share = null;
        switch (groupId) {
            // Sound groups check the enable flag again. Without write-settings access they go
            // through requestWriteSettingsAndSet, and onActivityResult then continues to
            // requestStoragePermissionAndSet with the same type and position.
            case 1:
                if (ringtoneEnabled) {
                    // Before API 23 canWriteSettings is always true, so only the storage
                    // permission step remains.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                        return true;
                    }
                    requestWriteSettingsAndSet(1, position);
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                        return true;
                    }
                    requestWriteSettingsAndSet(2, position);
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                        return true;
                    }
                    requestWriteSettingsAndSet(3, position);
                    return true;
                }
                break;
            // Share describes the tapped row, not the playing track, using buildTrackDescription.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String postText = buildTrackDescription(audioItem);
                            if (postText.length() == 0) {
                                postText = getString( R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, postText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                        return true;
                    }
                }
                break;
            // Download-then-play: the cache service is given a PendingIntent that starts
            // AudioService on this track once the file is ready. Live or non-cacheable items are
            // refused.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Two codes are drawn from IdGenerator.next(): this one for the play
                        // PendingIntent, a second for the playlist load PendingIntent carried
                        // inside it.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent names the track index, player type 0, playlist id, the
                        // manager's action prefix and the title, so AudioService can rebuild the
                        // playlist without this activity.
                        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps055.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The prefix lets AudioService address this screen's playlist manager
                        // actions.
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYLIST_MANAGER_PREFIX", Audio149491_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TITLE", title);
                        }
                        // The load intent tells the playlist manager which saved file to read.
                        Intent loadIntent = Audio149491_PlaylistManager.createLoadIntent(this, "Audio149491_playlist.json");
                        // The system matches PendingIntents by action, data, component and request
                        // code, not extras; with flags 0 an existing match is returned unchanged,
                        // so each track needs its own request code to keep its own extras.
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent means the play request could not be created, so no
                        // download is started.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Download the track, then play it once the download completes.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            // With the cache service not yet connected, the same request goes out
                            // as a DOWNLOAD intent with the autoplay extras.
                            Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(cacheIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio149491");
                        return true;
                    }
                }
                break;
            // Download only: the same as above without autoplay, through the bound service when
            // connected or a DOWNLOAD intent with AUTOPLAY false otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the group falls through and is
            // still reported as handled.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups play the row directly, the same as a row tap.
            case 14:
            case 15:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio149491");
                return true;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; autostart is turned off first so the service does not restart
            // it.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Resetting a row sets its cache count to 0. For the playing track it also seeks to 0,
            // and the list is redrawn when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemCount(playlist.getKey(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemCount(playlist.getKey(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps055.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            // Unknown groups go to the superclass; every group handled above returns true even
            // when its conditions failed.
            default:
                return super.onContextItemSelected(item);
        }
        // Groups that break out without acting still count as handled.
        return true;
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and otherwise
     * swapping its playlist. It then scrolls to the saved listIndex and, with a bound service,
     * serves a pending autoplay request.
     */
    private void refreshPlaylistList() {
        if (recyclerView != null) {
            // The activity is passed three times because it is the click, item-click and
            // context-menu listener for the adapter.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio149491));
            } else {
                AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            // Uses the activity-private preferences written by savePlaybackState; a missing value
            // scrolls to row 0.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Autoplay needs both a playlist and a bound service; without them the request waits
            // for onServiceConnected.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The requested track starts only when the service is stopped, or paused on
                    // some other playlist. autoPlayTrack is consumed either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // No pending request; autoPlayPending is already false here.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Makes index current in the local playlist and, when the adapter has that item and the
     * service exists, hands the playlist over and sends a play action for the index. If the
     * service is not bound yet it is bound with the same intent; otherwise the controls refresh at
     * once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The local index moves even when nothing can play, so the list highlights the chosen
            // row.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter; a missing adapter or item means nothing is
        // sent.
        AudioItem audioItem = listAdapter != null ? listAdapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TRACK_INDEX", index);
            startService(service);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;
            // With no binding, the play intent doubles as the bind intent, and onServiceConnected
            // calls updateControls later.
            if (!serviceBound) {
                bindRequested = true;
                bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    // Hands the loaded playlist to the service, keeping the currently playing track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; a service without a playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service's playlist equals the current local one, the index search is
                // skipped; otherwise a playlist with a different identity is left untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item being
                    // played; otherwise the item is searched for in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: service index 3 holding the playing item keeps index 3 in the new
                    // playlist; if index 3 holds something else, the item is found by equality,
                    // then by URI.
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // indexOf is tried first; indexOfUri covers items that differ in
                            // fields but share a URI.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so the controls stay in
                // step.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Retries are reset so the new playlist starts from a clean count.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Registered in onStart for the cache STATUS_CHANGE broadcast and removed in onStop.
     */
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
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the local playlist with the
     * manager's current one, apply the saved modes, sync the service, redraw the list and
     * indicators, and reassign the service if it owned the old playlist. LOADED also saves and
     * refreshes the controls. NOT_LOADED starts an expansion, and expansion errors stop the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String statusName;
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps055.Audio149491.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because ownership is judged against
                // the old local playlist. Example: no service gives false, and a service with no
                // playlist gives true.
                boolean isOwner = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager keeps the result in a static slot; a null result leaves the screen
                // as it was.
                Playlist loadedPlaylist = Audio149491_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Saving sets the manager's current playlist to this one and writes it to the
                    // playlist file.
                    savePlaylist();
                    // An owner service is given the new object again, even after
                    // syncServicePlaylist.
                    if (isOwner) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                return;
            } else if ("com.E.L.I.lab.dev3939.andapps055.Audio149491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            } else if ("com.E.L.I.lab.dev3939.andapps055.Audio149491.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isOwner = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio149491_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (isOwner) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                hideRefreshAnimation();
                return;
            } else if ("com.E.L.I.lab.dev3939.andapps055.Audio149491.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else {
                // The status extra is required; an error broadcast without it is ignored.
                if ("com.E.L.I.lab.dev3939.andapps055.Audio149491.PlaylistManager.broadcast.ERROR".equals(action) && (statusName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.STATUS")) != null) {
                    // Enum valueOf throws for a name that is not a PlaylistStatus constant; only
                    // expansion errors need action, which is stopping the spinner.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service plays this
     * screen's playlist; every other broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The same playlist check as isPlaylistPlaying, so another screen's playback does not
            // alter these controls.
            if (isPlaylistPlaying()) {
                if ("com.E.L.I.lab.dev3939.andapps055.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.STATE");
                    intent.getIntExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE", 0);
                    // The state extra is a PlaybackState name; a name outside that enum makes
                    // valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Paused shows the play button and starts the blinking time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                                break;
                            }
                            break;
                        // Playing does a full refresh, which also restarts the once-per-second
                        // progress poll.
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Preparing takes the new title, shows the pause button and resets the
                        // time, since no position is known yet.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the bar and time and clears the title unless it already
                        // reads "no track".
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById( R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked rather than set to "no track", so later
                            // comparisons see it as cleared.
                            if (statusText != null && !statusText.equals(getString( R.string.no_track))) {
                                setTrackTitle("");
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else if ("com.E.L.I.lab.dev3939.andapps055.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int newPos = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps055.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPos);
                        setCurrentTime(TimeFormatter.format(newPos));
                        return;
                    }
                    return;
                } else if ("com.E.L.I.lab.dev3939.andapps055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = getString( R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString( R.string.no_track))) {
                        title = "";
                    }
                    setTrackTitle(title);
                    return;
                } else if (!"com.E.L.I.lab.dev3939.andapps055.broadcast.TRACK_CHANGED".equals(action) && "com.E.L.I.lab.dev3939.andapps055.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the getPrefs file, defaulting to OFF. The playlist, then the service,
     * then OFF are used only when no mode was read.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored string is not a RepeatMode name.
            savedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (savedMode != null) {
            return savedMode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the repeat mode to the service and the local playlist, redraws the indicator and
     * saves the mode. A toast appears only for a non-empty message, which the menu paths leave
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedbackMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The indicator is redrawn even when neither the service nor a playlist exists, since the
        // saved mode still changes.
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Null or empty messages, as the options menu passes, show no toast.
        if (feedbackMessage != null && feedbackMessage.length() > 0) {
            showToast(feedbackMessage);
        }
    }

    /**
     * Picks the repeat icon and tint for a mode: OFF and unknown modes get the plain icon in the
     * inactive color, ONE_TRACK the repeat-one icon, ALL_TRACKS the plain icon, both in the active
     * color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                // ONE_TRACK is the only mode with a separate icon; the other two differ only in
                // tint.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE from the getPrefs file with SEQUENTIAL as default; the fallbacks apply
     * only when no mode was read.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            savedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (savedMode != null) {
            return savedMode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist. The service's playlist is reshuffled
     * separately only when isEqualTo reports it differs from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedbackMessage) {
        Playlist servicePlaylist;
        // The local playlist takes the new mode first, and SHUFFLE reorders it at once.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist receives the same mode so the next track follows it.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isEqualTo(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedbackMessage != null && feedbackMessage.length() > 0) {
            showToast(feedbackMessage);
        }
    }

    /**
     * Tints the shuffle button by mode. SHUFFLE changes only the tint and keeps whatever drawable
     * is already set, while the other modes also reset the icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable( R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                // Only the tint changes here, so the drawable set by an earlier SEQUENTIAL call or
                // the layout stays in place.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable( R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private file that savePlaybackState writes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps055.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * From API 23 writing system settings needs the user's grant, which Settings.System.canWrite
     * reports; earlier versions allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of setting a sound when write-settings access is missing. It records the type and
     * position and shows an explanation. OK opens the system screen, whose return to
     * onActivityResult with request code 50 resumes the flow, while cancel clears the pending
     * values.
     */
    private void requestWriteSettingsAndSet(int type, int pos) {
        pendingRequestCode = type;
        pendingPosition = pos;
        showPermissionDialog(getString( R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio149491.this.pendingRequestCode = -1;
                        Audio149491.this.pendingPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI opens the settings page for this app directly.
                        Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        permissionIntent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps055"));
                        // 50 is the request code onActivityResult checks before resuming the
                        // storage permission step.
                        Audio149491.this.startActivityForResult(permissionIntent, 50);
                        return;
                    default:
                        Audio149491.this.pendingRequestCode = -1;
                        Audio149491.this.pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio149491.this.pendingRequestCode = -1;
                Audio149491.this.pendingPosition = -1;
            }
        });
    }

    /**
     * Reconciles the cache service's record of each playlist item with files on disk and with what
     * the player is doing. It runs off the main thread, reading the activity's fields, and stops
     * between items once cancelled. It returns true when any entry changed, which onPostExecute
     * turns into a list redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by onServiceConnected before execute; every field access in doInBackground goes
         * through it.
         */
        Audio149491 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Becomes true on any cache update, so the list is redrawn only when something
            // changed.
            boolean returnValue = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // The two network settings drive the cached-flag check and the queued-download
                // check below.
                boolean isNetworkRequired = NetworkSettings.isWifiOnly();
                boolean isCacheAll = NetworkSettings.isDownloadAllowed();
                // With the audio service bound, the pass also updates play-related states; without
                // it, only the cached flags are checked.
                if (activity.audioService != null) {
                    boolean isRequestedPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in so no row counts
                    // as the current track.
                    AudioItem currentItem = isRequestedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    // isCancelled is checked per item so onStop's cancel ends the loop at the next
                    // item.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // Example: a cached entry with isNetworkRequired false has its
                                // flag cleared; with it true, the flag survives only if the cached
                                // file exists.
                                if (cacheItem.cached) {
                                    if (!(isNetworkRequired && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(key, false);
                                        returnValue = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isNetworkRequired && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    returnValue = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With downloads allowed, queued cacheable non-live items are
                                // handed to the cache service; entries marked playing or streaming
                                // that are no longer the current track become STOPPED.
                                if (isCacheAll && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isRequestedPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    returnValue = true;
                                }
                            }
                            // The current track's entry is set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (isRequestedPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    returnValue = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    returnValue = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the cached-flag and DOWNLOADED checks run,
                    // with the same rules as above.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    if (!(isNetworkRequired && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(key, false);
                                        returnValue = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isNetworkRequired && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    returnValue = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(returnValue);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only for an uncancelled run that changed something and while the
            // list exists.
            if (!isCancelled() && ((Boolean) result).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the storage permission answer; request codes 1, 2 and 3 are the sound types from
     * requestStoragePermissionAndSet, and a grant calls setAsSound with pendingPosition. Other
     * codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
        } else if (requestCode != 3) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        // The pending pair is cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Resumes the sound-setting flow after the write-settings screen (request code 50). If access
     * was granted and a request is pending, the storage permission step follows; otherwise the
     * pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must be set; a cleared pair means the request was abandoned in
                // between.
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        // The superclass always receives the result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reuses one Toast, so quickly repeated mode changes replace the shown text instead of queuing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created lazily with empty text; setText fills it before each show.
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
     * Receives toolbar colors once they are known, tints the control bar background with the
     * primary color, and recolors the glyphs with the text color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
        // -1 means no primary color was found, so the bar keeps its current background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryTextColor);
    }

    /**
     * Sets activeColor and inactiveColor and tints the controls. An argument of -1 takes the
     * primary color of the toolbar theme, keeping the previous activeColor if the theme cannot be
     * resolved. Any other value is used directly.
     */
    private void applyThemeColors(int glyphColor) {
        // onCreate passes -1 before any swatch is known; onToolbarSwatchReady passes the swatch's
        // text color.
        if (glyphColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                glyphColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = glyphColor;
            }
        } else {
            activeColor = glyphColor;
        }
        // The inactive color starts equal to the active one and becomes the theme's secondary
        // color when the toolbar theme resolves.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // The secondary color is derived from activeColor, so it changes whenever activeColor
            // does.
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        ImageView playIcon = (ImageView) findViewById( R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById( R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById( R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById( R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById( R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById( R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator apply the mode tints when next called, as on service connection or
        // a playlist load.
        ImageView shuffleIndicator = (ImageView) findViewById( R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById( R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in progressRunning so onCreateOptionsMenu can start it.
     */
    private void showRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
            return;
        }
        progressRunning = true;
    }

    /**
     * Collapses the refresh item if present and always clears the pending request.
     */
    private void hideRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to the playlist file. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent manager = new Intent("com.E.L.I.lab.dev3939.andapps055.Audio149491.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio149491_PlaylistManager.class);
        // The builder sets no resources of its own; it supplies the folder, modes and id that the
        // expansion keeps.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio149491/playlist_560757_57219_149491";
        playlistBuilder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.id = getClass().getName();
        // The manager's current playlist is replaced before the intent is sent, so the expansion
        // works from this fresh playlist.
        Audio149491_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        manager.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILES_RES_ID", R.array.Audio149491_track_files);
        manager.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio149491_track_titles);
        manager.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio149491_track_descriptions);
        manager.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio149491_track_types);
        manager.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", "Audio149491_playlist.json");
        // Saving after expanding is why the EXPANDED handler does not call savePlaylist.
        manager.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(manager);
        // Requested after the intent is sent; if the menu is not created yet, the spinner waits in
        // progressRunning.
        showRefreshAnimation();
    }

    /**
     * Writes the local playlist to the playlist file through the manager service, whose
     * PLAYLIST_SAVED broadcast the receiver ignores.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.E.L.I.lab.dev3939.andapps055.Audio149491.PlaylistManager.action.SAVE", null, this, Audio149491_PlaylistManager.class);
        saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", "Audio149491_playlist.json");
        // The manager saves its current playlist, so this one is placed there before the SAVE
        // intent goes out.
        Audio149491_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
}
