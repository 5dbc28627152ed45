/*
 * Tests AudioService through the intents a screen or notification sends: each intent goes to
 * startService, then AndroidHost.runServices delivers it. The receiver records every broadcast in
 * heard as its action suffix followed by any STATE, NOW_PLAYING_TEXT, SEEK_POSITION and
 * ERROR_MESSAGE extras, in that order, and also keeps each state alone in states. The playlist
 * holds an asset tone at index 0 and a remote file at index 1, and only reaches the service when a
 * test sets it. Playback uses Robolectric's media player shadow, so tracks end by advancing the
 * main looper 61 seconds. Two tests cover download-then-play, where the service loads its playlist
 * from a saved file.
 */
package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefix shared by actions and extras, e.g. P + "extra.TRACK_INDEX".
     */
    private static final String P = "com.E.L.I.lab.dev3939.andapps055.";
    /**
     * A screen class name. It serves as the playlist id and is the class a notification tap must
     * open.
     */
    private static final String SCREEN = P + "Audio146913";
    private static final String REMOTE = "http://localhost:8089/remote.mp3";

    private final List<String> heard = new ArrayList<String>();
    /**
     * States in order, so a test can compare the whole sequence of states apart from other
     * broadcasts.
     */
    private final List<String> states = new ArrayList<String>();
    private Context app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception
    {
        AndroidHost.setUp();
        app = AndroidHost.app();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // For example, the state-change action with a Playing extra becomes "STATE_CHANGED
                // Playing".
                String heardAs = intent.getAction().substring(P.length() + "broadcast.".length());
                for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(P + "extra." + extra)) {
                        heardAs += " " + intent.getExtras().get(P + "extra." + extra);
                    }
                }
                if (intent.hasExtra(P + "extra.STATE")) {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                }
                heard.add(heardAs);
            }
        }, filter);
        service = (AudioService) AndroidHost.services.get(AudioService.class);
        playlist = new Playlist.PlaylistBuilder(SCREEN, "Audio 146913")
                .addTracks(new String[] {"tone.mp3", REMOTE}, new String[] {"Tone", "Remote"},
                        new String[] {"", ""}, new String[] {"asset", "file"});
        // Asset paths resolve under this folder, the same shape as the screen tests' tone paths.
        playlist.folder = "Audio146913/playlist_560757_57219_146913";
    }

    @After
    public void tearDown()
    {
        AndroidHost.tearDown();
    }

    @Test
    public void playPlaysTheTrackAtTrackIndexWithANotification() throws Exception
    {
        service.setPlaylist(playlist);
        play(1);
        AndroidHost.await(() -> service.isPlaying());
        // One play gives the track change, the text, then Preparing and Playing, in that order.
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Remote, STATE_CHANGED Preparing, STATE_CHANGED Playing]",
                heard.toString());
        assertEquals(REMOTE, service.getCurrentItem().uri);

        // While playing, the service's notification has id 1 and shows the track title.
        Notification notification = notifications().getNotification(1);
        assertEquals("Remote", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, tap.getComponent().getClassName());
        // The tap intent opens the playlist's screen and marks that it came from the notification.
        assertTrue(tap.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void buttonsPauseSeekResumeSkipAndStop() throws Exception
    {
        service.setPlaylist(playlist);
        // A play action with no track index starts the playlist's current track.
        press(service.getPlayAction());
        AndroidHost.await(() -> service.isPlaying());
        press(service.getPauseAction());
        // Pause takes effect without waiting.
        assertTrue(service.isPaused());
        service.seekTo(30000);
        // The seek is reported with its position in milliseconds.
        AndroidHost.await(() -> heard.contains("POSITION_CHANGED 30000"));
        press(service.getPlayAction());
        // Resuming goes straight to Playing, with no Preparing, as the states list shows.
        assertTrue(service.isPlaying());
        press(service.getNextAction());
        AndroidHost.await(() -> service.isPlaying());
        assertEquals("Remote", service.getNowPlayingText());
        press(service.getPreviousAction());
        AndroidHost.await(() -> service.isPlaying());
        assertEquals("Tone", service.getNowPlayingText());
        press(service.getStopAction());
        assertEquals("[Preparing, Playing, Paused, Playing, Preparing, Playing, Preparing, Playing, Stopped]",
                states.toString());
        // Stopping removes notification 1.
        assertNull(notifications().getNotification(1));
    }

    @Test
    public void completionMovesOnByRepeatMode() throws Exception
    {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        AndroidHost.await(() -> service.isPlaying());
        finishTrack();
        // ONE_TRACK replays the same track, so the index stays at 1.
        assertEquals(1, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        // ALL_TRACKS wraps from the last track, 1, back to 0.
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        // OFF moves from 0 to the next track, 1.
        assertEquals(1, playlist.getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // With OFF on the last track, its end stops the service instead of wrapping.
        assertTrue(service.isStopped());
        assertEquals("STATE_CHANGED Stopped", heard.get(heard.size() - 1));
    }

    @Test
    public void aRemoteTrackThatKeepsFailingIsRetriedTwiceThenReported() throws Exception
    {
        // Each attempt fails shortly after the track starts.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60000, 10);
        // MediaInfo(60000, 10) is a 60 s track with a 10 ms preparation delay, and the error fires
        // 100 ms into playback.
        broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), broken);
        service.setPlaylist(playlist);
        play(1);
        AndroidHost.await(() -> heard.contains("ERROR Unable to play Remote"));
        // The first attempt and two retries each give Preparing and Playing, then the service
        // stops.
        assertEquals("[Preparing, Playing, Preparing, Playing, Preparing, Playing, Stopped]", states.toString());
        assertEquals("ERROR Unable to play Remote", heard.get(heard.size() - 1));
    }

    @Test
    public void downloadThenPlayLoadsThePlaylistAndPlaysTheDownloadedCopy() throws Exception
    {
        // Saves the playlist under the file name that deferredPlay's load intent names.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio146913_playlist.json");
        AudioCacheService cache = (AudioCacheService) AndroidHost.services.get(AudioCacheService.class);
        cache.switchFile("audio_cache.dat");
        AndroidHost.runServices();

        // The song is not cached yet, so it downloads first and then sends the deferred play.
        assertTrue(cache.startDownload(REMOTE, false, true, deferredPlay()));
        AndroidHost.await(() -> service.isPlaying());
        assertEquals("Remote", service.getNowPlayingText());
        // Not streaming, so the downloaded copy is what plays.
        assertFalse(service.isStreaming());
        assertEquals(SCREEN, service.getPlaylist().id);
        // The service loaded its own playlist from the file: same id, but a different object.
        assertNotSame(playlist, service.getPlaylist());
    }

    @Test
    public void downloadThenPlayWithoutAPlaylistReportsAnError() throws Exception
    {
        // No playlist file was saved in this test and the service has no playlist, so only an
        // error is broadcast.
        deferredPlay().send();
        AndroidHost.await(() -> !heard.isEmpty());
        assertEquals("[ERROR No playlist is available.]", heard.toString());
    }

    /** What a screen's "Download and play" builds for track 1 of its playlist. */
    private PendingIntent deferredPlay()
    {
        // The extras give the track, the playlist id and a load intent, so the service can rebuild
        // the playlist when it has none.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", SCREEN)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio146913_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Remote")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio146913_PlaylistManager.createLoadIntent(app, "Audio146913_playlist.json"), 0));
        return PendingIntent.getService(app, 2, play, 0);
    }

    /** A tap on a playlist row. */
    private void play(int index) throws Exception
    {
        // Only the index is sent, so the service plays from the playlist it already holds.
        send(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
    }

    private void send(Intent intent) throws Exception
    {
        app.startService(intent);
        // startService only queues the intent, and runServices delivers it.
        AndroidHost.runServices();
    }

    private void press(String action) throws Exception
    {
        send(new Intent(action, null, app, AudioService.class));
    }

    /** Plays the current 60 s track to its end and waits until the next one plays. */
    private void finishTrack() throws Exception
    {
        // Marks where new broadcasts begin, so an earlier TRACK_CHANGED cannot satisfy the wait.
        int changes = heard.size();
        // Moves time past the 60 s track length so that completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AndroidHost.await(() -> heard.subList(changes, heard.size()).contains("TRACK_CHANGED") && service.isPlaying());
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications()
    {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
