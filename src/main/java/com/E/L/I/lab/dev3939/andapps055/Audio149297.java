/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService and row cache states through a bound
 * AudioCacheService. The playlist is either built here from resource arrays or, when those
 * resources make it expandable, loaded or expanded by the Audio149297_PlaylistManager service,
 * which passes the result back through setLastPlaylist and getLastPlaylist and announces it with
 * local broadcasts that PlaylistManagerReceiver applies. onStart binds the services and registers
 * the receivers, and onStop unbinds and unregisters them again. Shuffle and repeat modes live in
 * shared preferences and are copied onto both the activity's playlist and the service's copy
 * whenever they change. A long press on a row opens a context menu that leads to sharing, a track
 * info dialog fed by background fetch tasks, cache actions, or setting a track as a system sound
 * after permission steps.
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
import android.graphics.Color;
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
 * Serves as the click listener for the control buttons wired in onCreate and, through the adapter
 * interfaces it implements, as the list's listener for row taps (onTrackSelected) and context
 * menus (onCreateTrackContextMenu).
 */
public class Audio149297 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Name of the shared preferences file used through getPrefs, which holds the shuffle and
     * repeat modes; the list position and playback state go instead to getPreferences, the
     * activity's own preferences file.
     */
    private static final String PREFS_KEY = "com.E.L.I.lab.dev3939.andapps055.AudioActivity";
    private static final String LISTINDEX_KEY = "listIndex";
    /**
     * Both modes are stored as enum names via name() and read back with valueOf, so renaming a
     * constant of ShuffleMode or RepeatMode makes a stored value throw on the next read.
     */
    private static final String PLAYLISTMODE_KEY = "PLAYLIST_MODE";
    private static final String REPEATMODE_KEY = "REPEAT_MODE";
    /**
     * Written by savePlaybackState into the activity's own preferences, beside the list index that
     * refreshPlaylistView reads to restore the scroll position.
     */
    private static final String PLAYERSTATE_KEY = "playerState";
    private static final String CURRENTTRACK_KEY = "currentTrack";

    /**
     * Keys of the instance-state bundle: onSaveInstanceState writes them and onCreate reads them
     * back, so an open track info dialog, a pending info fetch, the status line and the
     * refresh-menu flags survive recreation of the activity.
     */
    private static final String GETTINGTRACKINFO_KEY = "GettingTrackInfo";
    private static final String LASTBADHTML_KEY = "LastBad7Html";
    private static final String SHOWINGTRACKINFO_KEY = "ShowingTrackInfo";
    private static final String TRACKINFOTITLE_KEY = "TrackInfoTitle";
    private static final String TRACKINFOALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACKINFOARTIST_KEY = "TrackInfoArtist";
    private static final String TRACKINFOYEAR_KEY = "TrackInfoYear";
    private static final String TRACKINFOSHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACKINFODESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACKINFOSCROLLY_KEY = "TrackInfoScrollY";
    private static final String STATUSTEXT_KEY = "StatusText";
    private static final String STARTPROGRESSWHENACTIONREADY_KEY = "StartProgressWhenActionReady";
    private static final String NEEDREFRESHACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLISTISEXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Launch intent extras, read in onCreate only when there is no saved state; a non-negative
     * AUTOPLAYTRACK_KEY value becomes autoPlayIndex, the track played once playlist and service
     * are both ready.
     */
    private static final String AUTOPLAYTRACK_KEY = "AutoPlayTrack";
    private static final String FROMNOTIFICATION_KEY = "fromNotification";

    private static boolean ready = true;

    /**
     * Resource id of the app name, looked up once in onCreate while still -1; the name fills the
     * share text when no track text can be built.
     */
    int appNameResId = -1;

    /**
     * One checker shared by all instances; isParentReachable passes it this activity and the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The refresh menu item found in onCreateOptionsMenu; it stays null before the menu exists and
     * when the refresh item was removed, and the spinner methods leave the menu alone then.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was null, so onCreateOptionsMenu can show
     * it once the menu exists; the instance-state bundle also carries it.
     */
    private boolean startProgress;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it from playlistExpandable, and
     * the bundle carries it across recreation.
     */
    private boolean needRefresh;
    /**
     * True when Playlist.isExpandable accepts the track resource arrays; such a playlist is loaded
     * or expanded through the manager service, saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the service are
     * present, and the flag is cleared after that attempt; onCreate starts it at false.
     */
    private boolean autoStartPending;

    /**
     * Found lazily by onCreate and updatePlayPauseButtons, which keeps one of the two visible and
     * the other gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * All four receivers are registered with this local manager, so they hear only broadcasts sent
     * through LocalBroadcastManager inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A set-as-sound request waiting on a permission: the context menu group (1 ringtone, 2
     * notification, 3 alarm), which doubles as the permission request code, and the row index. The
     * grant, refusal and cancel paths put both back to -1, and -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist this screen shows; onCreate or PlaylistManagerReceiver replace it, and
     * onServiceConnected may swap in the service's own instance when both describe the same
     * playlist.
     */
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so
     * updatePlaybackUi and the receivers can compare it with the no_track string and it survives
     * recreation.
     */
    private String statusText;
    /**
     * Background color of the controls bar from the last toolbar swatch other than -1.
     */
    private int toolbarColor;

    /**
     * Lazily looked-up views; onStop clears seekBar, and onStop and playTrackAt clear titleView,
     * so the next use looks them up again through findViewById.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView titleView;

    private Toast toast = null;

    /**
     * Color.WHITE is 0xFFFFFFFF, so subtracting 0x20000000 gives 0xDFFFFFFF, white with its alpha
     * lowered to 0xDF. highlightColor tints the transport controls and active indicators,
     * plainColor inactive indicators; applyToolbarColor recomputes both.
     */
    private int highlightColor = Color.WHITE - 0x20000000;
    private int plainColor = Color.WHITE - 0x20000000;

    /**
     * The live service instance taken from the binder; null until onServiceConnected and set back
     * to null in onDestroy, so methods test it before use.
     */
    private AudioService audioService;
    /**
     * serviceBound is set on connection; serviceBinding marks a bind in flight, so onStart does
     * not bind twice and onStop still unbinds a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Set when the cache service connects; cacheBound guards its unbind in onStop, and the context
     * menu falls back to start intents while cacheService is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Decide which entries onCreateTrackContextMenu adds and which groups onContextItemSelected
     * acts on; share is the one enabled by default.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean shareVisible = true;

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE broadcast and unregistered in
     * onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache state changed: the rows show it at once.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            // The adapter is null until refreshPlaylistView first runs, so a broadcast arriving
            // before any playlist exists changes nothing.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Started each time the cache service connects and cancelled in onStop; its onPostExecute
     * ignores the result after a cancel.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * The item whose track info is being fetched. It stays set while progress dialog 3 is up, and
     * showTrackInfo and the cancel paths clear it; onSaveInstanceState stores it, and onCreate
     * reads a non-null value as a fetch that was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Uri for which the info dialog skips the live metadata fetch, through isNewTrackInfoHtml;
     * volatile so a write from any thread is seen by reads on the UI thread. The bundle keeps it
     * across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be open; onPrepareDialog fills dialog 2 only while it
     * is set, and the dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, saved from the live view and reapplied
     * after the dialog's content is laid out.
     */
    int trackInfoScrollY;
    /**
     * Sections of the info dialog, filled by showTrackInfo and shown by onPrepareDialog; a null or
     * empty value hides that section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Handles the audio service binding, which onStart and playTrackAt request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service rather than the service itself;
            // serviceReference.get() may return null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlist is reconciled below, so they reflect
            // whatever the service already plays.
            Audio149297.this.updatePlaybackUi();
            // Resumes blinking the time label when the service is paused on this very playlist.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles playlists: a service with no tracks receives this one without autostart;
            // a service holding the same playlist is adopted, so activity, adapter and player
            // share one object and its current index; a service holding a different playlist is
            // left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on playlist and the service's playlist are the same object, so an
                    // index change made through either shows in the other.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A launch-requested track plays here when the playlist existed before the bind
                // finished; refreshPlaylistView covers the opposite order. Setting -1 keeps it
                // from playing twice.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }
            // Both indicators come from the stored preferences through getShuffleMode and
            // getRepeatMode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; audioService still holds the reference taken on
            // connection.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding made on every onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // After naming audio_cache.dat and asking to load this activity's own cache file, the
            // cache update task is started here because it reads cacheService, which exists only
            // once the connection is made.
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio149297_cache.dat");
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // pendingInfo is dropped along with the binding.
            cacheBound = false;
            pendingInfo = null;
        }
    };
    private PendingTrackInfo pendingInfo;

    // Toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label's visibility and then blinkState, so consecutive ticks
            // alternate hidden and shown; stopBlink restores the visible state.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }

    });
    private boolean blinkState = false;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it,
     * such as showTrackInfo's dialog work, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index requested by the launch intent, -1 for none; onServiceConnected and
     * refreshPlaylistView both try to play it and reset it to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Updates the seek bar and the elapsed label, and reposts itself one second later only while
     * the service reports playing, so the loop ends by itself after a pause or stop until
     * updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    String timeStr;
                    // A position of -1 means the service has none, and the label then reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeStr = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. For example, title "Song", album "A", artist "B" and no
     * year give "Song (A, B)". A remote item also gets " " and its uri. An item without a
     * title falls back to its uri, and a null item gives an empty text inside listening_to.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";
        if (item != null &&
                item.title != null &&
                item.title.length() > 0) {
            text = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Parentheses appear only when at least one of album, artist and year is non-empty,
            // each present part following the earlier ones after ", "; for example "Song" with
            // album "A" and year "Y" gives "Song (A, Y)".
            if (hasAlbum || hasArtist || hasYear) {
                text += " (";
                if (hasAlbum) {
                    text += album;
                    if (hasArtist) {
                        text += ", " + artist;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasArtist) {
                    text += artist;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            }
            // The uri is appended only for remote items that have a title; the untitled branch
            // below uses the uri alone, remote or not.
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        } else if (item != null &&
                item.uri != null &&
                item.uri.length() > 0) {
            text = item.uri;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager service to load the saved Audio149297_playlist.json, passing
     * maxAge in milliseconds. The outcome returns as PLAYLIST_LOADED, which installs the playlist,
     * or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.action.LOAD", null,
                this, Audio149297_PlaylistManager.class);
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME",
                "Audio149297_playlist.json");
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Called with a fetch result for item; the dialog work is posted to the handler, so it runs on
     * the UI thread whichever thread the caller is on.
     */
    void showTrackInfo(final AudioItem item, final LoadResult metadata) {
        // The fetch is over, so its state is cleared first and onSaveInstanceState no longer
        // records a pending fetch.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses progress dialog 3 and discards it, so the next fetch gets a fresh
                    // one from onCreateDialog.
                    removeDialog(3);
                    // A null result, or the very instance LoadResult.empty() returns, gives the
                    // bare item title and no listener section.
                    if (metadata != null && metadata != LoadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a stream song title, the dialog title becomes the item title, two
                        // line separators, then the song, e.g. "Radio" and "Song" give
                        // "Radio\n\nSong" where the separator is "\n".
                        trackTitle = metadata.getSongTitle().length() > 0 ? item.title + separator +
                                separator + metadata.getSongTitle() : item.title;
                        // Builds the listener section: online or offline by whether status is
                        // non-zero, then current and unique listeners, peak, maximum and bitrate,
                        // one per line.
                        trackShoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) +
                                separator + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) +
                                separator + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) +
                                separator + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are always emptied on this path, so those sections
                    // stay hidden in the dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    // Must be set before showDialog(2), because onPrepareDialog leaves dialog 2
                    // unfilled while it is false.
                    showingTrackInfo = true;
                    showDialog(2);
                    // The event label tells whether the item's uri differs from lastBadHtml.
                    Analytics.logEvent("Audio", "Show Track Info",
                            isNewTrackInfoHtml(item.uri) ?
                                    "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any value reaching the default label, restores the plain shuffle icon with
     * plainColor; SHUFFLE keeps the current icon and tints it with highlightColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color;
        if (shuffle != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = plainColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, stores the mode name and toasts message when non-empty. Switching to SHUFFLE
     * reorders the local list through shuffle().
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                // The service's list is shuffled on its own only when there is no local playlist
                // or isEqualTo reports it differs from the local one; otherwise only its mode is
                // set.
                if (mode == Playlist.ShuffleMode.SHUFFLE &&
                        (playlist == null || !servicePlaylist.isEqualTo(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode, which reads this preference,
                // sees the new mode at once, for example in onPrepareOptionsMenu.
                editor.putString(PLAYLISTMODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF, and any value reaching the default label, shows the plain repeat icon in plainColor;
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both finally tinted with
     * highlightColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                default:
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = plainColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service, then to the local playlist, redraws the indicator, stores
     * the mode name and toasts message when non-empty; unlike shuffle, the service's playlist
     * object is not touched directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEATMODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by whichButton; dismissing
     * with back goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only while playing is true and the service holds this activity's playlist,
     * otherwise play, so controls here never look active for another playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && Audio149297.this.isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url yields false, so such an
     * item opens the dialog without a fetch.
     */
    private boolean isNewTrackInfoHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Reuses one Toast, created on first use, whose text is replaced for each message; null or
     * empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio149297.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Remembers the request, then explains the need for write-settings access. OK opens the system
     * screen managing this package's write-settings permission with request code 50, which
     * onActivityResult matches; any other button or a dismissal clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent grantIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                grantIntent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps055"));
                                startActivityForResult(grantIntent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
    }

    // Brings the playlist now loaded into the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; when the service has no playlist, the
        // new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Index matching is needed only when the service's playlist is not equal to the
                // current one; if it is also not the same playlist as newPlaylist, the service
                // holds something else and the return leaves it untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the item being
                    // played; otherwise the item is searched in newPlaylist, first as an item and
                    // then by uri, so a played track moved from position 4 to 2 is found at 2.
                    // Without a current item the index is -1.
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
                    // -1, or any index isValidIndex rejects, leaves newPlaylist's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player's state onto the new list, so rows and controls read the same
                // state as the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeStr);
        }
    }

    /**
     * Lowercases "Audio", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist with folder, stored modes and the class name as id but without
     * withResources, passes it to the manager through setLastPlaylist, and sends the EXPAND action
     * with the four resource array ids, the playlist file name and SAVE_AFTER_EXPANDING set;
     * PLAYLIST_EXPANDED later returns it through getLastPlaylist.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio149297_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio149297/" + "playlist_560757_57219_149297";
        builder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // Same id as the playlist built in onCreate, so both ways of making this playlist give it
        // one id.
        builder.id = this.getClass().getName();
        Playlist intentPlaylist = builder.build();
        Audio149297_PlaylistManager.setLastPlaylist(intentPlaylist);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio149297_track_files);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio149297_track_titles);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio149297_track_descriptions);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio149297_track_types);
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME",
                "Audio149297_playlist.json");
        expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows the refresh spinner, or remembers it in startProgress until the menu exists;
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it again.
        updateRefreshMenu();
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Runs setAsSound at once when external-storage write permission is held; otherwise asks for
     * it, first explaining in a dialog when the platform says a rationale should be shown. The
     * request code equals the menu group, so onRequestPermissionsResult maps 1, 2 and 3 back to
     * ringtone, notification and alarm.
     */
    private void requestSetAsSound(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(Audio149297.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode, set on entry, as the request
                                        // code.
                                        ActivityCompat.requestPermissions(Audio149297.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio149297.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes outside 1 to 3 set nothing here but still clear the pending request
            // below.
            switch (requestCode) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Only the path that ran setAsSound clears the request here; the other paths clear it
            // in the dialog callbacks or in onRequestPermissionsResult.
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Creates the adapter on first use and afterwards hands it the current playlist; then restores
     * the stored scroll row and serves a pending autoplay request.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio149297));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved row defaults to 0, the top of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LISTINDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Both playlist and service must exist; otherwise a pending request stays for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                // A requested track plays only if the service is stopped, or paused on another
                // playlist; e.g. isStopped false, isPaused true and the same playlist makes the
                // condition false, so nothing plays, yet the request is still cleared.
                boolean serviceIsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoStartPending) {
                boolean serviceIsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was pending, so the reset below is skipped.
                return;
            }
            autoStartPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, OFF by default. valueOf returns a constant or throws, so the
     * fallbacks below, the playlist's mode, then the service's, then OFF, apply only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEATMODE_KEY,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLISTMODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, 0 when there is none (an empty list or no row completely
     * visible), and, with a playlist, its playback state name and current index; onPause and the
     * refresh action call it.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX_KEY, firstVisibleIndex);

                    if (playlist != null) {
                        editor.putString(PLAYERSTATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENTTRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whether playing, paused or
     * stopped; service commands from previous, next and seeking, and most UI updates, are limited
     * to that case.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so it counts as allowed;
     * from M on Settings.System.canWrite reports the user's choice.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(Audio149297.this);
        }
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no voice radio, so it cannot take a ringtone; a
     * missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view shows the spinner; before the menu exists the
     * request is kept in startProgress instead.
     */
    private void updateRefreshMenu() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Zeroes the seek bar and the elapsed label, looking the seek bar up again when onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the spinner when the menu exists and drops any remembered request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Redraws the controls from the service: with this playlist loaded it enables seeking, shows
     * position, duration and title and keeps the progress loop running while playing; otherwise it
     * disables the seek bar and shows zero times and no_track.
     */
    private void updatePlaybackUi() {
        // Looked up afresh each time, since onStop clears the cached view.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                boolean hasAudio = audioService.hasTrack();
                String timeStr;
                if (hasAudio) {
                    // The duration is the seek bar's maximum, so progress values are positions in
                    // the unit the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none was shown yet or it reads
                    // no_track, so a message already on the title line stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeStr = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);

                    int total = audioService.getDuration();
                    timeStr = total != -1 ?
                            TimeFormatter.format(total) :
                            "0:00";
                    setTotalTimeText(timeStr);
                    // Starts the once-a-second progress loop while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks only when this activity's playlist is the one loaded, while
                // the elapsed label follows the thumb either way; programmatic setProgress calls
                // pass fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audio149297.this.isPlayingPlaylist()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service does not hold this playlist: everything is reset, blinking stops and
                // the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // recycler is assigned in onCreate, before onStart first calls this method.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passes the current playlist to the manager through setLastPlaylist and asks it to save to
     * the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.action.SAVE", null,
                this, Audio149297_PlaylistManager.class);
        saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME",
                "Audio149297_playlist.json");
        Audio149297_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Acts only when both the timer and the label exist, and restores the label, so a blink
     * stopped mid-cycle does not leave it hidden.
     */
    private void stopBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets highlightColor to newColor, or, when newColor is -1, to the toolbar theme's primary
     * color, left unchanged if no toolbar theme resolves; plainColor becomes the theme's secondary
     * color for that highlight. Transport buttons, title and times take highlightColor, the
     * shuffle and repeat indicators plainColor.
     */
    private void applyToolbarColor(int newColor) {
        int themeId;

        if (newColor == -1) {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                newColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                highlightColor = newColor;
            }
        } else {
            highlightColor = newColor;
        }
        // Without a toolbar theme, plainColor equals highlightColor.
        plainColor = highlightColor;

        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            plainColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), highlightColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        // These locals shadow the fields of the same name, so the cached view fields are left as
        // they were.
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(highlightColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(highlightColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(plainColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(plainColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(highlightColor);
        }
    }

    /**
     * Supplies the layout for the base activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio149297_activity_title);
    }

    /**
     * Parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, index gives an item,
     * the item is not a live stream and, for ringtones, the device has telephony; each failure
     * shows a long toast and returns. Otherwise it passes the item, the playlist folder and the
     * type to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            String name = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLive()) {
            String name = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    private void setCurrentTimeText(String timeStr) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeStr);
        }
    }

    /**
     * Makes index current, then, when the adapter returns an item and the service exists, hands
     * the playlist to the service and starts its play action with that index; a started service
     * keeps running after this activity unbinds.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The item comes from the adapter, which showed this index to the user.
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TRACK_INDEX", index);
                startService(intent);
                // Forces the next setTrackTitle to look the title view up again.
                titleView = null;
                // Binds with the same play intent when not yet bound, and onServiceConnected then
                // refreshes the controls; when already bound they are refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Dispatches control buttons by view id. Play, pause and stop go to the service as start
     * intents; previous and next go to the service only when it holds this playlist, otherwise
     * they move the playlist's own index without playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if ((audioService != null) && (playlist != null)) {
                    // Play hands the playlist to the service first, so the index sent refers to
                    // this playlist; before the service is bound the button does nothing.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null, Audio149297.this, audioService.getClass());
                    // Play sends the playlist's current index; without a playlist it does nothing.
                    int index = playlist != null ?
                            playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TRACK_INDEX", index);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio149297");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, Audio149297.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, Audio149297.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, Audio149297.this, audioService.getClass());
                    startService(intent);
                } else {
                    // Moves the current row locally and redraws the list; no audio starts.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, Audio149297.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, judged by the stored preference.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Pins share to the toolbar when shareVisible, keeps refresh only when needRefresh, and
     * applies a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                updateRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles refresh, jump to the current track, stop, shuffle and repeat choices and share;
     * anything not marked handled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // Stores the scroll row and playback state before the manager rebuilds the playlist.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio149297");
            Analytics.logEvent("Audio", "Refresh", null);
            handled = true;
        } else if (id == R.id.goto_current_track) {
            // A current index below 0 means there is no current track, which is toasted.
            if ((playlist != null) && (playlist.getCurrentIndex() >= 0)) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, Audio149297.this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle items leave handled false, so after the mode is set the base class also
            // receives them.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat choices apply only when a playlist exists; without one they pass to the base
            // class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // Share text comes from the service when it has a track: the now-playing text inside
            // listening_to unless it is empty or no_track, plus the uri of a remote item.
            // Otherwise nowPlayingText builds it from the playlist's current item, and the app
            // name is the last fallback.
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    nowPlayingText =
                            getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = nowPlayingText(playlist.getCurrentItem());
                }
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText =
                        getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            Intent iShare = new Intent(android.content.Intent.ACTION_SEND);
            iShare.setType("text/plain");
            iShare.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(iShare);
            handled = true;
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
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu sub = shuffle.getSubMenu();
            if (sub != null) {
                boolean shuffleIsOn =
                        (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL);
                MenuItem item = sub.findItem(shuffleIsOn ?
                        R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu sub = repeat.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // ALL_TRACKS and ONE_TRACK map to their own entries; any other mode checks
                // repeat_mode_off.
                int id = repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all :
                        repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single :
                                R.id.repeat_mode_off;
                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called while the activity is being torn down for recreation with retained state.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up the controls and the list, restores saved state, then obtains the playlist: while
     * the manager is not loading, an expandable playlist is loaded through it and any other is
     * built here from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio149297_activity_title);

        // The controls layout is inflated from a stub; setInflatedId(View.NO_ID) lets the inflated
        // view keep the id from its own layout, and a null result hides the stub.
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);
            View view = controlsView.inflate();
            if (view == null) {
                controlsView.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list and its layout manager must exist before refreshPlaylistView, which restores
        // the scroll row through layoutManager.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Recreated activity: track info, pending fetch, status line and refresh flags come back
        // from the bundle, and a restored status text is shown at once.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWINGTRACKINFO_KEY);
            lastBadHtml = savedInstanceState.getString(LASTBADHTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTINGTRACKINFO_KEY);
            gettingTrackInfo = pendingItem != null;

            trackTitle = savedInstanceState.getString(TRACKINFOTITLE_KEY);
            trackAlbum = savedInstanceState.getString(TRACKINFOALBUM_KEY);
            trackArtist = savedInstanceState.getString(TRACKINFOARTIST_KEY);
            trackYear = savedInstanceState.getString(TRACKINFOYEAR_KEY);
            trackShoutcast = savedInstanceState.getString(TRACKINFOSHOUTCAST_KEY);
            trackDescription = savedInstanceState.getString(TRACKINFODESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFOSCROLLY_KEY, 0);

            statusText = savedInstanceState.getString(STATUSTEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean(STARTPROGRESSWHENACTIONREADY_KEY);
            needRefresh = savedInstanceState.getBoolean(NEEDREFRESHACTION_KEY);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLISTISEXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        // Launch extras apply only on a fresh start, so recreation does not replay the autoplay
        // request.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayIndex = intent.getIntExtra(AUTOPLAYTRACK_KEY, -1);
            intent.getBooleanExtra(FROMNOTIFICATION_KEY, false);
        }
        autoStartPending = false;

        // When the manager is not loading, the expandable case asks it to load the saved file with
        // maxAge 0 if the info dialog was showing or a fetch was pending, otherwise 86400000 ms,
        // which is 24 hours.
        if (!Audio149297_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio149297_track_types,
                    R.array.Audio149297_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = showingTrackInfo ? 0 :
                        (gettingTrackInfo ? 0 : 86400000);
                loadPlaylist(maxAge);
            } else {
                // Not expandable: the playlist is built from the four resource arrays with the
                // stored modes and the class name as id, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio149297/" + "playlist_560757_57219_149297";
                builder = builder.withResources(this,
                        R.array.Audio149297_track_files,
                        R.array.Audio149297_track_titles,
                        R.array.Audio149297_track_descriptions,
                        R.array.Audio149297_track_types);
                builder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading: only the flags are recomputed on a fresh start, and
            // the spinner shows while it is expanding; the playlist itself arrives by broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio149297_track_types,
                        R.array.Audio149297_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio149297_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Theme-derived colors apply until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Reloads the ad into the same layout when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * Cancels a running info fetch, stops blinking and drops the service reference; unbinding is
     * done in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll row and playback state whenever the activity leaves the foreground, and
     * resets retainedInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Return from the write-settings screen (request 50): if access is now granted and a request
     * is pending, the storage step continues through requestSetAsSound; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingIndex != -1) {
                    requestSetAsSound(pendingRequestCode, pendingIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from requestSetAsSound; a grant runs setAsSound with the pending
     * row, and an empty result array, as after an interrupted request, counts as refusal. Pending
     * state is cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Reads the player type, binds the audio service unless bound or binding, binds the cache
     * service, registers each receiver not yet registered, then draws the controls from the
     * current state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 0 go with the bind intent.
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps055.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and its connection callback starts the cache
        // update task.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so every start registers it once.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.E.L.I.lab.dev3939.andapps055.broadcast.STATE_CHANGED");

            filter.addAction("com.E.L.I.lab.dev3939.andapps055.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps055.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache task, unbinds both services, unregisters every receiver, forgets cached views and
     * hides the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio149297_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // A bind still in flight is unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid row, each with the row position as its item id, which
        // onContextItemSelected reads back as the index; the header shows the item's title with a
        // track info entry, or a generic title when the item is null.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, matching the check in setAsSound.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Item id -1 goes straight to the base class; otherwise the id is the row index and the group
     * picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        int index = id;
        boolean listUpdated = false;

        switch (groupId) {
            case 6:
                // Starts the info flow: pendingItem is set, then showing dialog 3 makes
                // onPrepareDialog start the fetch.
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        infoItem.source.isLive();
                        pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                return true;
            case 16:
                // Groups 16 and 17 pause or stop only when the row is the current track of the
                // playlist the service holds; any other row changes nothing.
                if (audioService != null && playlist != null) {
                    boolean playingThisTrack =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrent(index);
                    if (playingThisTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingThisTrack =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrent(index);
                    if (playingThisTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            case 18:
                // Group 18: for the current track, playback seeks to the start; with the cache
                // service bound, the row's item count is reset to 0 whether or not it is current,
                // and the list is redrawn when anything changed.
                if (audioService != null && playlist != null) {
                    boolean playingThisTrack =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrent(index);
                    if (playingThisTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemCount(playlist.getKey(index), 0);
                        }
                        listUpdated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemCount(playlist.getKey(index), 0);
                        listUpdated = true;
                    }

                    if (listUpdated) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // With the cache service bound it is called directly; otherwise a start
                        // intent with the uri goes to it.
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.E.L.I.lab.dev3939.andapps055.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only cacheable, non-live items are downloaded.
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent("com.E.L.I.lab.dev3939.andapps055.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                return true;
            case 11:
                // Download the track, then start playback once it is cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.source.isLive()) {
                            // Download then play: builds a PLAY intent for AudioService with
                            // index, player type, playlist id, manager prefix, title and a
                            // PendingIntent starting the manager's load of the saved playlist,
                            // wraps it in a PendingIntent and hands that to the cache service with
                            // the download.
                            int requestCode = IdGenerator.next();
                            Playlist intentPlaylist = playlist;
                            String itemTitle = audioItem.title;

                            Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps055.audio.action.PLAY",
                                    null, Audio149297.this, AudioService.class);
                            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TRACK_INDEX", index);
                            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE", 0);
                            if (intentPlaylist != null) {
                                startIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYLIST_ID",
                                        intentPlaylist.id);
                            }
                            String prefix = Audio149297_PlaylistManager.getActionPrefix();
                            startIntent.putExtra(
                                    "com.E.L.I.lab.dev3939.andapps055.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                startIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TITLE", itemTitle);
                            }
                            intent = Audio149297_PlaylistManager.createLoadIntent(Audio149297.this,
                                    "Audio149297_playlist.json");
                            // Distinct request codes from IdGenerator keep these PendingIntents
                            // apart; with equal intents and an equal request code the system would
                            // return the existing PendingIntent instead of a new one.
                            PendingIntent pendingIntent = PendingIntent.getService(Audio149297.this,
                                    IdGenerator.next(), intent, 0);
                            startIntent.putExtra(
                                    "com.E.L.I.lab.dev3939.andapps055.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                            PendingIntent autoplayIntent = PendingIntent.getService(Audio149297.this, requestCode,
                                    startIntent, 0);
                            if (autoplayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri,
                                            false, true, autoplayIntent);
                                } else {
                                    intent = new Intent("com.E.L.I.lab.dev3939.andapps055.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY", true);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio149297");
                            } else {
                                Toast.makeText(Audio149297.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            // Groups 14 and 15 play the row just as a tap does.
            case 14:
            case 15:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio149297");
                return true;
            case 4:
                // Share for one row: nowPlayingText builds the text and the app name stands in
                // when it is empty; errors are toasted. With sharing disabled the switch breaks
                // and the method still returns true.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    int errorResource = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = nowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            errorResource = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResource = R.string.error_no_playlist;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else if (errorResource != 0) {
                        Toast.makeText(Audio149297.this, errorResource,
                                Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                break;
            case 1:
                // Groups 1 to 3 pass the group as request code: with write-settings access they go
                // on to the storage permission step, otherwise the write-settings dialog comes
                // first.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                    return true;
                }
                break;
            case 13:
                // Cancelling needs a bound cache service.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Row taps with a negative index are ignored; the others play that row and log a Play event.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio149297");
        }
    }

    /**
     * Stores track info state, the pending fetch item only when there is one, the live scroll
     * offset of an open info dialog, the refresh flags and the status line.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTINGTRACKINFO_KEY, pendingItem);
        }
        outState.putString(LASTBADHTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWINGTRACKINFO_KEY, showingTrackInfo);
        // The scroll offset is read from the dialog's view, so it matches what is on screen.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACKINFOSCROLLY_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACKINFOTITLE_KEY, trackTitle);
        outState.putString(TRACKINFOALBUM_KEY, trackAlbum);
        outState.putString(TRACKINFOARTIST_KEY, trackArtist);
        outState.putString(TRACKINFOYEAR_KEY, trackYear);
        outState.putString(TRACKINFOSHOUTCAST_KEY, trackShoutcast);
        outState.putString(TRACKINFODESCRIPTION_KEY, trackDescription);

        outState.putBoolean(STARTPROGRESSWHENACTIONREADY_KEY, startProgress);
        outState.putBoolean(NEEDREFRESHACTION_KEY, needRefresh);

        outState.putBoolean(PLAYLISTISEXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUSTEXT_KEY, statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // Color -1 leaves the controls background unchanged. A text color of -1 falls back to theme
        // colors in applyToolbarColor.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    // Dialog 2 shows the track info, dialog 3 the progress while it is fetched
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog and
        // onSaveInstanceState; its OK button and cancel both clear showingTrackInfo.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();

            case 3:
                // Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running
                // fetch and removes the dialog, so the next one is built fresh.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown: for dialog 2 it fills the five sections from the
     * track fields, and for dialog 3 it starts the fetch for pendingItem, so every showDialog(3)
     * starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be open and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // A null or empty title shows track_has_no_title.
                title.setText(((trackTitle != null) &&
                        (trackTitle.length() > 0)) ? trackTitle :
                        getString(R.string.track_has_no_title));
            }

            // Each section shows its heading, divider line and text when its value is non-empty,
            // and hides all three otherwise.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackArtist != null) && (trackArtist.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackYear != null) && (trackYear.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackDescription != null) && (trackDescription.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackDescription);
                    text.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a post, so it runs after the dialog's
                    // content has been laid out.
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Without a pending item, a toast runnable is posted and the event is logged as an
            // error.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio149297ToastRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }
            // Live streams get a metadata fetch for their uri unless it equals lastBadHtml, in
            // which case the dialog opens with an empty result; other items get an asset or file
            // info task. Each listener receives this activity and the item.
            if (item.source.isLive()) {
                if (isNewTrackInfoHtml(item.uri)) {
                    pendingItem = item;
                    MetadataFetchTask.ResultListener listener = new Audio149297ResultListener(this, item);
                    currentTask = new MetadataFetchTask(listener);
                    ((MetadataFetchTask) currentTask).execute(new String[] { item.uri });
                } else {
                    showTrackInfo(item, LoadResult.empty());
                }
            } else {
                pendingItem = item;
                MetadataListener listener = new Audio149297MetadataListener(this, item);
                if (item.isAsset()) {
                    currentTask = new AssetInfoTask(listener);
                    try {
                        // Assets are opened under the playlist folder: folder "F" and uri "t.mp3"
                        // open "F/t.mp3", and an empty folder uses the uri as it is.
                        String relativePath = item.uri;
                        String folder = playlist.folder;
                        if (folder != null && ! "".equals(folder)) {
                            relativePath = folder + "/" + relativePath;
                        }
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, which leads to the error runnable below.
                        AssetFileDescriptor descriptor = getAssets().openFd(relativePath);
                        ((AssetInfoTask) currentTask).execute(
                                new AssetFileDescriptor[] { descriptor });
                    } catch (IOException e) {
                        // The fetch state is cleared so no pending item lingers, and an error
                        // runnable is posted.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio149297ErrorRunnable(this, item));
                        }
                    }
                } else {
                    // Other items are read by uri through FileInfoTask.
                    currentTask = new FileInfoTask(listener);
                    ((FileInfoTask) currentTask).execute(
                            new String[] { item.uri });
                }
            }
        }
    }

    /**
     * After a stop, an expandable playlist follows the manager's last status: EXPANDED expands
     * again, SAVED reloads the file with a 24-hour maxAge, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status =
                    Audio149297_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls; every broadcast is ignored unless the
     * service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps055.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.STATE");

                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE", 0);
                // The state string becomes an enum through valueOf, so the extra must name a
                // PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state){
                    // Playing redraws everything, which restarts the progress loop, and stops
                    // blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing shows the service's title, the pause button and a zeroed position
                    // for the coming track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped zeroes the position and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps055.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek broadcasts move the bar and the label; the position is 0 when the extra is
                // absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps055.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; a non-empty text received while stopped becomes
                // blank when the title does not already read no_track.
                String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.E.L.I.lab.dev3939.andapps055.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps055.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line.
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Runs off the UI thread. For each playlist item with a cache entry it reconciles the
         * cached flag with the file on disk and, when the audio service exists, starts queued
         * downloads, stops stale playing rows and marks the current track's playback status. It
         * returns whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateNeeded = false;
            // Without a playlist or a cache service nothing is checked and false is returned.
            if (playlist == null || cacheService == null) {
                if (playlist != null) {
                }
            } else {
                // Both network settings are read once per run.
                boolean wifiOnly = NetworkSettings.isWifiOnly();
                boolean allowCellularNetworkDownloads =
                        NetworkSettings.isDownloadAllowed();
                if (audioService != null) {
                    boolean servicePlaylistmatches =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in as the
                    // current item.
                    AudioItem currentItem = servicePlaylistmatches ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem info = cacheService.getItem(uri);
                                // A DOWNLOADED entry whose cached flag is false is marked cached
                                // when keep holds (wifiOnly set, a file name present and the file
                                // existing); otherwise it is reset to NONE.
                                if (!info.cached) {
                                    if (info.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        boolean keep = wifiOnly &&
                                                        cacheService != null &&
                                                        info.fileName != null &&
                                                        info.fileName.length() > 0 &&
                                                        new File(cacheService
                                                                .getCachedFilePath(info.fileName))
                                                                .exists();
                                        if (keep) {
                                            cacheService.setItemFlag(uri, true);
                                        } else {
                                            cacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        updateNeeded = true;
                                    }
                                } else {
                                    // A cached entry loses its cached flag when keep is false, for
                                    // example when its file no longer exists.
                                    boolean keep = wifiOnly &&
                                                     cacheService != null &&
                                                     info.fileName != null &&
                                                     info.fileName.length() > 0 &&
                                                     new File(cacheService
                                                             .getCachedFilePath(info.fileName))
                                                             .exists();
                                    if (!keep) {
                                        cacheService.setItemFlag(uri, false);
                                        updateNeeded = true;
                                    }
                                }
                                CacheItem.CacheState status = info.state;
                                // A QUEUED entry starts downloading when cellular downloads are
                                // allowed and the item is cacheable and not live; a PLAYING or
                                // STREAMING entry that is not the service's current item of this
                                // playlist is set to STOPPED.
                                if (allowCellularNetworkDownloads &&
                                        status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.source.isLive()) {
                                            cacheService.download(item.uri);
                                        }
                                    }
                                } else if ((status ==
                                        CacheItem.CacheState.PLAYING ||
                                        status ==
                                                CacheItem.CacheState.STREAMING) &&
                                        (!servicePlaylistmatches ||
                                                !matchesCurrentItem)) {
                                    cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (servicePlaylistmatches && matchesCurrentItem) {
                                CacheItem.CacheState status = null;
                                if (audioService.isPlaying()) {
                                    status = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                if (status != null) {
                                    cacheService.setItemStatus(uri, status);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached-flag checks run.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem info = cacheService.getItem(uri);
                                if (!info.cached) {
                                    if (info.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        boolean keep = wifiOnly &&
                                                        cacheService != null &&
                                                        info.fileName != null &&
                                                        info.fileName.length() > 0 &&
                                                        new File(cacheService
                                                                .getCachedFilePath(info.fileName))
                                                                .exists();
                                        if (keep) {
                                            cacheService.setItemFlag(uri, true);
                                        } else {
                                            cacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        updateNeeded = true;
                                    }
                                } else {
                                    boolean keep = wifiOnly &&
                                                     cacheService != null &&
                                                     info.fileName != null &&
                                                     info.fileName.length() > 0 &&
                                                     new File(cacheService
                                                             .getCachedFilePath(info.fileName))
                                                             .exists();
                                    if (!keep) {
                                        cacheService.setItemFlag(uri, false);
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean carries the change flag to onPostExecute.
            return new Boolean(updateNeeded);
        }

        /**
         * Runs on the UI thread and redraws the rows only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object res) {
            Boolean update = (Boolean) res;
            if (!isCancelled() && update && recycler != null) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receives the playlist manager's results: LOADED and EXPANDED install the playlist left in
     * getLastPlaylist, NOT_LOADED falls back to expanding from resources, and ERROR with
     * ERROR_EXPANDING hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist intentPlaylist;
            boolean serviceIsPlayingNewPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist, before it is replaced: true when the service
                // has no playlist or the same one, so the service can take the new instance.
                serviceIsPlayingNewPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The stored modes override whatever modes the loaded playlist carried.
                intentPlaylist = Audio149297_PlaylistManager.getLastPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshPlaylistView, so the service's
                    // current index is carried over before a pending autoplay checks the service.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back through the manager.
                    savePlaylist();
                    if (serviceIsPlayingNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    // Resumes blinking when the service is paused on this playlist.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built afresh through the manager.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceIsPlayingNewPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                intentPlaylist = Audio149297_PlaylistManager.getLastPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceIsPlayingNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist came back.
                hideRefreshProgress();
            } else if ("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps055.Audio149297.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra becomes a PlaylistStatus through valueOf, so it must name a
                // constant.
                PlaylistStatus status = null;
                String statusStr =
                        intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    status = PlaylistStatus.valueOf(statusStr);
                }
                if (status != null) {
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                        default:
                            break;
                    }
                }
            }
        }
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
}
