/*
 * Owns one MediaPlayer and drives it from start commands: PLAY picks a track of the current
 * playlist or first finds the requested playlist, while the other actions act on the current
 * state. A track goes through startCurrent, prepare, prepareAsync and onPrepared, and on
 * completion the playlist advances or playback stops; errors retry remote tracks. Only setState
 * changes the state field; it also copies the state into the playlist, broadcasts it and keeps the
 * foreground notification in step. Bound screens read through the getters, and playlist managers
 * reach the running instance through static hooks that post to the main thread.
 */
package com.E.L.I.lab.dev3939.andapps055;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind to it with any action and start it
 * with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps055.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Counts retries after the first attempt.
     */
    private static final int MAX_RETRIES = 2;

    // The running service, for the static hooks the playlist managers call.
    private static volatile AudioService instance;
    // The playlist a manager loaded last; a download-then-play request for it needs no new load.
    private static volatile Playlist loadedPlaylist;

    /**
     * startCurrent resets this to 0, so each track gets its own retries; a retry itself never
     * resets it.
     */
    public volatile int retryCount;
    /**
     * Set while a download-then-play request waits for its playlist and cleared once it plays or
     * fails, so a late load or failure broadcast is ignored.
     */
    private volatile boolean autoStart;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";
    /**
     * getRepeatMode uses this only while no playlist is set; setRepeatMode keeps it equal to the
     * playlist's mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Overwritten by each PLAY request and echoed back in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onPlay for playPending; pendingTitle may be null.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;

    // Drops a download-then-play request whose playlist could not be loaded.
    private final BroadcastReceiver loadFailureReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Unregistering first makes the receiver act at most once per request. It never reads
            // the intent, which lets onPlay call it directly with null.
            broadcastManager.unregisterReceiver(this);
            if (autoStart)
            {
                autoStart = false;
                sendError(getString(R.string.error_no_playlist));
            }
        }
    };

    public static void onPlaylistLoaded(final Playlist p)
    {
        // Stored before the post, so a PLAY that arrives later finds this playlist without a new
        // load.
        loadedPlaylist = p;
        // Managers may call this from any thread. The post moves playPending onto the main thread,
        // where the service's own callbacks run, and instance is read only when the post runs, so
        // a service destroyed in the meantime is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                if (service != null)
                {
                    service.playPending(p);
                }
            }
        });
    }

    public static void onPlaylistExpanded(Playlist old)
    {
        Playlist loaded = loadedPlaylist;
        // The stale copy is dropped, so a later request for that id goes through a new load
        // instead of playing the old object.
        if ((loaded != null) && loaded.isSamePlaylist(old))
        {
            loadedPlaylist = null;
        }
    }

    // The path of a complete downloaded copy of the track, or null.
    static String getCachedPath(String uri)
    {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // The flag alone is not enough: if the file is gone, null is returned and the track
        // streams from its URL.
        if ((map != null) && map.isCached(uri) && new File(map.getPath(uri)).exists())
        {
            return map.getPath(uri);
        }
        return null;
    }

    static String getAssetPath(String folder, String fileName)
    {
        // For example, folder "music" and "a.mp3" give "music/a.mp3", while a null or empty folder
        // gives "a.mp3".
        return (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set first so onPlaylistLoaded can find the service; onDestroy clears it.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy()
    {
        instance = null;
        broadcastManager.unregisterReceiver(loadFailureReceiver);
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        Playlist pl = playlist;
        if (ACTION_PLAY.equals(action))
        {
            onPlay(intent);
        }
        else if (ACTION_PAUSE.equals(action) && (state == PlaybackState.Playing))
        {
            // PAUSE does nothing unless the player is playing; Preparing and Paused are left
            // alone.
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_NEXT.equals(action) && (pl != null) && pl.next(Playlist.AdvanceReason.MANUAL))
        {
            // NEXT and PREVIOUS start the new current track only when the playlist reports that it
            // moved; otherwise the command is ignored.
            startCurrent();
        }
        else if (ACTION_PREVIOUS.equals(action) && (pl != null) && pl.previous())
        {
            startCurrent();
        }
        // The system does not restart the service after killing it; a new start command is needed.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent)
    {
        // Each PLAY request sets the player type, which is 0 when the extra is absent.
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        Playlist pl = playlist;
        // Without TRACK_INDEX, the current track of the current playlist plays again, or track 0
        // when there is no playlist.
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", (pl != null) ? pl.getCurrentIndex() : 0);
        String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        if (id == null)
        {
            play(index);
            return;
        }
        // Download then play: the track belongs to the owner's playlist, which may have to be
        // loaded through its manager first.
        pendingPlaylistId = id;
        pendingIndex = index;
        pendingTitle = intent.getStringExtra(PREFIX + "extra.TITLE");
        autoStart = true;
        // The current playlist is preferred, then the one a manager loaded last; the next check
        // makes sure the fallback also has the requested id.
        Playlist known = ((pl != null) && id.equals(pl.id)) ? pl : loadedPlaylist;
        if ((known != null) && id.equals(known.id))
        {
            playPending(known);
            return;
        }
        String prefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
        // The manager's own prefix names its failure broadcasts, so this service needs no fixed
        // list of managers.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager would add the receiver a second time, so unregistering first keeps
        // a single registration when PLAY requests repeat.
        broadcastManager.unregisterReceiver(loadFailureReceiver);
        broadcastManager.registerReceiver(loadFailureReceiver, filter);
        try
        {
            // Success comes back later through onPlaylistLoaded, and failure through the filter
            // above.
            intent.<PendingIntent>getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT").send();
        }
        catch (PendingIntent.CanceledException e)
        {
            // A cancelled load intent counts as a failed load at once.
            loadFailureReceiver.onReceive(this, null);
        }
    }

    private void playPending(Playlist p)
    {
        // Ignores a load when no request is waiting or when the loaded playlist is a different
        // one.
        if (!autoStart || !pendingPlaylistId.equals(p.id))
        {
            return;
        }
        autoStart = false;
        broadcastManager.unregisterReceiver(loadFailureReceiver);
        playlist = p;
        // The list may have changed since the request, so a title that no longer matches its
        // index is looked up.
        int index = pendingIndex;
        AudioItem item = p.getItem(index);
        // For example, with pendingIndex 2 and pendingTitle "B" on ["B", "A", "C"], item 2 is "C",
        // so the loop finds "B" at 0 and index 0 is played. If no title matches, pendingIndex
        // stays, and a null title skips the search.
        for (int i = 0; (pendingTitle != null) && ((item == null) || !pendingTitle.equals(item.title))
                && (i < p.size()); i++)
        {
            if (pendingTitle.equals(p.getItem(i).title))
            {
                index = i;
                break;
            }
        }
        play(index);
    }

    private void play(int index)
    {
        Playlist pl = playlist;
        // A negative index such as -1 becomes 0.
        index = Math.max(index, 0);
        AudioItem item = (pl != null) ? pl.getItem(index) : null;
        if (item == null)
        {
            return;
        }
        // A track already loaded resumes when paused and goes on when playing or preparing.
        if (item.isSameAs(currentItem) && (state != PlaybackState.Stopped))
        {
            if (state == PlaybackState.Paused)
            {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        pl.setCurrentIndex(index);
        startCurrent();
    }

    private void startCurrent()
    {
        AudioItem item = playlist.getCurrentItem();
        currentItem = item;
        retryCount = 0;
        nowPlayingText = item.title;
        // Screens hear about the new track before preparation starts, so they can show its title
        // while Preparing.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        prepare(item);
    }

    // Asset tracks come from the playlist's folder, others from a downloaded copy or their URL.
    private void prepare(AudioItem item)
    {
        // MediaPlayer accepts setDataSource only in the idle state, and reset returns it there
        // from any state.
        player.reset();
        // Preparing already starts the foreground notification before the source is opened.
        setState(PlaybackState.Preparing);
        String cachedPath = item.isAsset() ? null : getCachedPath(item.uri);
        // An asset never streams; a remote track streams only when no usable downloaded copy
        // exists.
        streaming = !item.isAsset() && (cachedPath == null);
        try
        {
            if (item.isAsset())
            {
                AssetFileDescriptor afd = getAssets().openFd(getAssetPath(playlist.folder, item.uri));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The caller owns the descriptor, and MediaPlayer needs it only during
                // setDataSource, so it is closed right away.
                afd.close();
            }
            else
            {
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
            player.prepareAsync();
        }
        catch (Exception e)
        {
            // Any failure to open the source goes through onError, so remote tracks get the same
            // retries as for a playback error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop()
    {
        player.reset();
        setState(PlaybackState.Stopped);
        // Stopped removes the notification. stopSelf then ends the started service, though bound
        // screens keep it alive until they unbind.
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Playlist pl = playlist;
        // When the playlist reports no next track, playback stops.
        if ((pl != null) && pl.next(Playlist.AdvanceReason.COMPLETED))
        {
            startCurrent();
        }
        else
        {
            stop();
        }
    }

    // A remote track is tried again a few times before the error is reported.
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        AudioItem item = currentItem;
        // Assets are never retried. With MAX_RETRIES at 2, a failing URL is prepared three times
        // in all (the first try and two retries) before it stops.
        if (item.isRemote() && (retryCount < MAX_RETRIES))
        {
            retryCount++;
            prepare(item);
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
        stop();
        // Sent after Stopped, which blanks the screen's title, so the message stays visible.
        sendError(getString(R.string.unable_to_play, nowPlayingText));
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition()));
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        Playlist pl = playlist;
        if (pl != null)
        {
            // Copied into the playlist, where AudioListAdapter reads it through getPlaybackState.
            pl.playbackState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
        // The notification shows while preparing or playing, stays without the foreground state
        // while paused, and goes on stop.
        if ((newState == PlaybackState.Preparing) || (newState == PlaybackState.Playing))
        {
            // startForeground is called again for each Preparing and Playing, which also refreshes
            // the notification's title for a new track.
            startForeground(NOTIFICATION_ID, buildNotification(pl));
        }
        else
        {
            stopForeground(newState == PlaybackState.Stopped);
        }
    }

    // A tap reopens the screen that owns the playlist (its id is the screen's class name).
    private Notification buildNotification(Playlist pl)
    {
        // SINGLE_TOP reuses the screen when it is already on top instead of stacking a new copy,
        // and fromNotification tells it how it was opened.
        Intent intent = new Intent().setClassName(this, pl.id).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 is always reused, and FLAG_UPDATE_CURRENT puts the latest extras into
        // that one PendingIntent.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(pl.title)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    private void sendError(String message)
    {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent)
    {
        // An intent with a category matches only filters that list it, so receivers must add
        // CATEGORY_DEFAULT to their filters, as onPlay does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets a bound screen set or clear a waiting request; playPending acts only while this is
     * true.
     */
    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack()
    {
        return isPlaying() || isPaused();
    }

    public boolean isStreaming()
    {
        return streaming;
    }

    /**
     * Returns -1 while Preparing or Stopped, when the player has no duration to give.
     */
    public int getDuration()
    {
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getCurrentPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms)
    {
        // Seeks while preparing or stopped are dropped, and a completed seek is announced by
        // onSeekComplete.
        if (hasTrack())
        {
            player.seekTo(ms);
        }
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        Playlist pl = playlist;
        return (pl != null) ? pl.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        repeatMode = mode;
        Playlist pl = playlist;
        if (pl != null)
        {
            pl.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        Playlist pl = playlist;
        return (pl != null) ? pl.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action strings are private, so screens get them here to build start intents.
     */
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }
}
