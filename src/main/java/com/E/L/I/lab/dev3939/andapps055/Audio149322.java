/*
 * Drives a screen that shows an audio playlist and controls its playback. It builds or obtains a
 * Playlist, shows it through an AudioListAdapter in a RecyclerView, and steers AudioService with
 * intents while reading its state through a bound reference. Playlists that Playlist.isExpandable
 * accepts are loaded or expanded by Audio149322_PlaylistManager, which hands the result back
 * through its static current playlist and a PLAYLIST_LOADED or PLAYLIST_EXPANDED local broadcast;
 * other playlists are built at once from resource arrays. onStart binds AudioService and
 * AudioCacheService and registers four local receivers, and onStop saves, unbinds and unregisters
 * them, so receiver callbacks only run between the two. Shuffle and repeat modes live in a named
 * preferences file and are pushed to both the local and the service playlist, while context-menu
 * actions cover track info, sharing, cache downloads and setting a track as ringtone, notification
 * or alarm sound.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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

import com.E.L.I.lab.dev3939.andapps055.AudioService.PlaybackState;
import com.E.L.I.lab.dev3939.andapps055.CacheItem.CacheState;
import com.E.L.I.lab.dev3939.andapps055.Playlist.AdvanceReason;
import com.E.L.I.lab.dev3939.andapps055.Playlist.PlaylistBuildMode;
import com.E.L.I.lab.dev3939.andapps055.Playlist.PlaylistBuilder;
import com.E.L.I.lab.dev3939.andapps055.Playlist.RepeatMode;
import com.E.L.I.lab.dev3939.andapps055.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is both the adapter's row-click and context-menu listener and the click listener
 * for the player buttons, which onClick tells apart by view id.
 */
