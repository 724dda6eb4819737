/*
 * Runs the screen that lists an audio playlist and drives playback through a bound AudioService,
 * with an AudioCacheService bound alongside for cached copies of tracks. The playlist is either
 * built directly from string-array resources or loaded, expanded and saved by
 * Audio209682_PlaylistManager. Results from that manager come back as broadcasts.
 * PlaylistManagerReceiver adopts the returned playlist, hands it to the service and refreshes the
 * RecyclerView. Playback commands go out as intents to the service, and its state, position and
 * title broadcasts come back through AudioServiceReceiver to update the controls. onStart binds
 * the services and registers the receivers, onStop undoes both, and shuffle and repeat modes are
 * kept in SharedPreferences so every path reads the same values.
 */
package com.obmelix.nada.adzan.kids;

import android.Manifest;
import android.app.Dialog;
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
 * Main activity class for Audio209682.
 */
@SuppressWarnings({"deprecation", "unused"})
public class Audio209682 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// =============================================================================================
	// PlaylistManagerReceiver class
	// =============================================================================================
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Dispatches on the broadcast action. LOADED and EXPANDED both adopt the manager's current
		 * playlist and push it to the service. NOT_LOADED falls back to requesting an expansion.
		 * ERROR only stops the refresh spinner when expansion failed.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Check if the service plays the same tracks as our current playlist
				boolean mustReloadTrack = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				// Remember repeat/shuffle mode
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Modes are read from preferences before the swap, so the adopted playlist carries
				// the user's current choices instead of whatever modes came with the loaded data.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// Get loaded playlist
				Playlist loadedPlaylist = Audio209682_PlaylistManager.getCurrentPlaylist();

				// A null result leaves the current playlist, list and service untouched.
				if (loadedPlaylist != null)
				{
					// Update our playlist reference
					playlist = loadedPlaylist;

					// Transfer shuffle/repeat mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before the adapter refresh so that the new playlist already carries the
					// service's current index and player state when the rows are drawn.
					syncServicePlaylist(playlist);

					// Update inner RecyclerView with current playlist
					refreshTrackList();

					// Update shuffle/repeat indicators
					updateModeIndicators();

					// After loading, always save the playlist
					savePlaylist();

					// mustReloadTrack was computed before the field was replaced. It is true when
					// the service is bound and its playlist is either null or the same as the old
					// playlist. audioService is therefore non-null inside this block.
					if (mustReloadTrack)
					{
						audioService.setPlaylist(playlist);
						// Resets the service's start index after each hand-over, as every other
						// place that assigns the service playlist does.
						audioService.startIndex = 0;
					}

					// Update UI
					updateSeekBar();

					// A paused track on this playlist gets the blinking time display. stopBlinking
					// is what starts the blink timer.
					if (audioService != null && isCurrentPlaylistPlaying()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						stopBlinking();
					}
				}
			}
			else if ("com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// Playlist not loaded. Need to expand list
				expandPlaylist();
			}
			else if ("com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Check if the service plays the same tracks as our current playlist
				boolean mustReloadTrack = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				// Remember repeat/shuffle mode
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// Get expanded playlist
				Playlist loadedPlaylist = Audio209682_PlaylistManager.getCurrentPlaylist();

				// Mirrors the LOADED branch, but does not save here, because the expand request
				// asks the manager itself to save once expansion finishes.
				if (loadedPlaylist != null)
				{
					// Update our playlist reference
					playlist = loadedPlaylist;

					// Transfer shuffle/repeat mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Keeps the service's current track index when the expanded list holds the
					// same playlist.
					syncServicePlaylist(playlist);

					// Update inner RecyclerView with current playlist
					refreshTrackList();

					// Update shuffle/repeat indicators
					updateModeIndicators();

					if (mustReloadTrack)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stop refresh spinner
				stopRefreshSpinner();
			}
			else if (!"com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only the ERROR action reaches this block. The first test only rules out SAVED,
				// and the second requires ERROR, so SAVED broadcasts change nothing.
				String status = intent
					.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant, so the manager must send an exact constant name.
					PlaylistStatus stat = PlaylistStatus.valueOf(status);
					switch (stat)
					{
						// Stops the spinner that expandPlaylist started. Other error statuses
						// leave it running until onStop stops it.
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	// =============================================================================================
	// AudioServiceReceiver class
	// =============================================================================================
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every service broadcast is ignored unless the service is holding this screen's playlist.
		 * Another screen's playback therefore never touches these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying())
			{
				if ("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.STATE");
					intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);

					// The STATE extra must be present and must exactly name a PlaybackState
					// constant. Otherwise valueOf throws and the receiver fails.
					AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
					switch (ps)
					{
						// Resets the time display to the start of the track while the player
						// prepares, and shows the pause button.
						case Preparing:
						{
							// Show preparing title
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							// Update UI
							updatePlayPauseButtons(true);
							startBlinking();

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						}

						// Clears the title unless it already shows the no_track text, so that
						// placeholder survives a stop.
						case Stopped:
						{
							// Update UI
							resetSeekBar();
							updatePlayPauseButtons(false);
							startBlinking();

							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						}

						// updateSeekBar reloads duration and position and restarts the one-second
						// progress polling.
						case Playing:
						{
							// Need to update seek bar
							updateSeekBar();

							// Update UI
							updatePlayPauseButtons(true);
							startBlinking();
							break;
						}

						// Only Paused starts the blink timer. Every other state stops it through
						// startBlinking.
						case Paused:
						{
							// Update UI
							updatePlayPauseButtons(false);
							stopBlinking();
							break;
						}

						default:
						{
							break;
						}
					}
					// Redraws every row after each state change so the list reflects the new
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position is written straight into the seek bar, whose max
						// updateSeekBar set from the service duration, so both use the same units.
						int position = intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Get "now playing" text from intent
					String nowPlayingText = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.NOW_PLAYING_TEXT");
					// A null or empty text is replaced by the no_track string. A real text is
					// blanked while the service is stopped unless the title currently shows
					// no_track.
					if (nowPlayingText != null && nowPlayingText.length() != 0)
					{
						// Check if stopped
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
					else
					{
						nowPlayingText = getString(R.string.no_track);
					}

					// Update status text view
					setTrackTitle(nowPlayingText);
				}
				else if (!"com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED".equals(action)
					&& "com.obmelix.nada.adzan.kids.broadcast.ERROR".equals(action))
				{
					// Show error message in status text view
					String errorMessage = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.ERROR_MESSAGE");
					// Shows the service's error message in the title line. A broadcast without a
					// message leaves the title unchanged.
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	// =============================================================================================
	// AudioCacheServiceReceiver class
	// =============================================================================================
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// =============================================================================================
	// SetRingtoneReceiver class
	// =============================================================================================
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// =============================================================================================
	// CacheSyncTask class
	// =============================================================================================
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be assigned before execute. doInBackground dereferences it without a null check.
		 */
		Audio209682 activity;

		/**
		 * Runs off the main thread and reconciles each playlist item's cache record with what the
		 * audio service is actually doing. It returns true if any record changed, so onPostExecute
		 * knows whether to redraw. Without a playlist or a bound cache service nothing is checked
		 * and the result is false.
		 */
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean modified;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Both settings are read once, so a change made while the loop runs is not seen
				// until the next sync.
				boolean deleteInvalid = CacheSettings.isAutoDeleteEnabled();
				boolean downloadRemaining = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Playlist and item matches playlist and item in service?
					boolean samePlaylistAsService = activity.playlist
						.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays a different playlist, an empty item stands in, so no
					// item here can match it as current.
					AudioItem currentAudioItem = samePlaylistAsService
						? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();
					modified = false;
					// Checks isCancelled on each pass, so cancel(true) from onStop ends the scan
					// between items.
					for (int i = 0; i < itemCount && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						// Compare status between AudioCacheService and AudioService
						String url = item.uri;
						boolean sameItemAsService = item.isSameAs(currentAudioItem);
						// Only items that already have a cache record get their flags reconciled.
						// The current-item status further down applies to every item.
						if (activity.audioCacheService.contains(url))
						{
							// Reset the complete flag unless the cached file is confirmed
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// The complete flag is kept only when auto-delete is enabled and the
							// cached file exists on disk. Every other combination clears it and
							// marks the list as modified.
							if (cacheItem.complete && !(deleteInvalid && activity.isCachedFileAvailable(url)))
							{
								activity.audioCacheService.setItemComplete(url, false);
								modified = true;
							}

							// A QUEUED item is re-queued only when auto-download is on and the
							// item is a downloadable non-live track. A PLAYING or STREAMING record
							// is set to STOPPED unless it is the service's current item on this
							// same playlist.
							CacheItem.CacheState state = cacheItem.state;
							if (downloadRemaining && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									// Downloadable but not downloading, queue it
									activity.audioCacheService.download(item.uri, false, false);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!samePlaylistAsService || !sameItemAsService))
							{
								// Marked as playing but the service isn't playing it. Stop it.
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}

						// Is this item the current audio service item?
						if (samePlaylistAsService && sameItemAsService)
						{
							// The current item is stamped STREAMING or PLAYING according to how
							// the service plays it, or PAUSED. A stopped service leaves the record
							// as it is.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setItemStatus(url,
										CacheItem.CacheState.STREAMING);
									modified = true;
								}
								else
								{
									activity.audioCacheService.setItemStatus(url,
										CacheItem.CacheState.PLAYING);
									modified = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								modified = true;
							}
						}
					}
				}
				else
				{
					// Sync state based on cache service values only (no audio service)
					int itemCount = activity.playlist.size();
					// With no audio service, only the complete-flag rule is applied. No item can
					// be current, so play states are not touched.
					modified = false;
					for (int i = 0; i < itemCount && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String url = item.uri;

						// Applies the same keep-complete rule as the service branch: auto-delete
						// on and the file present.
						if (activity.audioCacheService.contains(url)
							&& activity.audioCacheService.getItem(url).complete
							&& !(deleteInvalid && activity.isCachedFileAvailable(url)))
						{
							activity.audioCacheService.setItemComplete(url, false);
							modified = true;
						}
					}
				}
			}
			else
			{
				modified = false;
			}
			return modified;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Runs on the main thread after doInBackground. A cancelled task, an unchanged cache
			// or a released list view skips the redraw.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// =============================================================================================
	// Private Constants
	// =============================================================================================
	private static boolean firstRun = true;
	// Shared by every instance. isParentReachable delegates to it.
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	// Keys used to persist settings
	private final static String KEY_PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	// Keys inside the "com.obmelix.nada.adzan.kids.AudioActivity" preferences file. The shuffle
	// mode is stored under PLAYLIST_MODE as an enum name.
	private final static String KEY_PREFS_REPEAT_MODE = "REPEAT_MODE";

	// Bundle keys written by onSaveInstanceState and read back in onCreate.
	private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String KEY_LAST_BAD7_HTML = "LastBad7Html";
	private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private final static String KEY_STATUS_TEXT = "StatusText";

	// =============================================================================================
	// Private Members
	// =============================================================================================
	int themeId = -1;
	// Last toolbar swatch passed to onToolbarSwatchReady, used as the music-control background.
	private int toolbarSwatchColor;
	// Mirrors the title line text. It is saved across recreation and compared against no_track by
	// the receivers.
	private String statusText;

	// Request code (1 ringtone, 2 notification, 3 alarm) kept while a permission dialog or the
	// system settings screen is pending. -1 means none.
	private int pendingPermissionCode = -1;
	// Playlist index of the track waiting for a permission grant, passed to setTrackAsSound when
	// the grant arrives. -1 means none.
	private int pendingActionType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	// Placeholder colour until applyThemeColors replaces it with the toolbar theme's text colour.
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	// Cache tracking
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	// Cleared when the cache service disconnects.
	private CacheConnection cacheStatus;

	// Service tracking
	private boolean serviceBound = false;
	// Set while a bind request is outstanding, so onStart does not issue a second bind before
	// onServiceConnected runs. It is reset only in onStop.
	private boolean serviceBinding = false;
	private AudioService audioService;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// UI settings
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Blinking current time
	private boolean blinkVisible = false;

	// Audio playlist
	private Playlist playlist;

	// Main UI
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// When true, the first moment both a playlist and a service are available, track 0 starts
	// playing, and then the flag is cleared. onCreate sets it false.
	private boolean pendingListRefresh;

	// Track info dialog
	boolean showingTrackInfo;
	// Inflated in onCreateDialog(2) and filled in onPrepareDialog. onSaveInstanceState reads its
	// scroll offset.
	private View trackInfoView;
	// Vertical scroll of the track info text. It is restored after rotation and reset to 0 for
	// each newly shown dialog.
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Item whose info is being fetched. onPrepareDialog(3) reads it to choose the fetch task, and
	// it is saved in the bundle so the fetch can resume after recreation.
	AudioItem pendingTrackItem;
	// The running fetch, kept so the progress dialog's cancel action and onDestroy can cancel it.
	TrackInfoTask trackInfoTask;
	// Volatile because it may be written from outside the main thread. canFetchShoutcastInfo
	// refuses any URL equal to this value.
	volatile String lastErrorHtml;

	// True when the track resources need the playlist manager to expand them. This decides between
	// the manager path and building the playlist directly from resources.
	private boolean playlistExpandable;

	// Created with the activity on the main thread, so posted runnables update dialogs on the UI
	// thread.
	private final Handler handler = new Handler();
	private boolean retainingInstance;
	private CacheSyncTask syncTask;

	// Refresh action
	private MenuItem refreshMenuItem;
	// Set when a spinner was requested before the refresh menu item existed. onCreateOptionsMenu
	// then starts the spinner.
	private boolean refreshInProgress;
	// Whether the options menu keeps the refresh item. It is true only for expandable playlists.
	private boolean refreshNeeded;

	// Track last known rotation
	private int lastRotation = -1;

	// On connect, this adopts the service's playlist if it is the same one, and otherwise hands
	// ours over. Either way auto-play stays off, so binding never starts playback on its own.
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service instance, so calls below go directly
			// to it in this process.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				stopBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Switching to the service's own instance keeps its current index and state,
					// and the adapter is pointed at it.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Take over the service's playlist
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Service has no playlist yet, hand over ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Honors a play request made before the service was available, by starting the
				// first track.
				if (pendingListRefresh)
				{
					playTrack(0);
					pendingListRefresh = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	// Binding alone is not enough for this screen. The cache service is also told which cache file
	// holds this screen's records.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("Audio209682_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheStatus = null;
		}
	};

	// Toggles the current time view while paused or preparing
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		// Each tick flips the current-time view between visible and invisible. The tick rate is
		// set inside BlinkTimer.
		@Override
		public void run()
		{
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

	// Polls the service position once a second. It re-posts itself only while the service is
	// playing, so the chain ends on its own after pause or stop.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none, so the time label falls back to
					// 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Always evaluates to "audio_event", because "Audio" is lower-cased before the suffix is
	// added.
	private static String getEventKey()
	{
		return "Audio".toLowerCase() + "_event";
	}

	// Builds share text from the item's tags. Example: title "Song", artist "Ann", album "Hits"
	// gives "Song (Ann, Hits)", and a remote item then gets " " plus its URI. With no title, the
	// URI alone is used. The result is always wrapped in the listening_to string.
	private String getTrackInfoString(AudioItem item)
	{
		String resultString = "";
		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String date = item.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (date != null && date.length() > 0);
				// The brackets appear only when at least one of artist, album and year is present.
				// Each missing part is skipped without leaving a stray comma.
				if (haveArtist || haveAlbum || haveYear)
				{
					StringBuilder sb = new StringBuilder();
					sb.append(title);
					sb.append(" (");
					// Build compound string first
					if (haveArtist)
					{
						sb.append(artist);
						if (haveAlbum)
						{
							sb.append(", ");
							sb.append(album);
						}
						if (haveYear)
						{
							sb.append(", ");
							sb.append(date);
						}
					}
					else if (haveAlbum)
					{
						sb.append(album);
						if (haveYear)
						{
							sb.append(", ");
							sb.append(date);
						}
					}
					else if (haveYear)
					{
						sb.append(date);
					}
					sb.append(")");

					// Start result string
					resultString = sb.toString();
				}
				else
				{
					resultString = title;
				}

				// Append URL if remote audio item
				if (item.isRemote())
				{
					// Adds a separating space only when something precedes the URI.
					if (resultString.length() > 0)
					{
						resultString = resultString + " ";
					}
					resultString = resultString + item.uri;
				}
			}
			else
			{
				// Show URL as item text
				if (item.uri != null && item.uri.length() > 0)
				{
					resultString = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, resultString);
	}

	// Passing -1 takes the text colour from the toolbar theme attribute, and any other value is
	// used as the active colour. The inactive colour, used by the shuffle and repeat indicators,
	// is derived from the active one as the theme's secondary text colour.
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else
		{
			activeColor = color;
		}
		// Inactive starts equal to active, so both match when the theme attribute is missing.
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	// =============================================================================================
	// Protected Methods (Class overrides)
	// =============================================================================================

	@Override
	protected void setContentView()
	{
		// Called by the base activity to inflate this screen's layout.
		setContentView(R.layout.audio_main);
	}

	// Wires the controls and the list, restores saved state, then either starts a manager load or
	// builds the playlist directly from resources. When the manager is already loading, the
	// playlist stays null until its broadcast arrives.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Call super
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio209682_activity_title);

		// Inflate music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking a
			// new one.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Register event handlers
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

		// Set up RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's size does not depend on its contents, which lets RecyclerView skip relayout
		// when items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Save theme
		if (themeId == -1)
		{
			themeId = AppInfo.getThemeColor(this);
		}

		// Restore track info state
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// The chained assignment sets the field and keeps a local copy in one step.
			boolean restoredIsShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastErrorHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// Track info is being restored if either a fetch was pending or the info dialog was
			// open.
			restoringTrackInfo = pendingTrackItem != null ? true : restoredIsShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState
				.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			restoringTrackInfo = false;
		}

		// Start playlist loading if needed
		pendingListRefresh = false;

		// Skipped while the manager is already loading, so a recreated activity waits for that
		// load's broadcast instead of starting another.
		if (!Audio209682_PlaylistManager.isLoading(this))
		{
			// See if playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio209682_track_types,
				R.array.Audio209682_track_files);

			// Expandable playlists also show the refresh menu item, so the user can force a new
			// expansion.
			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Accept a stored playlist up to one day old unless restoring track info
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable tracks are built at once from the four resource arrays. The modes
				// come from preferences, and the list is filled straight away.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Fixed id used here and in expandPlaylist, which lets isSamePlaylist match lists
				// built at different times.
				builder.id = "Audio209682/playlist_686443_341420_209682";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio209682_track_files,
					R.array.Audio209682_track_titles, R.array.Audio209682_track_descriptions,
					R.array.Audio209682_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();

				// Show all tracks
				refreshTrackList();
			}
		}
		else
		{
			// On a fresh start during an ongoing load, the expandable and refresh flags must be
			// computed here. When recreated, they came from the bundle.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio209682_track_types, R.array.Audio209682_track_files);
			}

			// Shows the spinner if an expansion is already running in the manager.
			if (Audio209682_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Make sure audio stream is controlled by volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load content ad
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Keep track of rotation
		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Keeps the display rotation at creation time.
		if (d != null)
		{
			lastRotation = d.getRotation();
		}

		// Apply theme
		applyThemeColors(-1);
	}

	// -1 for the swatch leaves the background alone. The theme colour is always passed on to
	// applyThemeColors.
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor)
	{
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;

			// Update background color of music controls
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyThemeColors(themeColor);
	}

	// Binds both services and registers the three receivers. The null and flag checks keep
	// repeated onStart calls from binding or registering twice.
	@Override
	protected void onStart()
	{
		// Call super
		super.onStart();

		// Update player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the download cache of this screen
		if (!cacheBound)
		{
			// BIND_AUTO_CREATE starts the cache service if it is not running.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up service connection
		if (!serviceBound && !serviceBinding)
		{
			// Marked before calling bindService, so an onStart that runs again before the
			// connection arrives does not bind a second time.
			serviceBinding = true;
			Intent bindIntent = new Intent("com.obmelix.nada.adzan.kids.audio.action.START", null, this,
				AudioService.class);
			bindIntent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Start tracking audio service broadcasts
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED");

			filter.addAction("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED");
			filter.addAction("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED");
			filter.addAction("com.obmelix.nada.adzan.kids.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}

		// Start tracking set ringtone service broadcasts
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerAppReceiver(ringtoneReceiver, filter);
			}
		}

		// Start playlist manager broadcast receiver
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update seek bar
		updateSeekBar();
	}

	@Override
	protected void onResume()
	{
		// Call super
		super.onResume();
	}

	// Saves the list scroll position and current track each time the screen leaves the foreground.
	@Override
	protected void onPause()
	{
		// Call super
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	// The platform calls this only when the activity is being recreated for a configuration
	// change, so the flag tells that case apart.
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Reverses onStart. It saves an expandable playlist unless a save is already running, cancels
	// the cache sync, unbinds both services and unregisters all receivers.
	@Override
	protected void onStop()
	{
		// Call super
		super.onStop();

		// Save playlist
		if (playlistExpandable && !Audio209682_PlaylistManager.isSaving(this))
		{
			// savePlaylist hands the current playlist to the manager before starting the save
			// service.
			savePlaylist();
		}

		// Stop sync task
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbind the download cache
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unbind streaming service
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister receivers
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Unpair from UI updaters
		trackTitleView = null;
		// Dropping these views makes setTrackTitle and updateSeekBar look them up again. A null
		// trackTitleView also makes updateSeekBar reload the title from the service.
		seekBar = null;

		stopRefreshSpinner();
	}

	// When coming back to an expandable playlist, the manager's saved status decides the refresh.
	// EXPANDED triggers a new expansion, and SAVED reloads the stored file with the same one-day
	// limit (86400000 ms) used in onCreate.
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// If loading an expandable playlist, see if we have a saved playlist
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio209682_PlaylistManager
				.loadStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	// Cancels a running track info fetch so its result is not delivered to a destroyed activity.
	@Override
	protected void onDestroy()
	{
		// Call super
		super.onDestroy();

		// Cancel any pending track info retrievers
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Remove pending track info item
		pendingTrackItem = null;
		audioService = null;
	}

	// Codes 1 to 3 are the storage requests made by ensureWritePermission. When granted, the
	// stored track index is applied as ringtone, notification or alarm sound. Other codes go to
	// the superclass.
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingActionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingActionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingActionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Mark pending permission request completed
		pendingPermissionCode = -1;
		// Clears the pending request whatever the result, so a later grant cannot reuse a stale
		// index.
		pendingActionType = -1;
	}

	// Saves the track info state, the refresh flags and the title line, so onCreate can rebuild
	// the dialog and the spinner after recreation.
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Call super
		super.onSaveInstanceState(outState);

		// Handle track info state information
		if (pendingTrackItem != null)
		{
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(KEY_LAST_BAD7_HTML, lastErrorHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is captured only while the info dialog is open. Otherwise the last
		// stored value is kept.
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Handle refresh action icon
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Call super
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		// Call super
		super.onBackPressed();
	}

	// Managed dialog 2 shows track info and dialog 3 is the progress dialog shown during a fetch.
	// Both close paths of dialog 2 clear showingTrackInfo, so it is not restored after rotation.
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
				// views.
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface arg0)
						{
							showingTrackInfo = false;
						}
					}).create();
			}

			// Cancelling the progress dialog also cancels the fetch task and forgets the pending
			// item.
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							// removeDialog discards the cached instance, so the next showDialog(3)
							// builds a fresh one.
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	// For dialog 2, fills each section from the trackInfo fields, hiding heading, rule and text
	// whenever a value is null or empty. For dialog 3, starts the background fetch that suits the
	// pending item.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Fields are applied only while showingTrackInfo is set. A dialog prepared otherwise
			// keeps its previous contents.
			if (showingTrackInfo && trackInfoView != null)
			{
				// Title
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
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

				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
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

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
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

				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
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

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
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

						// Restore scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after layout, when the text height is
							// known. Otherwise scrollTo could be clamped against an unmeasured
							// view.
							scrollView.post(new Runnable()
							{
								@Override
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
		}
		else if (id == 3)
		{
			// Each preparation of dialog 3 starts a new task for the item chosen in
			// onContextItemSelected.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null)
			{
				// A live stream needs server metadata, fetched remotely unless the URL was the
				// last one to fail. A failed or skipped fetch shows the dialog with empty info.
				if (audioItem.type.isLiveStream())
				{
					if (canFetchShoutcastInfo(audioItem.uri))
					{
						pendingTrackItem = audioItem;
						Audio209682StreamInfoCallback callback = new Audio209682StreamInfoCallback(this, audioItem);
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.uri });
					}
					else
					{
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = audioItem;
					Audio209682TrackInfoReadyListener callback = new Audio209682TrackInfoReadyListener(this, audioItem);
					// Assets are read through an AssetFileDescriptor. Any other item is read by
					// its URI.
					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String url = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A null
							// or empty folder gives "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the task is dropped and a fallback
							// runnable is posted instead of leaving the progress dialog with no
							// result.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Audio209682TrackInfoFallback(this, audioItem));
							}
						}
					}
					else
					{
						FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.uri });
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Audio209682TrackInfoErrorToast(this));
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	//
	// PlaylistAdapter.ItemClickListener interface implementation
	//

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored. Otherwise the row becomes the current track and playback
		// starts through playTrack.
		if (position >= 0)
		{
			playTrack(position);

			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	//
	// PlaylistAdapter.ContextMenuListener interface implementation
	//

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each menu item uses its group for the action and the row position as its item id.
		// onContextItemSelected relies on that to recover both.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone option appears only on devices with telephony.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, Menu.NONE,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, Menu.NONE,
					R.string.audio_context_menu_share);
			}
		}
	}

	//
	// View.OnClickListener methods
	//

	@Override
	public void onClick(View v)
	{
		// The play button pushes this playlist to the service before playing. Previous and next go
		// to the service only when it holds this playlist, and otherwise just move the local
		// cursor.
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Reassign playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// Build intent
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					// Plays from the playlist's current index, or from index 0 when there is no
					// playlist.
					int index = (playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(playIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent playIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(playIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// isCurrentPlaylistPlaying guarantees audioService is non-null here.
				if (isCurrentPlaylistPlaying())
				{
					// Playlist we're controlling is same as the one in the audio service
					Intent playIntent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
					startService(playIntent);
				}
				else if (playlist != null)
				{
					// Playlist is different than playlist in audio service
					playlist.previous();

					// Show new play position in list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					// Playlist we're controlling is same as the one in the audio service
					Intent playIntent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
					startService(playIntent);
				}
				else if (playlist != null)
				{
					// Playlist is different than playlist in audio service
					playlist.next(Playlist.AdvanceReason.MANUAL);

					// Show new play position in list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The toggle reads the stored mode rather than the playlist, so it stays in step
				// with the indicator that updateModeIndicators draws from preferences.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					// Turn on shuffle
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					// Turn off shuffle
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycle through repeat modes
				Playlist.RepeatMode mode = loadRepeatMode();
				// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (mode)
				{
					case OFF:
					{
						// Turn on repeat on current track
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						// Turn on repeat all tracks
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						// Turn off repeat
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	// The item id is the row index set in onCreateItemContextMenu and the group selects the
	// action. An index of -1, or an unknown group, goes to the superclass. Every known group
	// counts as handled, even when its feature is disabled.
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int index = item.getItemId();
		boolean handled;

		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
				{
					if (ringtoneEnabled)
					{
						// Setting a system sound needs both write-settings access and storage
						// permission. Without write-settings access, the user is first sent to the
						// system screen, and onActivityResult continues from there.
						if (canWriteSettings())
						{
							ensureWritePermission(1, index);
						}
						else
						{
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				}

				case 2:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							ensureWritePermission(2, index);
						}
						else
						{
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				}

				case 3:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							ensureWritePermission(3, index);
						}
						else
						{
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				}

				case 4:
				{
					if (shareEnabled)
					{
						// Shares the selected track's text, or shows a toast when the playlist or
						// item is missing.
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								String trackInfo = getTrackInfoString(audioItem);
								if (trackInfo.length() == 0)
								{
									trackInfo = getString(R.string.listening_to,
										AppInfo.getAppName(this, themeId));
								}

								// Create intent to share
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}

				case 6:
				{
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();

							// Show progress dialog and start async task to get track info
							pendingTrackItem = audioItem;
							// onPrepareDialog(3) starts the matching fetch for pendingTrackItem,
							// so the item must be set before showDialog.
							showDialog(3);
						}
					}
					break;
				}

				case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						// Downloads only real files. Live streams and items that are not
						// downloadable are ignored.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								// Uses the bound cache service directly, or falls back to a
								// DOWNLOAD intent when it is not bound. Group 11 asks for autoplay
								// and group 12 does not.
								audioCacheService.download(audioItem.uri, false, true);
							}
							else
							{
								// Build download intent
								Intent downloadIntent = new Intent(
									"com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(
									"com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
								downloadIntent
									.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}

							getEventKey();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}

				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, false);
							}
							else
							{
								// Build download intent
								Intent downloadIntent = new Intent(
									"com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(
									"com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
								downloadIntent
									.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}

				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// Stop downloading
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				case 14:
				{
					// Start playing selected item on current playlist
					playTrack(index);

					getEventKey();
					getActivityTitleForAnalytics();
					break;
				}

				case 15:
				{
					playTrack(index);

					getEventKey();
					getActivityTitleForAnalytics();
					break;
				}

				case 16:
				{
					// Pause playing if item is current
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when the chosen row is the current track of the
						// playlist the service holds.
						boolean isCurrent = (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index));
						if (isCurrent)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent playIntent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
							startService(playIntent);
						}
					}
					break;
				}

				case 17:
				{
					// Stop playing if item is current
					if (audioService != null && playlist != null)
					{
						boolean isCurrent = (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index));
						if (isCurrent)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent playIntent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
							startService(playIntent);
						}
					}
					break;
				}

				case 18:
				{
					// Restart playing if item is current, or just reset its progress
					if (audioService != null && playlist != null)
					{
						boolean updatePlaylist;
						// The current track is rewound in the player and its cached progress set
						// to 0. Any other track only has its cached progress reset. Without the
						// cache service nothing changes.
						boolean isCurrent = (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index));
						if (isCurrent)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							// Seek to start of track
							audioService.seekTo(0);

							// Mark position as zero in cache
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							}
							updatePlaylist = true;
						}
						else if (audioCacheService != null)
						{
							// Mark position as zero in cache
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							updatePlaylist = true;
						}
						else
						{
							updatePlaylist = false;
						}

						if (updatePlaylist)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case 19:
				{
					if (playlist != null)
					{
						final AudioItem curItem = playlist.getItem(index);
						if (curItem != null)
						{
							// Deletes the cached copy through the bound service, or through a
							// DELETE intent when it is not bound.
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(curItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent(
									"com.obmelix.nada.adzan.kids.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra(
									"com.obmelix.nada.adzan.kids.extra.FROM_URI", curItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	// Adds or removes the share and refresh items according to the flags. A spinner requested
	// before the menu existed starts once the refresh item is found.
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Modify UI based on enabled or disabled menu items
		if (shareMenuEnabled)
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
			// Kept so startRefreshSpinner and stopRefreshSpinner can expand and collapse its
			// action view later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Checks the submenu entries matching the stored modes each time the menu opens.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the current shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem modeItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		// Check the current repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				int itemId;
				switch (loadRepeatMode())
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = subMenu.findItem(itemId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Items that leave handled false, including both shuffle choices, are also passed to the
	// superclass.
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				String trackTitle = "";
				// Prefers the service's now-playing text and remote URI. Otherwise it uses the
				// local current item, and falls back to the app name when neither gives any text.
				if (audioService != null && audioService.hasTrack())
				{
					// Add track title
					String serviceTitle = audioService.getNowPlayingText();
					if (serviceTitle != null && serviceTitle.length() > 0
							&& !serviceTitle.equals(getString(R.string.no_track)))
					{
						trackTitle = getString(R.string.listening_to, serviceTitle);
					}

					// Add URL
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote())
					{
						if (trackTitle.length() > 0)
						{
							trackTitle = trackTitle + " ";
						}
						trackTitle = trackTitle + item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Get currently selected track item
					trackTitle = getTrackInfoString(playlist.getCurrentItem());
				}

				// Use app name if no track info
				if (trackTitle.length() == 0)
				{
					// The app name goes through the same listening_to template as a track title.
					trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
				}

				// Call intent to share current title/description
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent playIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(playIntent);
				}
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// Saves the scroll position and current track before the expansion replaces the
				// list.
				savePlaybackState();
				expandPlaylist();

				getEventKey();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.goto_current_track:
			{
				// Brings the current track into view; the toast when there is none
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) && layoutManager != null)
				    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				// Offset 0 places the current track at the top of the list.
				handled = true;
				break;
			}

			default:
			{
				break;
			}
		}

		if (!handled)
		{
			handled = (super.onOptionsItemSelected(item));
		}

		return handled;
	}

	// =============================================================================================
	// Private Methods
	// =============================================================================================

	static void showTrackInfo(Audio209682 audio, AudioItem item, ShoutcastInfo info)
	{
		// Static entry points that let other classes in the package reach this instance's track
		// info state. Each reset helper returns the value it stored.
		audio.showTrackInfo(item, info);
	}

	static int resetTrackInfoScrollY(Audio209682 audio)
	{
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfo(Audio209682 audio)
	{
		audio.pendingTrackItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio209682 audio)
	{
		audio.trackInfoTask = null;
		return null;
	}

	// For a stream with metadata, the title becomes the item title, a blank line, then the song
	// title. The shoutcast block lists status (non-zero means online), listeners, peak, max and
	// bitrate, one per line. Artist, album and year are always emptied, so onPrepareDialog hides
	// those sections.
	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		if (info != null && info != ShoutcastInfo.empty())
		{
			String separator = System.getProperty("line.separator");
			// Example: title "Radio" with song "Tune" gives "Radio", two line separators, then
			// "Tune". An empty song title leaves just "Radio".
			if (info.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
				.append(info.status != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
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
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Clears the fetch state right away, then posts the dialog swap to the main-thread handler so
	// it can be called from a task callback.
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			// Removes the progress dialog first, then fills the fields before showDialog(2),
			// because onPrepareDialog reads them.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					canFetchShoutcastInfo(item.uri);
				}
			});
		}
	}

	// True when the stream URL is not the one whose status page last failed
	private boolean canFetchShoutcastInfo(String url)
	{
		return url != null && !url.equals(lastErrorHtml);
	}

	// True only when the cache service is bound and the file at its path for this URL exists. A
	// null or empty URL gives false.
	private boolean isCachedFileAvailable(String url)
	{
		return audioCacheService != null && url != null && url.length() > 0
			&& new File(audioCacheService.getPath(url)).exists();
	}

	// Hands newPlaylist to the service, first carrying over the service's current track and player
	// state when both describe the same playlist. If the service holds a different playlist,
	// nothing is changed and the method returns early.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// The comparison uses the playlist field. Both callers assign the field to the
				// argument just before calling.
				if (!servicePlaylist.matches((Object) playlist))
				{
					// A different playlist in the service is left alone, so playback of another
					// screen's list is not replaced.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Transfer the current track position
					int currentIndex = servicePlaylist.getCurrentIndex();

					// If item at index is not the same track, try to find it by audio item
					if (currentIndex == -1 || !AudioItem
						.areSame(servicePlaylist.getItem(currentIndex), audioService
							.getCurrentItem()))
					{
						// When the service's index is -1 or points at a different item, the
						// current item is looked up in the new list, first by item and then by
						// URI. Example: a track playing at old index 3 but stored at 5 in the new
						// list becomes index 5.
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null)
						{
							currentIndex = newPlaylist.indexOf(curItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(curItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// An index not found in the new list, or out of range, leaves its current
					// index unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}

			// Set service playlist
			audioService.setPlaylist(newPlaylist);
			// Resets the start index after every hand-over.
			audioService.startIndex = 0;
		}
	}

	// Stops the blink timer and leaves the time visible. It is used for Preparing, Playing and
	// Stopped.
	private void startBlinking()
	{
		if (blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Starts the blink timer so the time label flashes. Only the paused paths call this.
	private void stopBlinking()
	{
		if (blinkHelper != null)
		{
			blinkHelper.start();
		}
	}

	// Resets both the bar and the label to the start. The bar is looked up again if onStop
	// released it.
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

	// Both indicators are drawn from the stored preferences, not from the playlist fields.
	private void updateModeIndicators()
	{
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	// Exactly one of play and pause is visible. Pause shows only when playing is true and the
	// service holds this playlist.
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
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
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Moves the cursor to index and, when the adapter has that row and the service exists, gives
	// the service this playlist and sends a play intent for that index.
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// A null adapter row or a missing service leaves only the cursor moved, with no intent
		// sent.
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the view makes the next updateSeekBar reload the title from the service.
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind so the
			// connection callback can update the controls.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	// Creates the adapter on first use, otherwise swaps in the current playlist. It then restores
	// the saved scroll position and honors a pending play request.
	private void refreshTrackList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio209682));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Restore list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// listIndex comes from savePlaybackState, defaulting to 0, so the list reopens
				// where it was left.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingListRefresh && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
				pendingListRefresh = false;
			}
		}
	}

	// Checks that external storage is mounted and the item is a real track. Ringtones also need
	// telephony. It then asks SetRingtoneService to install the track, and every failure ends in a
	// toast.
	private void setTrackAsSound(int index, int type)
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	// The cases match RingtoneManager constants: TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM
	// 4. Any other value throws.
	private String getSoundTypeName(int type)
	{
		String name;
		switch (type)
		{
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			case 4:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	// Stores the request first because the grant arrives later in onRequestPermissionsResult,
	// which reads pendingActionType. When permission is already held, the sound is set at once and
	// the pending state cleared.
	private void ensureWritePermission(int requestCode, int actionType)
	{
		pendingPermissionCode = requestCode;
		pendingActionType = actionType;

		// Shows an explanation first when the platform reports the user declined before. Otherwise
		// the request goes out directly.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The same listener serves both buttons, so the button constant
							// decides between requesting and abandoning.
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Request write permission
									ActivityCompat.requestPermissions(Audio209682.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionCode);
									// Uses the stored code, so onRequestPermissionsResult receives
									// 1, 2 or 3.
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									// Nope, don't do anything
									pendingPermissionCode = -1;
									pendingActionType = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Dialog was cancelled, do nothing
							pendingPermissionCode = -1;
							pendingActionType = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				case 1:
				{
					setTrackAsSound(actionType, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setTrackAsSound(actionType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setTrackAsSound(actionType, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}

			pendingPermissionCode = -1;
			pendingActionType = -1;
		}
	}

	// After confirmation, opens the system write-settings screen for this package.
	// onActivityResult resumes the action under request code 50, and declining or cancelling
	// clears the pending state.
	private void requestWriteSettingsPermission(int requestCode, int actionType)
	{
		pendingPermissionCode = requestCode;
		pendingActionType = actionType;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Open the write settings screen
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.obmelix.nada.adzan.kids"));
							// 50 is the request code that onActivityResult checks.
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							// Nope, don't do anything
							pendingPermissionCode = -1;
							pendingActionType = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Dialog was cancelled, do nothing
					pendingPermissionCode = -1;
					pendingActionType = -1;
				}
			});
	}

	// Both buttons share one click listener and the callers tell them apart by the button
	// constant.
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	// Back from the write-settings screen, the storage step continues only if access was granted
	// and a request is still pending. Otherwise the pending state is dropped.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionCode != -1 && pendingActionType != -1)
				{
					// Now that we have permission to write settings, ensure we can write the file
					ensureWritePermission(pendingPermissionCode, pendingActionType);
				}
			}
			else
			{
				pendingPermissionCode = -1;
				pendingActionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Applies the mode to the local playlist and to the service's playlist, redraws the indicator,
	// stores the mode and optionally shows a toast.
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// Update current list in memory
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Entering SHUFFLE reorders the local list at once. SEQUENTIAL only records the
				// mode.
				playlist.shuffle();
			}
		}

		// Update service playlist if playing
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			// Remember shuffle mode
			servicePlaylist.shuffleMode = mode;

			// Shuffle the service list only when it differs from the controller list
			if (mode == Playlist.ShuffleMode.SHUFFLE
				&& (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				// The service list is shuffled separately only when it lacks the local list's
				// order, or when there is no local list.
				servicePlaylist.shuffle();
			}
		}

		// Update UI
		updateShuffleIndicator(mode);

		// Save in preferences store
		SharedPreferences settings = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(KEY_PREFS_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so loadShuffleMode on the next line already reads
				// the new value.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	// SEQUENTIAL and unknown modes draw the icon in the inactive colour. SHUFFLE only switches the
	// tint to the active colour.
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	// Reads the stored enum name, defaulting to SEQUENTIAL when absent. A stored name that is not
	// a constant makes valueOf throw.
	private Playlist.ShuffleMode loadShuffleMode()
	{
		// Load current shuffle mode
		Playlist.ShuffleMode result = null;
		SharedPreferences settings = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			String value = settings.getString(KEY_PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(value);
		}

		// Always have a value
		if (result == null)
		{
			// Reached only if the preferences object is null. It then falls back to the playlist,
			// then the service, then SEQUENTIAL.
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
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	// Sets the mode on the service and the local playlist, redraws the indicator, stores the mode,
	// and shows the message when it is non-empty.
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Set service repeat mode
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		// Set playlist repeat mode if available
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Update UI
		updateRepeatIndicator(mode);

		// Save in preferences store
		SharedPreferences settings = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(KEY_PREFS_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	// OFF and unknown modes draw the plain icon tinted inactive. ONE_TRACK uses the repeat-one
	// icon and ALL_TRACKS the plain icon, both tinted active.
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (mode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		// Get current repeat mode
		Playlist.RepeatMode result = null;
		SharedPreferences settings = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			String value = settings.getString(KEY_PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			// Defaults to OFF when nothing is stored. An unknown stored name makes valueOf throw.
			result = Playlist.RepeatMode.valueOf(value);
		}

		// Always have a value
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
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	// Writes the first fully visible row and, when a playlist exists, its player state and current
	// index into this activity's private preferences.
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, for example with an empty list, is stored as 0.
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION)
			{
				firstPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstPosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// True means the service holds the same playlist, not that it is currently playing.
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// The bar is active only when the service holds this playlist. It then takes its max from the
	// service duration and its progress from the position, attaches the drag listener and syncs
	// the play and pause buttons.
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// Loads the title from the service only when the view reference was released,
					// as after onStop or playTrack.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Get current position
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Keep the seek bar updated while playing
					if (audioService.isPlaying())
					{
						// Starts the one-second polling chain in progressUpdater. It is posted on
						// every call while playing.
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
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser)
					{
						// User drags always update the label, but they seek the service only while
						// it holds this playlist.
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
							{
								// Seek service player to new position
								audioService.seekTo(progress);
							}

							// Update UI
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Force update of play/pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Disabled while the service is missing or plays another playlist, so drags cannot
				// seek a foreign track.
				seekBar.setEnabled(false);
			}
		}
	}

	// =============================================================================================
	// Helper Methods
	// =============================================================================================

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Reuses one Toast, so a rapid series of mode changes replaces the text instead of
			// queuing several toasts.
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
	}

	// Asks the manager to load the stored JSON file. The age limit goes with the request, and the
	// result comes back as a LOADED or NOT_LOADED broadcast.
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.action.LOAD", null, this, Audio209682_PlaylistManager.class);
		intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio209682_playlist.json");
		intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	// The playlist is passed through the manager's static current-playlist slot, so that slot must
	// be set before the service starts.
	private void savePlaylist()
	{
		Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.action.SAVE", null, this, Audio209682_PlaylistManager.class);
		intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio209682_playlist.json");
		// Setting this before startService keeps the manager from saving an earlier playlist.
		Audio209682_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Seeds the manager with an empty playlist that carries the fixed id and the stored modes. It
	// then passes the resource arrays and asks for a save afterwards, so the EXPANDED broadcast
	// brings back a filled playlist.
	private void expandPlaylist()
	{
		// Load/expand playlist
		Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio209682_PlaylistManager.class);

		// Create empty playlist so we can pass in current playlist options
		// like repeat/shuffle
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio209682/playlist_686443_341420_209682";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		Audio209682_PlaylistManager.setCurrentPlaylist(builder.build());

		// Pass in resources to build playlist
		intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209682_track_files);
		intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209682_track_titles);
		intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209682_track_descriptions);
		intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209682_track_types);

		// Set name of file to save when done expanding list
		intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio209682_playlist.json");
		// Tells the manager to write the JSON file itself once expansion ends.
		intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Start refresh spinner
		startRefreshSpinner();
	}

	// Looks the view up again when needed, since it may not be cached yet.
	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	// Also records the text in statusText, so it is saved and restored even when the view is not
	// found.
	private void setTrackTitle(String statusText)
	{
		this.statusText = statusText;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(statusText);
		}
	}

	// With the menu item present, the spinner shows immediately and no pending flag is needed.
	// Without it, the flag defers the spinner to onCreateOptionsMenu.
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else
		{
			// Display spinner when created
			refreshInProgress = true;
		}
	}

	// Always clears the deferred flag, so a menu created later does not restart the spinner.
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	// Write-settings access is a runtime grant only from API 23. Older versions always have it.
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	// A missing telephony service counts as telephony present. Only PHONE_TYPE_NONE counts as no
	// telephony.
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Passes this activity and the "material" tag to the shared helper.
	@Override
	protected boolean isParentReachable()
	{
		return helper.isParentReachable(this, "material");
	}

	// Class names are read from a string-array resource.
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(
			R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio209682_activity_title);
	}
}
