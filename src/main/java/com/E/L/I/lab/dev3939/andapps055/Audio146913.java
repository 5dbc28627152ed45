/*
 * Runs a playlist screen for audio tracks. It builds or loads a playlist, shows it in a
 * RecyclerView, and drives an AudioService through play, pause, stop, seek, next, previous,
 * shuffle and repeat controls; the service is bound in onStart and unbound in onStop. A second
 * bound AudioCacheService keeps per-track download and cache state, which CacheSyncTask reconciles
 * on a background thread after each cache connection. Loading, expanding and saving the playlist
 * go through a separate playlist manager service: the activity stores a playlist in the manager's
 * static slot or asks it to load, and the manager replies by local broadcast, which
 * PlaylistManagerReceiver turns into the current playlist and hands to the audio service. Service
 * broadcasts move the seek bar, title and play/pause buttons. Context menu items set a track as a
 * ringtone, notification or alarm sound after permission checks, share it, manage its cached copy,
 * or open a track information dialog filled by background tasks.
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
 * Acts as the click listener for the media buttons and as the adapter's item-click and
 * context-menu listener. The adapter reports row taps through onTrackSelected and builds row menus
 * through onCreateTrackContextMenu.
 */
public class Audio146913 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    /**
     * Managed dialog id for the finished track information dialog. onCreateDialog builds it, and
     * onPrepareDialog fills it from the trackInfo fields on each showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Managed dialog id for the indeterminate progress dialog. Preparing this dialog is what
     * starts the background fetch for pendingItem.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean defaultEnabled = true;

    /**
     * One checker is shared by every instance of this activity; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentCheckHelper = new AndromoActivity.ParentChecker();

    /**
     * Holds the toolbar background colour once onToolbarSwatchReady reports one other than -1;
     * that colour is also painted behind the media controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", and it is compared with the no_track string to decide whether a refresh
     * or a stop may overwrite the title.
     */
    private String statusText;
    /**
     * Set from the binder in serviceConnection and cleared in onDestroy. It is null until the
     * first connection, so every use in this class checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True only between the cache service connecting and onStop. onStop uses it to decide whether
     * cacheConnection must be unbound.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started on every cache-service connection and cancelled in onStop. It reads
     * activity fields from its background thread.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated when the track info dialog is created. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info description. It is saved and restored across
     * recreation, and showTrackInfo resets it to 0 so new info starts at the top.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the dialog's content. fillTrackInfo writes them and
     * onSaveInstanceState saves them, so onPrepareDialog can rebuild the same dialog after
     * recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched. It is set when the track info menu entry is chosen and
     * cleared by showTrackInfo, by a cancel, by an asset-open failure or by onDestroy. It is saved
     * as "GettingTrackInfo" so a restored activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Task currently fetching track details. Cancelling the progress dialog or destroying the
     * activity cancels it with interruption allowed.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with an item's uri in isNewBadHtml. Being volatile, a write on any thread is seen
     * by reads on every other thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays make Playlist.isExpandable report true. It decides whether the
     * playlist comes from the manager service (load, expand, save) or is built directly from
     * resources in onCreate. It is saved under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When set, the next chance to play (a service connection or refreshPlaylistView) starts track
     * 0, and the flag is then cleared. onCreate sets it to false.
     */
    private boolean resumeFromStart;
    private boolean retainedInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item. It is non-null only when refreshPending was true as the menu was
     * built, so animation requests made before that are parked in progressPending.
     */
    private MenuItem refreshItem;
    /**
     * Records that startRefreshAnimation ran before the menu item existed. onCreateOptionsMenu
     * replays it, and the flag is saved under "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps the refresh item. It is set for expandable playlists
     * and saved under "NeedRefreshAction".
     */
    private boolean refreshPending;
    /**
     * True while the track info dialog is meant to be visible. OK or cancel clears it; it is saved
     * so that onPrepareDialog fills the dialog again after a restore.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. The service may hold a different object that still passes
     * isSamePlaylist; onServiceConnected adopts the service's object in that case so both sides
     * share one current index.
     */
    private Playlist playlist;
    private AudioCacheHost infoLoader;
    /**
     * Looked up again in each refreshPlayerUi and cleared in onStop, so it never points at a view
     * from a previous start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    // The media controls.
    //
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it. It is used
     * when share text falls back to the app name.
     */
    int appNameResId = -1;
    /**
     * This field and pendingTrackIndex together remember which sound type (1 ringtone, 2
     * notification, 3 alarm) and which track wait for a permission. -1 means nothing is pending,
     * and both are reset after every outcome.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamPreference = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast. A new message changes the text of the same toast instead
     * of creating another one.
     */
    private Toast toast = null;

    // The UI highlight colours. They depend on the theme.
    //
    private int highlightColor = -536870913;
    /**
     * This starting value and the one above are replaced by applyThemeColors, which onCreate
     * calls.
     */
    private int dimColor = -536870913;

    /**
     * serviceBound turns true on connection, while serviceStarted turns true as soon as a bind is
     * requested. onStop unbinds when either is set, which also covers a bind that has not
     * connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Switches for the context menu. Ringtone, notification and alarm entries start off and
     * sharing starts on; the same flags are checked again when an entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every blink tick, so the current-time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper.
     * Dialog changes requested from task callbacks are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
     * means none. It is consumed once, by the service connection or by refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * After binding, this takes the service, redraws the player, then reconciles which playlist
     * the service holds and runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder holding a reference to the service. If
            // the reference is empty, audioService stays null and the checks below skip the
            // playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update the UI.
            refreshPlayerUi();

            // If we're paused, we need to start blinking the current time, but we don't know
            // if we're paused until the service has started up.
            //
            if (audioService != null && isPlayingPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                // A service playlist that has tracks and matches ours wins: the activity takes the
                // service's object, so both share the index and playback state. An empty or
                // missing one is replaced by ours. A non-empty, different playlist is left
                // untouched here.
                Playlist svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist != null) && (svcPlaylist.size() != 0))
                {
                    // Don't replace the service's playback state if it's already a match.
                    //
                    if (playlist.isSamePlaylist(svcPlaylist))
                    {
                        playlist = svcPlaylist;
                        // Each hand-off to the service in this class clears retryCount and turns
                        // auto-start off before any play request is sent.
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter playlistAdapter =
                                (AudioListAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }

                // A track was requested to play automatically.
                //
                if (autoPlayTrack >= 0)
                {
                    // A track requested by the launching intent wins over resumeFromStart. Both
                    // flags are cleared so that the request runs only once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                }
                else if (resumeFromStart)
                {
                    playTrack(0);
                    resumeFromStart = false;
                }
            }

            // Icons are redrawn here because the mode getters can fall back to the service's
            // modes, which are only reachable once it is bound.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The same binder pattern as the audio service. cacheBound lets onStop know there is
            // something to unbind.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Initialize cache state data.
            //
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio146913_cache.dat");
            // A fresh task is made on each connection, because an AsyncTask can execute only once.
            // The activity is assigned before execute because doInBackground reads its fields.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio146913.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // infoLoader is cleared together with the flag; cacheService itself keeps its last
            // reference.
            cacheBound = false;
            infoLoader = null;
        }
    };

    // Blinks the current time while playback is paused.
    //
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // The first tick hides nothing, because blinkVisible starts false: it sets the
                // view INVISIBLE and then flips the flag, so the next tick shows it again.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the playback position once a second. It reschedules itself only while the service
     * reports playing, so a pause or stop ends the loop. refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar == null)
            {
                return;
            }

            int pos = audioService.getCurrentPosition();
            // -1 means the service has no position. The bar still gets -1, which SeekBar clamps to
            // 0, and the label shows 0:00.
            if (pos != -1)
            {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            }
            else
            {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying())
            {
                // Posting through the seek bar uses that view's handler, so the next tick runs on
                // the UI thread 1000 ms later.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // This string is used when sharing a track with other apps.
    //
    private String describeTrack(AudioItem item)
    {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a
        // remote item then adds " " and its uri. The result is always wrapped in the listening_to
        // format string, even when desc stays empty because the item is null or has neither title
        // nor uri.
        String desc = "";

        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // The parenthesis is added only when at least one of artist, album or year is
                // present. The parts always appear in that order, separated by ", ".
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                        {
                            title += ", " + album;
                        }
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        title += album;
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // Only remote items get their uri appended, so a bundled file's path never appears
                // in the share text.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                desc = title;
            }
            else
            {
                // Without a title, the uri alone is used, or nothing when the uri is also missing.
                if ((item.uri != null) && (item.uri.length() > 0))
                {
                    desc = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Sets a track as a system sound once storage write permission is held. If the permission is
     * missing, it either explains first or asks directly, and the answer arrives in
     * onRequestPermissionsResult under the same request code. If the permission is held, it acts
     * at once and clears the pending pair.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex)
    {
        // Stored before any branch, because the dialog listeners, onActivityResult and
        // onRequestPermissionsResult all read these fields later, not the parameters.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The OK button repeats the request with the stored code. The
                                // outcome then reaches onRequestPermissionsResult, which reads
                                // pendingTrackIndex.
                                ActivityCompat.requestPermissions(Audio146913.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button drop the pending request, so a later
                                // permission result cannot act on a stale track.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Back or an outside tap cancels the dialog without calling onClick, so the
                // pending pair is cleared here as well.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            // With no rationale to show, the system prompt appears directly; if the user chose
            // "don't ask again" it is denied without a prompt, and the denial still goes to
            // onRequestPermissionsResult, which clears the pair.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Codes map 1 to ringtone, 2 to notification sound and 3 to alarm sound. The same numbers
        // are the context-menu group ids and the cases in onRequestPermissionsResult, so all three
        // places must change together.
        switch (requestCode)
        {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting it only up to
     * maxAgeMillis old. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver. onCreate passes 0 while track info is being shown or
     * restored.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps055.Audio146913.PlaylistManager.action.LOAD", null,
                this, Audio146913_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", "Audio146913_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Turns the item and an optional stream status result into the dialog strings. With a real
     * result, the title gains the current song on a separate paragraph, and five status lines are
     * built: online or offline, current and unique listeners, peak, maximum and bitrate. Without a
     * result, only the item's title and description are used.
     */
    private void fillTrackInfo(AudioItem item, LoadResult info)
    {
        String shoutcastInfo;
        // LoadResult.empty() is compared by reference, so only that shared empty instance counts
        // as no data; any other result is formatted.
        if ((info != null) && (info != LoadResult.empty()))
        {
            String separator = System.getProperty("line.separator");
            // Two separators leave a blank line: item title "Radio" and song "Tune" give "Radio",
            // an empty line, then "Tune". An empty song title keeps just "Radio".
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + separator + separator + info.getSongTitle()
                    : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those rows for
        // every item shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch finishes or is skipped. The pending fields are cleared at once, while
     * the dialog swap is posted through handler, so it runs on the handler's thread whichever
     * thread calls this.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // for that id builds a new one whose prepare step starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    // Each new piece of info starts scrolled to the top; only a restore brings
                    // back a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label is picked by isNewBadHtml on the item's uri, giving one
                    // of two fixed labels.
                    Analytics.logEvent("Audio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SHUFFLE tints the current icon with the highlight colour; SEQUENTIAL and any other mode set
     * the plain shuffle icon in the dim colour. A missing button is skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int colorFilter;
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = dimColor;
                    break;
                case SHUFFLE:
                    colorFilter = highlightColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist,
     * reshuffling when it is turned on. It then redraws the icon, stores the mode and shows the
     * optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null)
        {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = newMode;
            // The service's playlist is reshuffled only when isEqualTo says it differs from ours,
            // or when we have none. A playlist already shuffled just above is not shuffled a
            // second time.
            if ((newMode == Playlist.ShuffleMode.SHUFFLE) &&
                ((playlist != null) ?
                    !svcPlaylist.isEqualTo(playlist) : true))
            {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIcon(newMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                // Saved as the enum's name; getShuffleMode reads it back with valueOf, so renaming
                // a constant would make an older stored value fail to parse.
                prefsEdit.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so the new mode is on disk before this method
                // returns.
                prefsEdit.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * OFF gets the plain repeat icon dimmed, ONE_TRACK the repeat-one icon highlighted, and
     * ALL_TRACKS the plain repeat icon highlighted. The colour filter set at the end decides the
     * final tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int colorFilter;
            switch (repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = dimColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = highlightColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = highlightColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setShuffleMode, this tells the service through its own setRepeatMode instead of
     * editing the service's playlist. The mode is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText)
    {
        // Tell the service what the repeat mode should be.
        //
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }

        // Update our playlist.
        //
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        // Update the repeat mode icon.
        //
        updateRepeatIcon(newMode);

        // Save the repeat mode in the shared preferences.
        //
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString("REPEAT_MODE", newMode.name());
                prefsEdit.commit();
            }
        }

        // Notify the user.
        //
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * The same listener serves both OK and Cancel, and it tells them apart by the which argument.
     * The cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button only when the service is playing and is playing this activity's
     * playlist; otherwise the play button shows. Either button is looked up once and cached; a
     * missing one is skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isRelated = isPlaying && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isRelated)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isRelated)
            {
                pauseButton.setVisibility(View.VISIBLE);
                // The early return only skips the hide below; the play button was already handled
                // above.
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is unbound or the path is null or empty. Otherwise it checks
     * whether the file exists at the path the service maps for that name. CacheSyncTask calls it
     * from a background thread.
     */
    private boolean isCacheFilePresent(String path)
    {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * True for any non-null url that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null url counts as new.
     */
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Explains the system-settings permission, then opens the platform screen where the user can
     * grant WRITE_SETTINGS to this package. The result comes back to onActivityResult with request
     * code 50, which continues through setSoundWithPermission.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri is built from a fixed name; it has to equal the app's
                        // package for the settings screen to show this app.
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps055"));
                        // Request code 50 must match the check in onActivityResult, or a granted
                        // permission would never lead to the sound being set.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Hands the new playlist to the service, keeping the playback position when the
    // service is already playing an equivalent playlist.
    //
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a playlist to hand over.
        if ((audioService == null) || (newPlaylist == null))
        {
            return;
        }
        Playlist oldSvcPlaylist = audioService.getPlaylist();
        if (oldSvcPlaylist != null)
        {
            Playlist.validate();
            if (!oldSvcPlaylist.isEqualTo(playlist))
            {
                // When the service holds a different, unrelated playlist, the method returns
                // without replacing it, so playback of that playlist goes on.
                if (!oldSvcPlaylist.isSamePlaylist(newPlaylist))
                {
                    return;
                }
                // The service's current index is trusted only if the item there is the one the
                // service reports as current. Otherwise the current item is looked up in the new
                // playlist, first by equality and then by uri. Example: the service plays the item
                // at index 4, and the new list has it at index 6, so indexOf returns 6 and the new
                // list starts at 6.
                int oldSvcPlaylistPos = oldSvcPlaylist.getCurrentIndex();
                if ((oldSvcPlaylistPos == -1) ||
                    !AudioItem.areEqual(oldSvcPlaylist.getItem(oldSvcPlaylistPos),
                        audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        oldSvcPlaylistPos = newPlaylist.indexOf(currentItem);
                        if (oldSvcPlaylistPos == -1)
                        {
                            oldSvcPlaylistPos = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        oldSvcPlaylistPos = -1;
                    }
                }
                // An index that was not found stays -1, fails isValidIndex, and leaves the new
                // playlist's own current index unchanged.
                if (newPlaylist.isValidIndex(oldSvcPlaylistPos))
                {
                    newPlaylist.setCurrentIndex(oldSvcPlaylistPos);
                }
            }

            // Assign the same playback state value to the full playlist.
            //
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // Whenever a service exists and this point is reached, the new playlist replaces the
        // service's one, with a fresh retry count.
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing, which is how callers such as setShuffleMode skip their
        // toast.
        if ((text == null) || (text.length() == 0))
        {
            return;
        }

        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Picks the highlight and dim colours and tints the media controls with them. A colour of -1
     * means none was given, so the toolbar theme's primary colour is used; the dim colour is the
     * theme's secondary colour relative to the highlight. onCreate calls this with -1, and
     * onToolbarSwatchReady calls it with the toolbar text colour.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute, highlightColor keeps whatever value it had before
            // this call.
            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                highlightColor = color;
            }
        }
        else
        {
            highlightColor = color;
        }

        // The dim colour starts equal to the highlight, so without a toolbar theme the shuffle and
        // repeat icons are tinted like the other controls.
        dimColor = highlightColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), highlightColor);
        }

        ImageView colorCtl = (ImageView) findViewById(R.id.play);
        if (colorCtl != null)
        {
            colorCtl.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        colorCtl = (ImageView) findViewById(R.id.pause);
        if (colorCtl != null)
        {
            colorCtl.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textCtl = (TextView) findViewById(R.id.track_title);
        if (textCtl != null)
        {
            textCtl.setTextColor(highlightColor);
        }
        textCtl = (TextView) findViewById(R.id.time_current);
        if (textCtl != null)
        {
            textCtl.setTextColor(highlightColor);
        }
        colorCtl = (ImageView) findViewById(R.id.prev);
        if (colorCtl != null)
        {
            colorCtl.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        colorCtl = (ImageView) findViewById(R.id.next);
        if (colorCtl != null)
        {
            colorCtl.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        colorCtl = (ImageView) findViewById(R.id.indicator_shuffle);
        if (colorCtl != null)
        {
            colorCtl.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        colorCtl = (ImageView) findViewById(R.id.indicator_repeat);
        if (colorCtl != null)
        {
            colorCtl.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        textCtl = (TextView) findViewById(R.id.time_total);
        if (textCtl != null)
        {
            textCtl.setTextColor(highlightColor);
        }
    }

    /**
     * Checks its preconditions in order: external storage mounted, a playlist, a valid index, a
     * non-live source, and telephony for ringtones. Each failure shows a long toast and returns.
     * On success, SetRingtoneService gets the item, the playlist folder and the type, and its
     * result broadcasts go to SetRingtoneReceiver.
     */
    private void setAsSound(int listIndex, int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                        .show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(listIndex)) ?
            playlist.getItem(listIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLive())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                        .show();
            return;
        }

        // Only ringtones need telephony; notification and alarm sounds can be set on a device
        // without a phone.
        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
        startService(setRingtoneIntent);
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the track at index. It moves the playlist's current index, takes the item from the
     * adapter, hands the playlist to the service and sends a play intent carrying the index.
     * Without an adapter item or a service it returns, after the index has already moved.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter playlistAdapter = (AudioListAdapter) playlistView.getAdapter();
        AudioItem item = (playlistAdapter != null) ? playlistAdapter.getItem(index) : null;
        if ((item == null) || (audioService == null))
        {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TRACK_INDEX", index);
        startService(intent);
        // Dropping the cached title view makes the next refreshPlayerUi replace the title with the
        // service's now-playing text, because that method rewrites the title whenever titleView is
        // null.
        titleView = null;
        // When not yet bound, the same play intent is used to bind. The UI refresh then comes from
        // onServiceConnected instead of from here.
        if (!serviceBound)
        {
            serviceStarted = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshPlayerUi();
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other type throws, and the
     * callers in this class pass only those three constants.
     */
    private String getRingtoneTypeName(int type)
    {
        int typeStrId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeStrId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStrId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStrId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeStrId);
    }

    private void setTrackTitle(String newTitle)
    {
        // statusText is updated before the view lookup, so the text is kept, and saved later, even
        // when the layout has no title view.
        statusText = newTitle;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(newTitle);
        }
    }

    /**
     * Asks the playlist manager to build the full playlist from the resource arrays and to save it
     * to the JSON file afterwards. An empty playlist shell with folder, modes and id is stored as
     * the manager's current playlist first. The result comes back as PLAYLIST_EXPANDED, and the
     * refresh animation runs until that or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps055.Audio146913.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio146913_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio146913/playlist_560757_57219_146913";
        builder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is used as the id, the same as for the playlist onCreate builds directly,
        // so both ways of building give this screen's playlists one id.
        builder.id = getClass().getName();
        Audio146913_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio146913_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio146913_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio146913_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio146913_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", "Audio146913_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches an adapter on first use, or points the existing one at the current playlist. It
     * then scrolls to the saved list position and finally runs any pending auto-play, which needs
     * both a playlist and a service.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new AudioListAdapter(
                this, this, this, playlist,
                R.layout.audio_list_row_audio146913));
        }
        else
        {
            AudioListAdapter playlistAdapter = (AudioListAdapter) playlistView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by savePosition; 0 is used when nothing was saved.
            int idx = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(idx);
            }
        }
        if ((playlist == null) || (audioService == null))
        {
            return;
        }
        if (autoPlayTrack >= 0)
        {
            // Plays only when the service is stopped, or is paused on some other playlist, so a
            // track of this playlist that is already playing or paused is not restarted.
            boolean isServicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isServicePlaying))
            {
                playTrack(autoPlayTrack);
            }
            // autoPlayTrack is cleared even when nothing was played, so the request is dropped
            // instead of retried later.
            autoPlayTrack = -1;
        }
        else if (resumeFromStart)
        {
            boolean isServicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isServicePlaying))
            {
                playTrack(0);
            }
        }
        // Reached on every path past the null check, so resumeFromStart never outlives one call
        // that had a playlist and a service.
        resumeFromStart = false;
    }

    private SharedPreferences getAppPreferences()
    {
        // A fixed file name instead of getPreferences, so the shuffle and repeat modes live apart
        // from the per-activity list position that savePosition writes.
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps055.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Obtain the repeat mode from our shared preferences.
        //
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            // OFF's name is the default when nothing is stored. valueOf throws on a name that is
            // not a constant and never returns null, so the fallbacks below run only when no
            // preferences object is returned.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Otherwise use the playlist's or the service's mode.
        //
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            // Same scheme as getRepeatMode, with key "PLAYLIST_MODE" and SEQUENTIAL as the
            // default.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), and, with a playlist, its
     * playback state name and current index, in this activity's own preferences. onPause calls it,
     * and so does the refresh menu item before expanding.
     */
    private void savePosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        // Get current list index
        //
        int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (idx == -1)
        {
            idx = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null)
        {
            return;
        }

        SharedPreferences.Editor prefsEdit = prefs.edit();
        if (prefsEdit != null)
        {
            prefsEdit.putInt("listIndex", idx);
            if (playlist != null)
            {
                prefsEdit.putString("playerState", playlist.playbackState.name());
                prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
            }
            prefsEdit.commit();
        }
    }

    /**
     * The gate for most UI updates: true only when the service holds a playlist that
     * isSamePlaylist matches with ours.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // From API 23, changing system sounds needs the WRITE_SETTINGS grant; earlier versions
        // always count as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telepMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager counts as having telephony.
        return (telepMgr == null) || (telepMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Starts the refresh animation, or remembers to start it once the menu item exists.
    //
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            // Expanding the item's action view is the animation; stopRefreshAnimation collapses it
            // to end it.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Puts the bar back at 0 and the time label at 0:00; used when the service reports Stopped.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The flag is cleared even without a menu item, so a later menu build does not start an
        // animation that is no longer wanted.
        progressPending = false;
    }

    /**
     * Redraws the player from the service. The seek bar is looked up each time because onStop
     * drops it. When the service is missing or on another playlist, everything resets to an idle
     * state. Otherwise the bar range, title, elapsed and total time follow the service, the
     * position poller starts if playing, and a seek listener is attached.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if ((audioService == null) || !isPlayingPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();
            // Rows are redrawn in the idle case too, so none keeps showing a playing state.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        // Without a track, the bar keeps its old maximum and only its progress is zeroed.
        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());
            // The title is rewritten only when the view is not cached, no text is recorded, or it
            // shows no_track, so text set earlier, such as an error message, survives a refresh.
            if ((titleView == null) || (statusText == null) ||
                    (statusText.equals(getString(R.string.no_track))))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            String runTime;
            if (position != -1)
            {
                seekBar.setProgress(position);
                runTime = TimeFormatter.format(position);
            }
            else
            {
                seekBar.setProgress(0);
                runTime = "0:00";
            }
            setCurrentTime(runTime);
            int duration = audioService.getDuration();
            // -1 from getDuration shows 0:00 instead of a formatted negative time.
            setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public final void onProgressChanged(SeekBar sb, int progress,
                boolean fromUser)
            {
                // Only drags by the user seek; progress set by code arrives with fromUser false,
                // so the poller's updates do not seek back. The time label follows the drag even
                // when the service is on another playlist and no seek happens.
                if (fromUser && (audioService != null))
                {
                    if (isPlayingPlaylist())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar sb) {}

            @Override
            public final void onStopTrackingTouch(SeekBar sb) {}
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Stores the playlist in the manager's static slot and then asks the manager to save it to the
     * JSON file, the same hand-off expandPlaylist uses. The PLAYLIST_SAVED reply needs no action.
     */
    protected void savePlaylist()
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps055.Audio146913.PlaylistManager.action.SAVE", null,
                this, Audio146913_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", "Audio146913_playlist.json");
        Audio146913_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        // The BlinkTimer itself paces the ticks; this only starts it.
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // Stopping also forces the time visible, so it never stays hidden when a blink stops in
        // its off phase. Without a cached time view, the timer is left running.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons()
    {
        // Both icons follow the stored modes, not the playlist's fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onTrackSelected(int index)
    {
        // Negative indexes from the adapter are ignored; anything else goes through playTrack,
        // which checks the item exists.
        if (index < 0)
        {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio146913");
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track index. onContextItemSelected reads both back. An invalid index
     * leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if ((playlist == null) || !playlist.isValidIndex(index))
        {
            return;
        }

        // Set the header for the context menu.
        //
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The info entry needs a real item, so a null item gets only the generic header.
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check setAsSound makes later.
        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio146913_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The returned class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentCheckHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code requestWriteSettings uses. If the grant was given and a request is still
        // pending, the flow continues with the storage permission step; if not, the pending pair
        // is dropped. Every result also reaches super.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        // Play hands the playlist to the service and asks it to play from the playlist's current
        // index with player type 0.
        if (id == R.id.play)
        {
            if ((audioService != null) && (playlist != null))
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the playlist's current index; before the playlist is there, play does nothing.
                intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio146913");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist it moves to the previous track. Otherwise only
            // the local current index moves and the rows redraw, without any playback starting.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            // Same rule as previous: the service advances when it owns this playlist, and
            // otherwise the local index advances with the MANUAL reason.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between the two modes, using the stored mode as the
            // current one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast for each step.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Entries built by onCreateTrackContextMenu carry the track index as item id, so -1 marks an
     * entry that is not about a track and goes to super. The group id then selects the action;
     * unknown groups also go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem cmdItem)
    {
        int itemId = cmdItem.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(cmdItem);
        }
        switch (cmdItem.getGroupId())
        {
            // Show the track info.
            //
            case 6:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        item.source.isLive();
                        // Only the item is recorded here. Showing the progress dialog triggers
                        // onPrepareDialog, which starts the fetch for pendingItem.
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case 1:
                if (ringtoneEnabled)
                {
                    // Each of the three sound groups needs its feature flag, then the
                    // system-settings grant, and then the storage permission inside
                    // setSoundWithPermission.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;

            // Share the track.
            //
            case 4:
                if (shareEnabled)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            String desc = describeTrack(item);
                            // When the description is empty, the share text names the app through
                            // listening_to instead.
                            String text = (desc.length() == 0)
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                                    : desc;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                return true;

            // Download then play the specified item.
            //
            case 11:
            {
                if (playlist == null)
                {
                    return true;
                }

                AudioItem item = playlist.getItem(itemId);
                // Only cacheable, non-live items can be downloaded; anything else is ignored and
                // still counts as handled.
                if ((item == null) || !item.isCacheable() || item.source.isLive())
                {
                    return true;
                }

                // The request code makes each PendingIntent distinct. With flags 0, a matching
                // PendingIntent would be reused with its old extras, so a second download would
                // otherwise play the first one's track.
                int requestId = IdGenerator.next();
                Playlist plist = playlist;
                String title = item.title;
                Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps055.audio.action.PLAY",
                        null, this, AudioService.class);
                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE", 0);
                if (plist != null)
                {
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYLIST_ID", plist.id);
                }
                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio146913_PlaylistManager.getActionPrefix());
                if ((title != null) && !title.isEmpty())
                {
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TITLE", title);
                }

                // The playlist load intent is attached so the service can reload the playlist
                // once the download has finished.
                //
                Intent loadIntent = Audio146913_PlaylistManager.createLoadIntent(this, "Audio146913_playlist.json");
                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                if (playPendingIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service starts the download directly with the play PendingIntent;
                // otherwise the service is started with a DOWNLOAD intent carrying the same
                // pieces.
                if (cacheService != null)
                {
                    cacheService.startDownload(item.uri, false, true, playPendingIntent);
                }
                else
                {
                    // If we are not bound to the service, start it and have it start the
                    // download for us.
                    //
                    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps055.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", item.uri);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY", true);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio146913");
                return true;
            }

            // Download the specified item.
            //
            case 12:
            {
                if (playlist == null)
                {
                    return true;
                }

                AudioItem item = playlist.getItem(itemId);
                // Same eligibility rule as download-and-play: cacheable and not live.
                if ((item == null) || !item.isCacheable() || item.source.isLive())
                {
                    return true;
                }

                if (cacheService != null)
                {
                    cacheService.download(item.uri);
                    return true;
                }

                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps055.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", item.uri);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            }

            case 13:
            {
                // Cancelling needs the bound service; with no binding, nothing is sent.
                if ((playlist == null) || (cacheService == null))
                {
                    return true;
                }

                AudioItem item = playlist.getItem(itemId);
                if (item != null)
                {
                    cacheService.cancelDownload(item.uri);
                }
                return true;
            }

            case 14:
            case 15:
                // Both groups simply play the chosen track.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio146913");
                return true;

            case 16:
                // Pause is sent only when the row is the current track of the playlist the service
                // is playing, so pausing another row has no effect.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17:
                // Same guard as pause: only the current row of the playlist the service plays can
                // be stopped.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            // Rewind the track.
            //
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    // For the current track, playback seeks to 0 and the cache service's count for
                    // the item's key is reset. For any other track, only the count is reset, and
                    // only when the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemCount(playlist.getKey(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemCount(playlist.getKey(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Delete a file from the cache.
            //
            case 19:
            {
                if (playlist == null)
                {
                    return true;
                }

                AudioItem item = playlist.getItem(itemId);
                if (item == null)
                {
                    return true;
                }

                // A bound service deletes directly; otherwise a DELETE intent starts the service
                // to do it.
                if (cacheService != null)
                {
                    cacheService.deleteItem(item.uri);
                    return true;
                }

                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps055.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", item.uri);
                startService(intent);
                return true;
            }

            default:
                return super.onContextItemSelected(cmdItem);
        }
    }

    /**
     * Builds the screen in order: toolbar title, media controls from the stub, button listeners,
     * list and layout manager, restored state, auto-play request, then the playlist source.
     * Expandable playlists go through the manager service; others are built from resources right
     * away. It ends with the media volume stream, the ad, the display rotation and the theme
     * colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio146913_activity_title);
        // With an inflated id of View.NO_ID, the inflated controls keep the id given in their
        // own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that content changes do not resize the list view itself.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // Track info counts as being restored either when the dialog was showing or when a
            // fetch was pending; both lead loadPlaylist below to get an age limit of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            // The dialog strings come back so onPrepareDialog can fill the dialog again without a
            // new fetch.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation does not replay the auto-play
        // request.
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumeFromStart = false;
        // Unless the manager is loading or expanding, an expandable playlist is loaded from its JSON file,
        // accepting a file up to 86,400,000 ms old (24 × 60 × 60 × 1000, one day). Any other
        // playlist is built directly from the resource arrays.
        if (!Audio146913_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio146913_track_types,
                    R.array.Audio146913_track_files);
            if (playlistExpandable)
            {
                refreshPending = true;
                // Fresh start with no dialog: 86400000. Restore with the dialog showing or a fetch
                // pending: 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio146913/playlist_560757_57219_146913";
                Playlist.PlaylistBuilder resBuilder = builder.withResources(this, R.array.Audio146913_track_files,
                        R.array.Audio146913_track_titles,
                        R.array.Audio146913_track_descriptions,
                        R.array.Audio146913_track_types);
                resBuilder.buildMode = Playlist.PlaylistBuildMode.AUTOMATIC;
                resBuilder.shuffleMode = getShuffleMode();
                resBuilder.repeatMode = getRepeatMode();
                resBuilder.id = getClass().getName();
                // A directly built playlist is usable at once, so the list is attached here
                // instead of waiting for a broadcast.
                playlist = resBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is loading or expanding. On a fresh start the expandable flag is
            // recomputed, and after a restore it comes from the saved state.
            if (savedInstanceState == null)
            {
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio146913_track_types,
                        R.array.Audio146913_track_files);
            }
            if (Audio146913_PlaylistManager.isLoading(this))
            {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives the colours from the toolbar theme; onToolbarSwatchReady may apply them again
        // with a real colour.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are built once per id and kept by the activity, while onPrepareDialog runs
     * before every showing; removeDialog discards one so the next show builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Both OK and cancel clear the flag, so a later save does not ask for the
                        // dialog to come back.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels a running fetch, and the dialog
                        // is removed so the next request starts a fresh one. With no task running,
                        // the cancel leaves the fields as they are.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the menu, keeps the share item as an always-shown action when shareMenuVisible, and
     * keeps the refresh item only when refreshPending. An animation parked in progressPending is
     * replayed once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshPending)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and stops the blinker so no tick touches the destroyed views, then
     * drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items whose case leaves wasHandled false fall through to super, and this method returns what
     * super returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean wasHandled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // With no playlist or no current track, a toast explains why the list does not
                // move.
                if ((playlist != null) && (playlist.getCurrentIndex() >= 0))
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                wasHandled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when the PLAYLIST_EXPANDED broadcast arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio146913");
                Analytics.logEvent("Audio", "Refresh", null);
                wasHandled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat entries act only with a playlist; without one they are passed to
                // super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                    break;
                }
                wasHandled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                    break;
                }
                wasHandled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                    break;
                }
                wasHandled = false;
                break;

            case R.id.share:
            {
                String text = "";
                // With a track loaded in the service, the share text is listening_to with the
                // now-playing text, unless that is empty or no_track; a remote item adds its uri.
                // Without a service track, the playlist's current item is described instead, and
                // the app name is the last fallback.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String currTrackName = audioService.getNowPlayingText();
                    if ((currTrackName != null) && (currTrackName.length() > 0) &&
                            !currTrackName.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, currTrackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                wasHandled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // The shuffle entries apply their mode and still leave wasHandled false, so super
                // also sees the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                wasHandled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                wasHandled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                wasHandled = true;
                break;

            default:
                wasHandled = false;
                break;
        }
        if (!wasHandled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so the next refreshPlaylistView can scroll
        // back to it.
        savePosition();
        retainedInstance = false;
    }

    /**
     * For the info dialog, each section (title, artist, album, year, status, description) is
     * filled from the trackInfo fields. A section with empty text hides its heading, line and text
     * together. For the progress dialog, this is where the background fetch for pendingItem
     * starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // Nothing is filled when the dialog is not meant to show or its view is missing.
            if (!showingTrackInfo || (trackInfoView == null))
            {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                // An empty or missing title shows the track_has_no_title text instead.
                titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            // Artist, album, year, status and description all follow this one pattern; only the
            // text source differs.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null)
                {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null)
                {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the previous scroll position.
                    //
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The scroll is posted so it runs after the dialog's layout pass; a scroll
                        // before layout would be clamped to a view of zero height.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live items fetch stream status through MetadataFetchTask when isNewBadHtml
                // reports the uri as new; otherwise the dialog opens at once with an empty result.
                if (item.source.isLive())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingItem = item;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio146913ResultListener(this, item));
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }

                pendingItem = item;
                MetadataListener listener = new Audio146913MetadataListener(this, item);
                // Bundled assets are opened through the asset manager and read by AssetInfoTask;
                // other items go to FileInfoTask with their uri.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // Example: folder "Audio146913/playlist_560757_57219_146913" and uri
                        // "track1.mp3" give "Audio146913/playlist_560757_57219_146913/track1.mp3";
                        // a null or empty folder leaves just "track1.mp3".
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // A failed open clears the pending fields and posts the error runnable, so
                        // the progress dialog does not wait for a task that never started.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio146913ErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask urlTask = new FileInfoTask(listener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item, for example after a restore lost it, the progress dialog is
            // dismissed with a toast.
            if (handler != null)
            {
                handler.post(new Audio146913ToastRunnable(this));
            }
            // This event is logged only for the missing-item case.
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Before each menu display, the shuffle and repeat submenus get the entry checked that matches
     * the stored modes; anything other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                int menuId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = submenu.findItem(menuId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not, including codes handled
        // by super.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists react. EXPANDED status builds the playlist again from
        // resources, SAVED reloads the JSON file with a one-day age limit, and any other status
        // does nothing.
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio146913_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the framework retains state across a configuration change; onPause clears it
        // again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keys here mirror the reads in onCreate; changing one name without the other loses that
        // value on restore.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // field keeps its last value without being written.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a binding already exists or is pending, binds the cache
     * service, registers the four local receivers that are not yet registered, and redraws the
     * player.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamPreference = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted)
        {
            // serviceStarted is set before binding, so a second onStart before the connection
            // arrives does not bind again.
            serviceStarted = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps055.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE", 0);
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps055.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.E.L.I.lab.dev3939.andapps055.Audio146913.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio146913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio146913.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio146913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio146913.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps055.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Before the connection arrives this shows the idle state; onServiceConnected refreshes
        // again once the service is there.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving it, cancels the cache
     * task, unbinds both services, unregisters the receivers, drops the cached views and stops the
     * refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio146913_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceStarted)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so that the next setTrackTitle or refreshPlayerUi looks the views up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 as background means no swatch colour, so the media controls keep their background. The
     * text colour goes to applyThemeColors, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout mediaLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaLayout != null)
            {
                mediaLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart and unregistered in onStop for the RINGTONE_SET and ERROR actions of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Neither result needs handling here.
            //
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes and pass it to the service; NOT_LOADED falls back to
     * expanding from resources. ERROR stops the animation only for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps055.Audio146913.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before the playlist is replaced, against the old playlist. A service
                // with no playlist also counts, so the new list is pushed when the service had
                // nothing or had the old list.
                boolean isServicePlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the modes first.
                //
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio146913_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Apply the modes.
                    //
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Configure the audio service with the new playlist.
                    //
                    syncServicePlaylist(playlist);
                    // refreshPlaylistView also runs a pending auto-play, which waited for a
                    // playlist to exist.
                    refreshPlaylistView();
                    updateModeIcons();
                    // After a load the playlist is saved back through the manager. The EXPANDED
                    // branch does not, because expandPlaylist already asked the manager to save
                    // after expanding.
                    savePlaylist();

                    if (isServicePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayerUi();

                    // If we're paused, we need to start blinking the current time.
                    //
                    if ((audioService != null) && isPlayingPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }

            else if ("com.E.L.I.lab.dev3939.andapps055.Audio146913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // The playlist wasn't loaded, so expand it again.
                //
                expandPlaylist();
            }

            else if ("com.E.L.I.lab.dev3939.andapps055.Audio146913.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean isServicePlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the modes first.
                //
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio146913_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Apply the modes.
                    //
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Configure the audio service with the new playlist.
                    //
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (isServicePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The animation stops even when the manager produced no playlist.
                stopRefreshAnimation();
            }

            else if ("com.E.L.I.lab.dev3939.andapps055.Audio146913.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
                // The playlist was saved to a file.
                //
            }

            else if ("com.E.L.I.lab.dev3939.andapps055.Audio146913.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusExtra = intent.getStringExtra(
                        "com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.STATUS");
                if (statusExtra != null)
                {
                    // The status arrives as an enum name; only ERROR_EXPANDING needs action, since
                    // only expansion runs the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A cache state changed: the rows show it at once.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns service broadcasts into UI updates, but only while the service plays this activity's
     * playlist; broadcasts about another playlist are dropped before any action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                // We are not currently playing this playlist.
                //
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps055.broadcast.STATE_CHANGED".equals(action))
            {
                String serviceState = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE", 0);
                // Preparing shows the upcoming title and the pause button with the time at 0:00;
                // Stopped resets the bar and shows play; Playing does a full refresh; Paused shows
                // play and starts blinking the time. Rows are redrawn after every state.
                switch (AudioService.PlaybackState.valueOf(serviceState))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than no_track,
                        // so the idle placeholder stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps055.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the seekbar position.
                //
                if (seekBar != null)
                {
                    // A missing extra counts as position 0.
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps055.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and the title shows
                // something other than no_track, the text is blanked, matching the Stopped
                // handling above.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.E.L.I.lab.dev3939.andapps055.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do when the track changes.
                //
            }
            else if ("com.E.L.I.lab.dev3939.andapps055.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    // The error message replaces the title; a missing message leaves the title
                    // unchanged.
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks up to date.
    //
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Assigned before execute; every field read in doInBackground goes through this reference.
         */
        Audio146913 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Runs on a background thread and reads the playlist, the services and their state
            // through the activity.
            Playlist currentPlaylist = activity.playlist;
            boolean listChanged = false;
            if ((currentPlaylist != null) && (activity.cacheService != null))
            {
                // cacheEnabled holds NetworkSettings.isWifiOnly(); cached flags survive only while
                // it is true and the file exists.
                boolean cacheEnabled = NetworkSettings.isWifiOnly();
                boolean downloadAllowed = NetworkSettings.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean playingCurrList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // curItem matters only when playingCurrList is true, because both checks that
                    // use isCurrItem also test playingCurrList.
                    AudioItem curItem = playingCurrList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    // The loop checks for cancellation before each track, so onStop's cancel ends
                    // it between items.
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String itemUri = item.uri;
                        boolean isCurrItem = item.isSameAs(curItem);
                        // Only tracks the cache service knows about are reconciled. The cached
                        // flag is dropped when caching is disabled or the file is gone. A
                        // DOWNLOADED entry becomes cached when its file exists, and otherwise it
                        // is reset to NONE.
                        if (activity.cacheService.hasItem(itemUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                            if (cacheItem.cached)
                            {
                                // Remove the cached flag if the local cache file is gone.
                                //
                                if (!(cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)))
                                {
                                    activity.cacheService.setItemFlag(itemUri, false);
                                    listChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName))
                                {
                                    activity.cacheService.setItemFlag(itemUri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }

                            CacheItem.CacheState curState = cacheItem.state;
                            // Queued items start downloading once downloads are allowed, provided
                            // they are cacheable and not live.
                            if (downloadAllowed && (curState == CacheItem.CacheState.QUEUED))
                            {
                                // See if we are now allowed to download this queued item.
                                //
                                if (item.isCacheable() && !item.source.isLive())
                                {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if (((curState == CacheItem.CacheState.PLAYING) ||
                                     (curState == CacheItem.CacheState.STREAMING)) &&
                                     (!playingCurrList || !isCurrItem))
                            {
                                // This item isn't really playing.
                                //
                                activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                listChanged = true;
                            }
                        }

                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves the status
                        // as it is.
                        if (playingCurrList && isCurrItem)
                        {
                            // We are playing this item.
                            //
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                listChanged = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the cached flag and the DOWNLOADED state are
                    // reconciled; playback states are left alone.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String itemUri = item.uri;
                        if (activity.cacheService.hasItem(itemUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                            if (cacheItem.cached)
                            {
                                if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName))
                                {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(itemUri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName))
                                {
                                    activity.cacheService.setItemFlag(itemUri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                            }
                            listChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // The boxed result reaches onPostExecute, which decides from it whether to redraw.
            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean listChanged = (Boolean) result;
            // Rows are redrawn on the UI thread only when the task was not cancelled and at least
            // one status changed.
            if (!isCancelled() && listChanged && (activity.playlistView != null))
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