public class Audio149322 extends AndromoActivity
		implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Name of the SharedPreferences file that holds the shuffle and repeat modes; it is separate
	 * from the activity's getPreferences file, which holds scroll position and playback state.
	 */
	private static final String sAudioActivityPrefs = "com.E.L.I.lab.dev3939.andapps055.AudioActivity";
	private static final String sRepeatModePrefsKey = "REPEAT_MODE";
	private static final String sPlaylistModePrefsKey = "PLAYLIST_MODE";
	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the track
	 * info dialog and the indeterminate progress shown while metadata is fetched.
	 */
	private static final int sDialogTrackInfo = 2;
	private static final int sDialogGettingTrackInfo = 3;


	/**
	 * Action and extra names shared with SetRingtoneService; setAsSound uses the last three to
	 * pass the item, its playlist folder and the RingtoneManager sound type.
	 */
	private static final String SET_RINGTONE_ACTION_RINGTONE_SET = "com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.RINGTONE_SET";
	private static final String SET_RINGTONE_ACTION_ERROR = "com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.ERROR";
	private static final String SET_RINGTONE_ACTION_RINGTONE_TYPE = "com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.RINGTONE_TYPE";
	private static final String SET_RINGTONE_ACTION_AUDIO_ITEM = "com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.AUDIO_ITEM";
	private static final String SET_RINGTONE_ACTION_AUDIO_FOLDER = "com.E.L.I.lab.dev3939.andapps055.SetRingtoneService.AUDIO_FOLDER";

	/**
	 * Extra carrying the position in POSITION_CHANGED broadcasts; the value goes unchanged to the
	 * seek bar and through TimeFormatter to the current-time label.
	 */
	private static final String PROGRESS_ACTION_EXTRA_SEEK_POSITION = "com.E.L.I.lab.dev3939.andapps055.extra.SEEK_POSITION";

	/**
	 * Extras of the play intents sent to AudioService: the track's index in the playlist and a
	 * player type, which this activity sends as 0 wherever it sets it.
	 */
	private static final String NEW_TRACK_ACTION_EXTRA_TRACK_INDEX = "com.E.L.I.lab.dev3939.andapps055.extra.TRACK_INDEX";
	private static final String NEW_TRACK_ACTION_EXTRA_PLAYER_TYPE = "com.E.L.I.lab.dev3939.andapps055.extra.PLAYER_TYPE";



	/**
	 * Launch extra read only on a fresh start in onCreate; a value of 0 or more becomes
	 * autoPlayTrack and is played once both the playlist and the service are available.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Key under which progressPending is saved, so a refresh spinner that was due when the
	 * activity went away is started again once the options menu exists.
	 */
	private static final String BUNDLE_KEY_REFRESH = "StartProgressWhenActionReady";
	private static final String BUNDLE_KEY_REFRESH_NEEDED = "NeedRefreshAction";
	private static final String BUNDLE_KEY_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent activity
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();


	/**
	 * Registered in onStart for the ringtone-set and error actions and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Neither the "ringtone set" nor the error broadcast needs handling here
		}
	}
	private SetRingtoneReceiver ringtoneReceiver;

	//********************************************************************************************

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Registered in onStart for the cache STATUS_CHANGE broadcast and unregistered in onStop.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A cache state changed: the rows show it at once.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}


	/**
	 * Handles player broadcasts from AudioService. Each action is ignored unless the bound service
	 * is playing this activity's playlist, so a service busy with another playlist never changes
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null) return;
			String action = intent.getAction();
			if (action == null) return;
			// isServicePlayingPlaylist is false while audioService or playlist is null, so nothing
			// below runs before the player connection has completed.
			if (!isServicePlayingPlaylist()) return;

			if ("com.E.L.I.lab.dev3939.andapps055.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.STATE");
				int playerType = intent.getIntExtra(NEW_TRACK_ACTION_EXTRA_PLAYER_TYPE, 0);
				// PlaybackState.valueOf throws if the STATE extra is missing or names no constant.
				switch (PlaybackState.valueOf(stateString))
				{
					// Paused shows the play button and starts blinking the current time; Playing
					// refreshes the seek bar and times before showing pause and stopping the
					// blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null) blinkHelper.start();
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Preparing resets the position display to 0:00 and already shows the pause
					// button, since a track is about to start.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// The seek bar is looked up again here because onStop sets the field to null.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked unless it already shows the no-track text, so a
						// stopped player drops a stale track name but keeps that message.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
				}
				// Rows are redrawn after every state change so the list reflects the new player
				// state.
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps055.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Position updates move the seek bar only once it exists; the same value is
					// formatted for the current-time label.
					int seekPosition = intent.
							getIntExtra(PROGRESS_ACTION_EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track string. A non-empty text is replaced
				// by an empty one when the service is stopped and the title is not already the
				// no-track string, matching the Stopped case above.
				if (text != null && text.length() != 0)
				{
					if (audioService != null &&
							audioService.getPlaybackState() == PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if ("com.E.L.I.lab.dev3939.andapps055.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.E.L.I.lab.dev3939.andapps055.broadcast.ERROR".equals(action))
			{
				// A player error replaces the track title, and through setTrackTitle also becomes
				// the saved statusText.
				String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;


	//********************************************************************************************

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles results of the requests sent by loadPlaylist, expandPlaylist and savePlaylist.
		 * The playlist itself is not in the intent; it is read from the manager's static current
		 * playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null) return;
			String action = intent.getAction();
			if (action == null) return;

			if ("com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// True when the service has no playlist or is on this activity's previous
				// playlist; only then is the service switched to the new one below. It stays false
				// while audioService is null, so the audioService calls guarded by it never run
				// without a service.
				boolean wasPlayerWatchingThisPlaylist = false;
				if (audioService != null)
				{
					Playlist playlist = audioService.getPlaylist();
					if (playlist == null ||
							playlist.isSamePlaylist(Audio149322.this.playlist))
						wasPlayerWatchingThisPlaylist = true;
				}
				// The modes are read from preferences before the playlist is replaced and then
				// stamped on the new one, so the stored user choice wins over whatever the loaded
				// playlist carried.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();


				Playlist savedPlaylist = Audio149322_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries the service's current track into the new playlist and hands it over
					// before the adapter is refreshed with it.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the LOADED path saves again, writing the loaded playlist with the
					// stored modes back to PLAYLIST_FILENAME.
					savePlaylist();
					if (wasPlayerWatchingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateControls();
					// If the service is paused on this playlist the time label blinks, as it does
					// after a fresh connection.
					if (audioService != null && isServicePlayingPlaylist())
					{
						if (audioService.getPlaybackState() == PlaybackState.Paused)
						{
							if (blinkHelper != null)
								blinkHelper.start();
						}
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When nothing could be loaded the playlist is rebuilt by expansion; its result
				// arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as for a loaded playlist, except no save is requested here,
				// because expandPlaylist already asks the manager to save after expanding, and the
				// spinner is hidden even when no playlist came back.
				boolean wasPlayerWatchingThisPlaylist = false;
				if (audioService != null)
				{
					Playlist playlist = audioService.getPlaylist();
					if (playlist == null ||
							playlist.isSamePlaylist(Audio149322.this.playlist))
						wasPlayerWatchingThisPlaylist = true;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist savedPlaylist = Audio149322_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (wasPlayerWatchingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshItem();
			}
			else if ("com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws if the status names no PlaylistStatus constant. Only
					// ERROR_EXPANDING has a visible effect: the refresh spinner stops.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}

		}
	}
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Contents of the track info dialog; onSaveInstanceState saves them and onCreate restores
	 * them, so a recreated dialog shows the same text at the same scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; a value restored in onCreate marks the activity as
	 * recreating, which forces a playlist load with no age limit.
	 */
	AudioItem pendingTrackItem;
	private PendingTrackInfo pendingInfoItem;
	/**
	 * Task started by onPrepareDialog for the progress dialog; cancelling that dialog or
	 * destroying the activity cancels it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * True while the track info dialog is open; both its OK button and cancelling it set this back
	 * to false.
	 */
	boolean showingTrackInfo;
	/**
	 * isNewHtml returns false for a URL equal to this value, which makes live items skip the
	 * metadata fetch and show empty info.
	 */
	volatile String lastBadHtml; // Last bad page


	/**
	 * Reset to false in onCreate; when true, refreshAdapter or the player connection plays track 0
	 * once and then clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it only for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * Result of Playlist.isExpandable for this activity's resource arrays; decides whether the
	 * playlist comes through the manager and whether onStop and onRestart save or reload it.
	 */
	private boolean playlistExpandable;

	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;


	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshItem ran before refreshMenuItem existed; onCreateOptionsMenu then starts
	 * the spinner and the flag is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * The playlist on screen; it can be replaced by the service's copy of the same playlist on
	 * connection or by the manager's after a load or expansion.
	 */
	private Playlist playlist;


	int appNameResId = -1;

	/**
	 * Ringtone request in progress: the request code (1 to 3) and the track position, -1 when
	 * none. They outlive the asynchronous permission dialog and settings screen, and each end of
	 * the flow sets both back to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;



	/**
	 * Reads the stored mode, defaulting to SEQUENTIAL when none is stored. The fallbacks to the
	 * playlist, the service and SEQUENTIAL are reached only when getPrefs returns null; a stored
	 * name that matches no constant makes valueOf throw.
	 */
	private ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		ShuffleMode result = null;
		if (prefs != null)
		{
			String modeName = prefs.getString(
					sPlaylistModePrefsKey, ShuffleMode.SEQUENTIAL.name());
			result = ShuffleMode.valueOf(modeName);
		}

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Same lookup as getShuffleMode for the repeat mode, with OFF as both the stored default and
	 * the last fallback.
	 */
	private RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		RepeatMode result = null;
		if (prefs != null)
		{
			String modeName = prefs.getString(
					sRepeatModePrefsKey, RepeatMode.OFF.name());
			result = RepeatMode.valueOf(modeName);
		}

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, then updates the
	 * indicator, stores the mode and toasts the message if there is one. SHUFFLE reorders at once;
	 * SEQUENTIAL only sets the field, and this method itself does not reorder anything.
	 */
	private void setShuffleMode(ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				servicePlaylist.shuffleMode = mode;
				if (mode == ShuffleMode.SHUFFLE)
				{
					// Shuffling the service's playlist is skipped when isEqualTo reports
					// that it shares order with the local one, which was just shuffled above.
					if (playlist != null)
					{
						if (!servicePlaylist.isEqualTo(playlist))
							servicePlaylist.shuffle();
					}
					else servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(
						sPlaylistModePrefsKey,
						mode.name());
				// commit writes synchronously, so the next getShuffleMode call, for example from
				// onPrepareOptionsMenu, already reads the new value.
				ed.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Unlike shuffle, the service gets the repeat mode through its own setter instead of a field
	 * on its playlist.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(
						sRepeatModePrefsKey,
						mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon tinted with iconColor; SHUFFLE keeps the current drawable
	 * and tints it with accentColor, so on and off differ by color.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton)
				findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS show the plain repeat icon and ONE_TRACK the repeat-one icon; OFF ends
	 * tinted with iconColor and the other two with accentColor, because the filter set after the
	 * switch replaces the primary-color filter set in the ALL_TRACKS case.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Asks Audio149322_PlaylistManager to load PLAYLIST_FILENAME, allowing a saved file up to
	 * expiryMillis old. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long expiryMillis)
	{
		Intent loadIntent =
				new Intent(
						"com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.action.LOAD",
						null,
						this,
						Audio149322_PlaylistManager.class);
		loadIntent.putExtra(
				"com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra(
				"com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.MAX_AGE_MILLISECS",
				expiryMillis);

		this.startService(loadIntent);
	}

	/**
	 * Builds share text for a track. With a title, the non-empty artist, album and year follow in
	 * that order inside parentheses: title Song, artist Ann and year 1999 give Song (Ann, 1999).
	 * Remote items add a space and their uri. The result, even an empty one for a null item, is
	 * passed through the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String result = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					} else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			} else
			{
				// Items without a title fall back to their uri, or to an empty string when that is
				// empty too.
				String path = item.uri;
				if (path != null && path.length() > 0)
				{
					title = item.uri;
				}
				else
				{
					title = "";
				}
			}
			result = title;
		}

		result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * Storage-permission step of the ringtone flow, entered once system settings may be written.
	 * Type and position are stored first because a permission answer arrives later in
	 * onRequestPermissionsResult, where the type doubles as the request code. With the permission
	 * already held it calls setAsSound at once and clears the pending state.
	 */
	private void setRingtoneWithPermission(int type, int position)
	{
		pendingPermissionRequest = type;
		pendingPermissionTrack = position;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				String mesg = getString(R.string.file_save_permission_request);
				showConfirmDialog(mesg,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// The stored type is the request code, so
										// onRequestPermissionsResult knows which sound type to
										// set.
										ActivityCompat.requestPermissions(
												Audio149322.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									{
										// Declining, or any other button, ends the flow and clears
										// the pending request.
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
									}
									default:
									{
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						}
				);
			} else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else
		{
			// permission has been granted, continue as usual
			switch (type) {
				// Request codes 1 to 3 map to the ringtone, notification and alarm types of
				// RingtoneManager; any other value sets nothing.
				case REQUEST_CODE_SET_RINGTONE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_SET_NOTIFICATION_SOUND:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_SET_ALARM_SOUND:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * The listener tells the buttons apart by its which argument, BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE; dismissing the dialog without a button calls cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); below that no runtime grant is asked for
	 * here and true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing service
	 * counts as having a phone. The ringtone entry and the ringtone type in setAsSound both depend
	 * on it.
	 */
	private boolean hasPhone()
	{
		boolean result = true;
		TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null)
		{
			int phoneType = telephony.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		}
		return result;
	}

	/**
	 * Used when canWriteSettings is false. OK opens the system screen that grants this package
	 * write-settings access with request code 50; onActivityResult then resumes with the stored
	 * type and position.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingPermissionRequest = type;
		pendingPermissionTrack = position;
		// Explanation
		String mesg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(mesg,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps055"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							}
							default:
							{
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				}
		);
	}

	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * Sets up the controls, restores dialog and status state from a saved bundle, then gets the
	 * playlist one of three ways: leaves it to the manager while it is still loading or expanding,
	 * asks the manager to load an expandable playlist, or builds a fixed one from the resource
	 * arrays. Only the last way has a playlist and adapter before onCreate returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio149322_activity_title);

		// The control bar comes from a ViewStub; with the inflated id set to NO_ID the inflated
		// layout keeps its own id. If inflation yields no view the stub is hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(android.view.View.NO_ID);
			View controllersView = controlsStub.inflate();
			if (controllersView == null)
				controlsStub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// Several methods call recyclerView without a null check, so the layout has to contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks appNameResId as not yet set. The value is later passed to AppInfo.getAppName
		// for the share fallback.
		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);

		// A restored pendingTrackItem means a track info fetch was under way; recreating then
		// makes the playlist load below accept no saved file age.
		boolean recreating = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(
					BUNDLE_KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(
					BUNDLE_KEY_LAST_BAD_7_HTML);

			pendingTrackItem =
					savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
			if (pendingTrackItem != null)
				recreating = true;

			trackInfoTitle =
					savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum =
					savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist =
					savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
			trackInfoYear =
					savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast =
					savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription =
					savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY =
					savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);

			// The saved status text is shown at once, so the title survives recreation before the
			// service reconnects.
			statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// We might be waiting for a service connection when the
			// screen was rotated. If so, we need to kick off the progress ourselves.

			progressPending = savedInstanceState.getBoolean(
					BUNDLE_KEY_REFRESH, false);

			// Both flags are restored so the refresh item and the playlist source stay the same
			// after recreation, even while the manager is still busy.
			refreshNeeded = savedInstanceState.getBoolean(BUNDLE_KEY_REFRESH_NEEDED, false);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_EXPANDABLE, false);
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start; after recreation autoPlayTrack keeps its
		// default -1, so the launch track is not auto-played again.
		if ((intent != null) && (savedInstanceState == null))
		{
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			boolean autoPlay = intent.getBooleanExtra(
					"fromNotification", false);
		}

		autoPlayPending = false;
		// While the manager is busy its broadcast will deliver the playlist, so nothing is built
		// here; a running expansion shows the spinner.
		if (Audio149322_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Don't touch the playlist
			if (savedInstanceState == null)
			{
				// Before we had a chance to tell if expanding, so check now
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio149322_track_types,
						R.array.Audio149322_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio149322_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}
		else
		{
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Audio149322_track_types,
							R.array.Audio149322_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Max age is 0 when the track info dialog is shown or being fetched; otherwise 24
				// * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long expiryMillis = (showingTrackInfo || recreating ?
						0L : 24 * 60 * 60 * 1000L);
				loadPlaylist(expiryMillis);
			}
			else
			{
				// Non-expandable playlists are built at once from the four resource arrays, with
				// the class name as playlist id as in expandPlaylist.
				String folder = "Audio149322/" + "playlist_" + "560757_57219_149322";
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.folder = folder;
				PlaylistBuilder resourceBuilder = builder.withResources(
						this,
						R.array.Audio149322_track_files,
						R.array.Audio149322_track_titles,
						R.array.Audio149322_track_descriptions,
						R.array.Audio149322_track_types);
				resourceBuilder.buildMode = PlaylistBuildMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}

		// Hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)
				getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes applyToolbarColors take the accent from the toolbar theme.
		applyToolbarColors(-1);

	}


	/**
	 * Handles the return from the write-settings screen, request 50. If access is now granted and
	 * a request is pending, the ringtone flow continues at the storage-permission step; otherwise
	 * the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 &&
						pendingPermissionTrack != -1)
					setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

	}

	/**
	 * Dispatches the player buttons by view id. Play, pause and stop go to the service as intents;
	 * prev and next go to the service only when it is on this playlist, otherwise they move the
	 * local current index without starting playback.
	 */
	@Override
	public void onClick(View aView)
	{
		if (aView == null) return;
		int btnId = aView.getId();
		Intent playIntent = null;
		if (btnId == R.id.play)
		{
			// Play hands the local playlist to the service every time and resets retryCount. It
			// then starts at the playlist's current index; without a playlist it does nothing.
			if ((audioService != null) && (playlist != null))
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				playIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				// The local current index is sent, which prev and next may have moved while the
				// service was on another playlist.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra(NEW_TRACK_ACTION_EXTRA_TRACK_INDEX, trackIndex);
				playIntent.putExtra(NEW_TRACK_ACTION_EXTRA_PLAYER_TYPE, 0);
				this.startService(playIntent);
				getAudioEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio149322");
			}
		}
		else if (btnId == R.id.pause)
		{
			if (audioService != null)
			{
				playIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				this.startService(playIntent);
			}
		}
		else if (btnId == R.id.stop)
		{
			if (audioService != null)
			{
				playIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				this.startService(playIntent);
			}
		}
		else if (btnId == R.id.prev)
		{
			// Skipping while the service plays another playlist only moves this list's selection,
			// which the next Play then starts.
			if (isServicePlayingPlaylist())
			{
				// skip backwards
				Intent skipIntent = new Intent(
						audioService.getPreviousAction(), null, this, audioService.getClass());
				this.startService(skipIntent);
			}
			else
			{
				if (this.playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (btnId == R.id.next)
		{
			if (isServicePlayingPlaylist())
			{
				// skip forwards
				Intent skipIntent = new Intent(
						audioService.getNextAction(), null, this, audioService.getClass());
				this.startService(skipIntent);
			}
			else
			{
				if (this.playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (btnId == R.id.indicator_shuffle)
		{
			// The toggle reads the stored mode, so repeated taps alternate SHUFFLE and SEQUENTIAL
			// even when the local playlist is null.
			ShuffleMode mode = getShuffleMode();
			if (mode == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(
						ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(
						ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (btnId == R.id.indicator_repeat)
		{
			// Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			RepeatMode mode = getRepeatMode();
			String message;
			switch (mode)
			{
				case OFF:
					mode = RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					mode = RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					mode = RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					break;
				default:
					return;
			}
			setRepeatMode(mode, message);
		}
	}

	/**
	 * Entries carry the track position as item id and the action as group id; an id of -1 or an
	 * unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean result = true;
		int position = menuItem.getItemId();
		if (position != -1)
		{
			switch (menuItem.getGroupId())
			{
				// Ringtone, notification and alarm take the same path: with write-settings access
				// go straight to the storage-permission step, otherwise ask for that access first.
				case GROUP_RINGTONE:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_CODE_SET_RINGTONE, position);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
						}
					}
					break;
				case GROUP_NOTIFICATION_SOUND:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
						}
					}
					break;
				case GROUP_ALARM_SOUND:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
						}
					}
					break;
				// Shares the chosen track's description as plain text, falling back to the app
				// name when describeItem returns an empty string.
				case GROUP_SHARE_SOUND:
					if (shareAllowed)
					{
						Intent intent = null;
						if (this.playlist != null)
						{
							AudioItem item = playlist.getItem(position);
							if (item != null)
							{
								String text = describeItem(item);
								if (text.length() == 0)
									text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				// Showing the progress dialog leads to onPrepareDialog, which starts the metadata
				// fetch for pendingTrackItem.
				case GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							pendingTrackItem = item;
							showDialog(sDialogGettingTrackInfo);
						}
					}
					break;
				// For a remote, non-live track: downloads it and hands the cache service a
				// PendingIntent that starts playback. The play intent carries the index, the
				// playlist id, the manager's action prefix, the title and a second PendingIntent
				// that reloads the playlist file.
				case GROUP_PLAY:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null &&
								item.isRemote() &&
								!item.source.isLive())
						{
							// Each PendingIntent gets its own request code from IdGenerator, so it
							// is not matched to an earlier one that holds different extras.
							int requestCode = IdGenerator.next();
							Playlist playlistCopy = playlist;
							String title = item.title;
							Intent playIntent = new Intent(
									"com.E.L.I.lab.dev3939.andapps055.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							playIntent.putExtra(
									NEW_TRACK_ACTION_EXTRA_TRACK_INDEX,
									position);
							playIntent.putExtra(
									NEW_TRACK_ACTION_EXTRA_PLAYER_TYPE,
									0
							);
							if (playlistCopy != null)
								playIntent.putExtra(
										"com.E.L.I.lab.dev3939.andapps055.extra.PLAYLIST_ID",
										playlistCopy.id);
							playIntent.putExtra(
									"com.E.L.I.lab.dev3939.andapps055.extra.PLAYLIST_MANAGER_PREFIX",
									Audio149322_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.TITLE", title);
							Intent loadPlaylistIntent =
									Audio149322_PlaylistManager.buildLoadIntent(
											this,
											PLAYLIST_FILENAME);
							playIntent.putExtra(
									"com.E.L.I.lab.dev3939.andapps055.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
											this,
											IdGenerator.next(),
											loadPlaylistIntent,
											0));
							// A null PendingIntent ends in a toast instead of a download.
							PendingIntent pendingIntent =
									PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null)
							{
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent with AUTOPLAY true and the
								// PendingIntent.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(
											item.uri,
											false,
											true,
											pendingIntent);
								} else
								{
									Intent downloadIntent = new Intent(
											"com.E.L.I.lab.dev3939.andapps055.AudioCache.action.DOWNLOAD",
											null,
											this.getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY_INTENT", pendingIntent);
									this.startService(downloadIntent);
								}
								getAudioEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio149322");
							}
							else
							{
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Like GROUP_PLAY but without auto-play: the track is only downloaded.
				case GROUP_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null &&
								item.isRemote() &&
								!item.source.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item.uri);
							}
							else
							{
								Intent downloadIntent = new Intent(
										"com.E.L.I.lab.dev3939.andapps055.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; there is no intent route here.
				case GROUP_CANCEL_GET:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				// Both hand this playlist to the service and start the chosen track through
				// playTrackAt.
				case GROUP_PLAY_NOW:
				case GROUP_RESUME_PLAY:
					playTrackAt(position);
					getAudioEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio149322");
					break;
				// Pause and stop act only when the position is the service's current track on this
				// same playlist; retries are reset and auto start is turned off before the intent
				// is sent.
				case GROUP_PAUSE_PLAY:
				{
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrent(position))
					{
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						this.startService(pauseIntent);
					}
					break;
				}
				case GROUP_STOP_PLAY:
				{
					// Only the current audio item can be stopped
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrent(position))
					{
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						this.startService(stopIntent);
					}
					break;
				}
				// For the current track the service seeks to 0 and the cache count for the item's
				// key is reset; for any other track only the cache count is reset, which needs the
				// cache service. Rows are redrawn only when one of these ran.
				case GROUP_RESET_POSITION:
				{
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrent(position))
						{
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemCount(
										playlist.getKey(position), 0);
							}
							changed = true;
						} else if (audioCacheService != null)
						{
							audioCacheService.setItemCount(playlist.getKey(position), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// Deletes the downloaded copy, directly or through a DELETE intent when the cache
				// service is not bound.
				case GROUP_UNDOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(item.uri);
							}
							else
							{
								Intent deleteIntent = new Intent(
										"com.E.L.I.lab.dev3939.andapps055.AudioCache.action.DELETE",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.extra.FROM_URI", item.uri);
								this.startService(deleteIntent);
							}
						}
					}
					break;
				}
				default:
					result = super.onContextItemSelected(menuItem);
					break;
			}
		}
		else
		{
			result = super.onContextItemSelected(menuItem);
		}
		return result;
	}

	/**
	 * sDialogTrackInfo inflates trackInfoView, which onPrepareDialog fills and onSaveInstanceState
	 * reads the scroll offset from; both ways of closing the dialog clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		ProgressDialog dialog;
		switch(id)
		{
			case sDialogTrackInfo:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				result =
						new AlertDialog.Builder(this)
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
				break;
			}
			// Cancelling the progress dialog cancels the metadata task and removes the dialog so
			// the next request builds it afresh; with no task running, cancelling does nothing
			// more.
			case sDialogGettingTrackInfo:
			{
				dialog = new ProgressDialog(this);
				String message = getString(R.string.getting_track_info);
				dialog.setMessage(message);
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(sDialogGettingTrackInfo);
						}
					}
				});
				result = dialog;
				break;
			}
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	/**
	 * Share becomes a toolbar action when shareOnToolbar is set and is removed otherwise. The
	 * refresh item stays only when refreshNeeded; its reference is kept for the spinner, and a
	 * spinner requested earlier through progressPending starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOnToolbar)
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
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshItem();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running metadata task, stops the blink timer and drops the service reference;
	 * unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrackItem = null;
		blinkHelper.stop();
		audioService = null;

		super.onDestroy();
	}

	/**
	 * True only when both exist and the service's playlist is this playlist by isSamePlaylist; the
	 * receiver, the controls and the buttons all depend on it.
	 */
	private boolean isServicePlayingPlaylist()
	{
		boolean result = false;
		if (audioService != null && playlist != null)
		{
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Items handled here return true except the shuffle items, which set the mode and still reach
	 * the superclass. Repeat items do nothing without a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean processed;
		switch(menuItem.getItemId())
		{
			case R.id.goto_current_track:
				if ((playlist != null) && (playlist.getCurrentIndex() >= 0))
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(
							this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
				processed = true;
				break;

			// Saves scroll position and playback state first, then rebuilds the playlist by
			// expansion; the spinner runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING
			// arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAudioEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio149322");
				Analytics.logEvent("Audio", "Refresh", null);
				processed = true;
				break;

			case R.id.repeat_mode_all:
				processed = false;
				if (this.playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_off:
				processed = false;
				if (this.playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_single:
				processed = false;
				if (this.playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;

			// Prefers the service's now-playing text, unless it is empty or the no-track string,
			// plus the uri of a remote current item; otherwise describes this playlist's current
			// item; otherwise falls back to the app name.
			case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String description = audioService.getNowPlayingText();
					if (description != null &&
							description.length() > 0 && !description.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, description);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (text.length() > 0)
							text += " ";
						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = describeItem(playlist.getCurrentItem());
				}

				if (text.length() == 0)
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				processed = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				processed = false;
				break;

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					this.startService(intent);
				}
				processed = true;
				break;
			}

			default:
				processed = false;
				break;
		}
		boolean result;
		if (processed)
		{
			result = true;
		}
		else
		{
			result = super.onOptionsItemSelected(menuItem);
		}
		return result;
	}

	/**
	 * Scroll position and playback state are written on every pause so refreshAdapter can restore
	 * the scroll position.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Receives the fetch result, clears the pending fetch state and posts the dialog work to
	 * mainHandler. A null or empty LoadResult shows only the item title and no status section.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult info)
	{
		metadataTask = null;
		pendingTrackItem = null;

		if (mainHandler != null)

		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(sDialogGettingTrackInfo);
					if (info != null &&
							info != LoadResult.empty())
					{
						// The title joins the item title and the current song with two line
						// separators: title Radio and song Tune give Radio, a blank line, then
						// Tune.
						String separator = System.getProperty("line.separator");
						trackInfoTitle = (info.getSongTitle().length() > 0 ?
								(item.title + separator + separator + info.getSongTitle()) :
								item.title);
						// The status section starts with online or offline, chosen by a non-zero
						// status, then listener counts, peak, maximum and bitrate, one per line.
						trackInfoShoutcast =
								getString(info.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline);
						trackInfoShoutcast +=
								separator +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);

						trackInfoShoutcast +=
								separator +
										getString(R.string.metadata_peak_listeners, info.peakListeners);
						trackInfoShoutcast +=
								separator +
										getString(R.string.metadata_max_listeners, info.maxListeners);
						trackInfoShoutcast +=
								separator +
										getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are set empty here, so onPrepareDialog hides those
					// rows for dialogs opened this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(sDialogTrackInfo);
					// The analytics label records whether the uri differs from lastBadHtml.
					String label = "Invalid 7.html";
					if (isNewHtml(item.uri))
					{
						label = "Valid 7.html";
					}
					Analytics.logEvent("Audio", "Show Track Info", label);
				}
			});
		}
	}

	/**
	 * For the track info dialog, fills each section of trackInfoView and shows its heading, rule
	 * line and text only when the value is non-empty. For the progress dialog, starts the fetch
	 * for pendingTrackItem with a task chosen by the kind of item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == sDialogTrackInfo)
		{

			if (showingTrackInfo && trackInfoView != null)
			{
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					text.setText(
							((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
									trackInfoTitle :
									getString(R.string.track_has_no_title)));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, restoring the offset saved
						// in onSaveInstanceState; showTrackInfo sets it to 0 for a new item.
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
		}
		else if (id == sDialogGettingTrackInfo)
		{
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				// Live items fetch metadata unless their uri equals lastBadHtml, in which case
				// empty info is shown at once.
				if (item.source.isLive())
				{
					if (isNewHtml(item.uri))
					{
						pendingTrackItem = item;
						MetadataFetchTask.ResultListener listener = new TrackInfoLoadListener(this, item);
						metadataTask = new MetadataFetchTask(listener);
						((MetadataFetchTask) metadataTask).execute(item.uri);
					}
					else
					{
						showTrackInfo(item, LoadResult.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					MetadataListener listener = new TrackMetadataListener(this, item);
					// Assets open relative to the playlist folder: folder music and uri a.mp3 open
					// music/a.mp3, and a null or empty folder uses the uri alone. Other items are
					// read from their uri by FileInfoTask.
					if (item.isAsset())
					{
						metadataTask = new AssetInfoTask(listener);
						try
						{
							String path = item.uri;
							String folder = playlist.folder;
							if (folder != null &&
									!"".equals(folder))
								path = folder + "/" + path;
							AssetFileDescriptor fd = getAssets().openFd(path);
							((AssetInfoTask) metadataTask).execute(fd);
						}
						catch (IOException ex)
						{
							// If the asset cannot be opened, the fetch state is cleared and an
							// error runnable is posted in place of a task result.
							ex.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;

							if (mainHandler != null)
							{
								mainHandler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					}
					else
					{
						metadataTask = new FileInfoTask(listener);
						((FileInfoTask) metadataTask).execute(item.uri);
					}
				}
			}
			else
			{
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// closed with a toast.
				if (mainHandler != null)
				{
					mainHandler.post(new UnableToGetTrackInfoRunnable(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");

			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem =
				menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null)
			{
				MenuItem item = shuffleSubmenu.findItem(
						getShuffleMode() == ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on
				);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeatItem =
				menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null)
			{
				int itemId;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
				}
				MenuItem item = repeatSubmenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles storage-permission answers for request codes 1 to 3 and calls setAsSound with the
	 * stored track when granted; empty result arrays count as denied.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults)
	{
		// If request is cancelled, the result arrays are empty.
		switch (requestCode)
		{
			case REQUEST_CODE_SET_RINGTONE:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_SET_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack,RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_SET_ALARM_SOUND:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack,RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending request is cleared in every case, including codes passed to the superclass.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * For expandable playlists, returning from stopped re-expands when the manager last expanded,
	 * or reloads a saved file no older than one day when it last saved.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio149322_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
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

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.

		super.onSaveInstanceState(savedInstanceState);

		// pendingTrackItem is stored as a Parcelable so onCreate can tell that a fetch was under
		// way.
		if (pendingTrackItem != null)
			savedInstanceState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingTrackItem);

		savedInstanceState.putString(BUNDLE_KEY_LAST_BAD_7_HTML, lastBadHtml);

		savedInstanceState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The offset is read from the open dialog's scroll view; when the dialog is closed no
		// offset is written and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(BUNDLE_KEY_REFRESH, progressPending);

		savedInstanceState.putBoolean(BUNDLE_KEY_REFRESH_NEEDED, refreshNeeded);
		savedInstanceState.putBoolean(BUNDLE_KEY_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the player unless a bind is already bound or requested, always binds the cache
	 * service, registers each receiver only while its field is null, then refreshes the controls
	 * from whatever service state is known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent startServiceIntent = new Intent(
					"com.E.L.I.lab.dev3939.andapps055.audio.action.START",
					null, // No URI
					this,
					AudioService.class);
			startServiceIntent.putExtra(NEW_TRACK_ACTION_EXTRA_PLAYER_TYPE, 0);

			bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each cache connection starts a new PlaylistCacheSyncTask in onServiceConnected.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps055.broadcast.STATE_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps055.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps055.broadcast.POSITION_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps055.broadcast.TRACK_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps055.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
		}
		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(SET_RINGTONE_ACTION_RINGTONE_SET);
			filter.addAction(SET_RINGTONE_ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
				broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
		}
		if (this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
				broadcastManager.registerReceiver(this.playlistReceiver, filter);
		}
		if (cacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps055.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters all four receivers and hides the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio149322_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBindRequested is checked too, because bindService was already called even if
		// onServiceConnected has not arrived, and that connection still has to be released.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		unbindService(cacheConnection);
		if (this.audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// View fields are cleared so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Adapter callback for a row tap; negative positions are ignored.
	 */
	@Override
	public void onTrackSelected(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);

		getAudioEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio149322");
	}



	/**
	 * Refreshes the seek bar, times, title and buttons from the service. When the service is not
	 * on this playlist everything resets to 0:00 and the no-track title. While playing, it starts
	 * the one-second progressUpdater loop.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title is used only when the title view is not yet cached or
					// the status is null or the no-track text, so a message set by a broadcast is
					// kept.
					if (trackTitleView == null ||
							(statusText == null ||
									statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					String time;
					int seekPosition = audioService.getCurrentPosition();
					// -1 from the service means no position yet and shows 0:00; a duration of -1
					// is shown the same way below.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						time = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						time = TimeFormatter.format(duration);
					}
					else
					{
						time = "0:00";
					}
					setTotalTimeText(time);
					if (audioService.isPlaying())
					{
						// Each update posts the next one after 1000 ms, and progressUpdater stops
						// posting once the service is no longer playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// User drags seek the service only while it plays this playlist; the time label
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isServicePlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekbar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekbar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause while this playlist is playing, play
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isServicePlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Visibility applied on the next blink tick; blinkHelper's runnable flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Stops blinking and leaves the time visible; does nothing until currentTimeView has been
	 * looked up.
	 */
	private void stopBlinking()
	{
		if (blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stores the text in statusText before showing it, so the title can be saved across recreation
	 * and compared with the no-track string.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Makes position current in the local playlist, then, if the adapter has an item there and the
	 * service is known, hands the playlist to the service and sends a play intent for that index.
	 * Without a service the index still moves but nothing plays.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null, // No URI
					this,
					audioService.getClass());
			playIntent.putExtra(
					NEW_TRACK_ACTION_EXTRA_TRACK_INDEX, position);
			this.startService(playIntent);

			// The title view is dropped so updateControls takes the service's now-playing text.
			trackTitleView = null;
			// If the player is not bound yet, binding with the play intent lets onServiceConnected
			// refresh the controls; otherwise they are refreshed now.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; other types throw
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int nameResource;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameResource = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResource = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResource = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameResource);
	}

	/**
	 * Returns audio_event.
	 */
	private static String getAudioEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}


	/**
	 * Starts rebuilding the playlist through the manager. A playlist built with only folder, modes
	 * and id is placed in the manager first; the intent carries the resource array ids, the file
	 * name and a request to save after expanding. The spinner starts here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent =
				new Intent(
						"com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Audio149322_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.folder = "Audio149322" + "/" + "playlist_" + "560757_57219_149322";
		builder.buildMode = PlaylistBuildMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio149322_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra(
				"com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio149322_track_files);
		expandIntent.putExtra(
				"com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio149322_track_titles);
		expandIntent.putExtra(
				"com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio149322_track_descriptions);
		expandIntent.putExtra(
				"com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio149322_track_types);
		expandIntent.putExtra(
				"com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(expandIntent);
		showRefreshItem();
	}

	/**
	 * The playlist reaches the manager through its static current playlist; the SAVE intent
	 * carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent =
				new Intent(
						"com.E.L.I.lab.dev3939.andapps055.Audio149322.PlaylistManager.action.SAVE",
						null,
						this,
						Audio149322_PlaylistManager.class);
		saveIntent.putExtra(
				"com.E.L.I.lab.dev3939.andapps055.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio149322_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(saveIntent);
	}

	/**
	 * Reuses one Toast, so rapid mode changes replace the message instead of queueing new toasts.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio149322_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
	 * index, then handles any pending auto-play. An auto-play track starts only when the service
	 * is stopped, or paused on another playlist; either way the request is cleared.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio149322));
		} else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Reads the activity's private preferences written by savePlaybackState, using 0 when
		// nothing is stored.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// use the layout manager from above
			int firstVisible = prefs.getInt(APP_PREFERENCES_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstVisible);
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isSamePlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Stores the first completely visible row, 0 when there is none, plus the playlist's playback
	 * state name and current index in the activity's preferences file.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(APP_PREFERENCES_LIST_INDEX, firstVisible);
					if (playlist != null)
					{
						editor.putString(APP_PREFERENCES_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(APP_PREFERENCES_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Named preferences file for the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(sAudioActivityPrefs, Context.MODE_PRIVATE);
	}

	/**
	 * False for null and for the uri last recorded as bad.
	 */
	private boolean isNewHtml(String loadedUrl)
	{
		return (loadedUrl != null && !loadedUrl.equals(lastBadHtml));
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service reports for it.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			// When the service has no playlist, the new one is handed over unchanged.
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.validate();
				// Compares with the activity's playlist field, which both callers have already set
				// to newPlaylist. When they differ, a playlist that is not the same one by
				// isSamePlaylist ends the method and the service keeps what it has.
				if (!current.isEqualTo(playlist))
				{
					if (!current.isSamePlaylist(newPlaylist))
						return;
					// The index carried over is the service playlist's current index when its item
					// there matches the service's current item; otherwise that item is searched in
					// the new playlist, first by equality and then by uri. Example: the old list
					// marks 3 but the service plays X, found at 5 in the new list, giving 5.
					int index = current.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areEqual(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
						{
							index = -1;
						}
					}
					// An index the new playlist does not hold, including -1, leaves its current
					// index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist also takes the service's playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * On connection: take the service, refresh the controls, blink if paused on this playlist,
	 * then reconcile playlists. An empty service takes this playlist; a service on the same
	 * playlist gives its copy to this activity and the adapter, so both refer to one object.
	 * Pending auto-play runs last.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// audioService may come back null from serviceReference; the checks below allow for that.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updateControls();

			if (audioService != null && isServicePlayingPlaylist())
			{
				if (audioService.getPlaybackState() == PlaybackState.Paused)
				{
					if (blinkHelper != null)
						blinkHelper.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Empty players get our playlist
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Adopt the service's copy of the same playlist
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);

				}
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this,
				"material");
	}

	/**
	 * Parent class names come from the activity_000_classes array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private PlaylistCacheSyncTask cacheSyncTask;

	/**
	 * Builds the long-press menu for a valid position: a track info entry when the item exists,
	 * then ringtone (only with a phone), notification, alarm and share entries by their allow
	 * flags. Each entry's item id is the position, read back in onContextItemSelected.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed)
			{
				if (hasPhone())
					menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(GROUP_SHARE_SOUND, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reconciles the cache service's records for each track with the files on disk and the
	 * player's state, off the main thread. The activity field is set before execute, and the
	 * activity's fields are read from the worker thread.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio149322 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void... unused)
		{
			boolean changed = false;
			if (activity.playlist != null &&
					activity.audioCacheService != null)
			{
				// verifyFiles comes from isWifiOnly. When it is false, cached flags are cleared
				// and DOWNLOADED items reset to NONE without a file check; when true, only items
				// whose file is gone are cleared or reset.
				boolean verifyFiles = NetworkSettings.isWifiOnly();
				boolean resumeQueued = NetworkSettings.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Outside the current playlist the comparison item is AudioItem.empty().
					AudioItem currentTrack =
							isCurrentPlaylist ?
									activity.audioService.getCurrentItem() :
									AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int track = 0; track < trackCount && !isCancelled(); ++track)
					{
						AudioItem item = activity.playlist.getItem(track);
						if (item != null)
						{
							String key = item.uri;
							boolean isCurrent = item.isSameAs(currentTrack);
							// Only tracks the cache already has a record for are reconciled.
							if (activity.audioCacheService.hasItem(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.cached)
								{
									boolean delete = !verifyFiles;
									if (!delete)
									{
										delete = !activity.isCachedFileAvailable(cacheItem.fileName);
									}
									if (delete)
									{
										activity.audioCacheService.setItemFlag(key, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									// A DOWNLOADED item without the cached flag returns to NONE
									// when it is to be deleted, or gains the flag when its file is
									// there.
									boolean delete = !verifyFiles;
									if (!delete)
									{
										delete = !activity.isCachedFileAvailable(cacheItem.fileName);
									}
									if (delete)
									{
										activity.audioCacheService.setItemStatus(key, CacheState.NONE);
									}
									else
									{
										activity.audioCacheService.setItemFlag(key, true);
									}
									changed = true;
								}
								// With downloads allowed, QUEUED remote non-live tracks are
								// downloaded again; PLAYING or STREAMING marks on anything but the
								// service's current track become STOPPED.
								CacheState state = cacheItem.state;
								if (resumeQueued && state == CacheState.QUEUED)
								{
									if (item.isRemote() &&
											!item.source.isLive())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if (state == CacheState.PLAYING ||
										state == CacheState.STREAMING)
								{
									if (!isCurrentPlaylist ||
											!isCurrent)
									{
										activity.audioCacheService.setItemStatus(key, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; any other player state leaves it
							// unchanged.
							if (isCurrentPlaylist && isCurrent)
							{
								// Update state
								CacheState state;
								if (activity.audioService.isPlaying())
								{
									state = (activity.audioService.isStreaming() ?
											CacheState.STREAMING :
											CacheState.PLAYING);
									activity.audioCacheService.setItemStatus(key, state);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									state = CacheState.PAUSED;
									activity.audioCacheService.setItemStatus(key, state);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run and play states are left alone.
					int trackCount = activity.playlist.size();
					for (int track = 0; track < trackCount && !isCancelled(); ++track)
					{
						AudioItem item = activity.playlist.getItem(track);
						if (item != null)
						{
							String key = item.uri;
							if (activity.audioCacheService.hasItem(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.cached)
								{
									boolean delete = !verifyFiles;
									if (!delete)
									{
										delete = !activity.isCachedFileAvailable(cacheItem.fileName);
									}
									if (delete)
									{
										activity.audioCacheService.setItemFlag(key, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									boolean delete = !verifyFiles;
									if (!delete)
									{
										delete = !activity.isCachedFileAvailable(cacheItem.fileName);
									}
									if (delete)
									{
										activity.audioCacheService.setItemStatus(key, CacheState.NONE);
									}
									else
									{
										activity.audioCacheService.setItemFlag(key, true);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			// True when any record changed; DOWNLOADED items count as changed whether reset or
			// flagged.
			return new Boolean(changed);
		}

		/**
		 * Redraws rows on the main thread only if the task was not cancelled and something
		 * changed.
		 */
		@Override
		protected void onPostExecute(Boolean changed)
		{
			if (!isCancelled())
			{
				if (changed && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * On connection the cache service switches to AUDIO_CACHE_FILENAME, is asked to load
	 * CACHE_DB_NAME, and a new sync task starts; onStop cancels it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchFile(AUDIO_CACHE_FILENAME);
			audioCacheService.requestLoad(CACHE_DB_NAME);
			cacheSyncTask = new PlaylistCacheSyncTask();
			cacheSyncTask.activity = Audio149322.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			pendingInfoItem = null;
		}
	};

	@Override
	protected void onUserLeaveHint()
	{
	}

	// Blinks the current time while playback is paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the current time between visible and invisible, which makes the
			// paused time blink.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Refreshes the seek bar and current time from the service once a second and stops when the
	 * service or seek bar is gone or playback stops. A position of -1 still goes to the seek bar
	 * while the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar == null)
				return;

			int seekPosition = audioService.getCurrentPosition();
			if (seekPosition != -1)
			{
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			}
			else
			{
				seekBar.setProgress(seekPosition);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Shows the refresh item's action view as a spinner.
	 */
	private void showRefreshItem()
	{
		// Without the menu item yet, remember to show the progress once it exists
		boolean pending;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		progressPending = pending;
	}

	/**
	 * Collapses the spinner's action view and drops any deferred request.
	 */
	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}


	/**
	 * Reference taken from the binder in playerConnection; null until connected and again after
	 * onDestroy.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set before bindService so onStart and playTrackAt do not bind again before the connection
	 * arrives.
	 */
	private boolean serviceBindRequested = false;
	private View trackInfoView;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Replaced in onStart by the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Allow flags for context-menu actions; the ringtone, notification, alarm and share entries
	 * appear only while their flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Track index to auto-play, -1 for none; used by refreshAdapter or the player connection,
	 * whichever first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private boolean shareOnToolbar = true;

	private Toast toast = null;

	/**
	 * Last text shown as the track title; saved in the bundle and compared with the no-track
	 * string.
	 */
	private String statusText;

	// SharedPreferences keys
	private static final String APP_PREFERENCES_PLAYER_STATE = "playerState";
	/**
	 * Keys in the activity's getPreferences file, written by savePlaybackState.
	 */
	private static final String APP_PREFERENCES_CURRENT_TRACK = "currentTrack";
	private static final String APP_PREFERENCES_LIST_INDEX = "listIndex";

	/**
	 * File the manager loads, expands into and saves; the two cache names go to AudioCacheService
	 * on connection.
	 */
	private static final String PLAYLIST_FILENAME = "Audio149322_playlist.json";
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String CACHE_DB_NAME = "Audio149322_cache.dat";

	/**
	 * The three request codes double as context-menu group ids, so a group id passes straight on
	 * as a permission request code.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
	private static final int GROUP_RINGTONE = REQUEST_CODE_SET_RINGTONE;
	private static final int GROUP_NOTIFICATION_SOUND = REQUEST_CODE_SET_NOTIFICATION_SOUND;
	private static final int GROUP_ALARM_SOUND = REQUEST_CODE_SET_ALARM_SOUND;
	private static final int GROUP_SHARE_SOUND = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_GET = 13;
	private static final int GROUP_PLAY_NOW = 14;
	private static final int GROUP_RESUME_PLAY = 15;
	private static final int GROUP_PAUSE_PLAY = 16;
	private static final int GROUP_STOP_PLAY = 17;
	private static final int GROUP_RESET_POSITION = 18;
	private static final int GROUP_UNDOWNLOAD = 19;

	// Colors
	private int accentColor = -536870913;
	/**
	 * Tints used for the controls until applyToolbarColors replaces both values.
	 */
	private int iconColor = -536870913;
	private int toolbarColor;

	/**
	 * -1 takes the accent from the toolbar theme's primary color when that theme attribute
	 * resolves; any other value is used as given. The icon color starts as the accent and becomes
	 * the theme's secondary color when the theme resolves. Play, pause, prev, next and the texts
	 * get the accent; the shuffle and repeat indicators get the icon color.
	 */
	private void applyToolbarColors(int accentColor)
	{
		if (accentColor == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			this.accentColor = accentColor;
		}
		this.iconColor = this.accentColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.accentColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null)
		{
			view.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null)
		{
			view.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			view.setColorFilter(this.iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			view.setColorFilter(this.iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}
	}

	/**
	 * A toolbarColor of -1 leaves the control bar background alone; textColor then becomes the
	 * accent for the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout linearLayout = (LinearLayout)
					findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	/**
	 * Last step of the ringtone flow. Refuses with a toast when external storage is not mounted,
	 * the position holds no item, the item is a live stream, or a ringtone is asked for without a
	 * phone; otherwise SetRingtoneService gets the item, its playlist folder and the sound type.
	 */
	private void setAsSound(int position, int soundType)
	{
		String state = Environment.getExternalStorageState();
		boolean mounted = (Environment.MEDIA_MOUNTED.equals(state));
		if (!mounted)
		{
			// External storage not available
			String mesg = getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType));
			Toast.makeText(this, mesg, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
				item = playlist.getItem(position);
			if (item != null)
			{
				if (item.source.isLive())
				{
					String mesg = getString(
							R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType));
					Toast.makeText(this, mesg, Toast.LENGTH_LONG).show();
					return;
				} else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;

				}
				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra(SET_RINGTONE_ACTION_AUDIO_ITEM, item);
				setRingtoneIntent.putExtra(SET_RINGTONE_ACTION_AUDIO_FOLDER, playlist.folder);
				setRingtoneIntent.putExtra(SET_RINGTONE_ACTION_RINGTONE_TYPE, soundType);
				this.startService(setRingtoneIntent);
			}
			else
			{
				Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}
}
