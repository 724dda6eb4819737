/*
 * Shows a list of audio tracks in a RecyclerView, with a control bar that has play, pause,
 * previous and next buttons, a seek bar, time labels and shuffle and repeat indicators. onCreate
 * builds the playlist directly from string-array resources or, when the playlist is expandable,
 * asks Audio209711_PlaylistManager to load a saved JSON copy; that service answers through
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers three
 * receivers, and onStop undoes all of it, so audioService, cacheService and the receivers are
 * usable only between those two calls. Playback commands go to AudioService as intents, and its
 * state broadcasts drive the buttons, seek bar and title. Shuffle and repeat modes live in shared
 * preferences and are copied into both the local and the service playlist.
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
 * The {@link Audio209711} activity shows a playlist of audio tracks with playback controls.
 */
public class Audio209711 extends AndromoActivity
							implements
								View.OnClickListener,
								PlaylistAdapter.ItemClickListener,
								PlaylistAdapter.ContextMenuListener
{
	private static boolean enabledDefault = true;
	/**
	 * Shared by every instance; isParentReachable asks it about the "material" parent using this
	 * activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * View inflated by onCreateDialog for DIALOG_TRACKINFO; onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll view position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is saved and restored with the instance
	 * state, reapplied after layout in onPrepareDialog, and set back to 0 whenever new info is
	 * shown.
	 */
	int trackInfoScrollY;
	/**
	 * This field and the five below hold the text of the track info dialog's sections.
	 * setTrackInfoText fills them, and they are saved and restored across recreation so the dialog
	 * can be rebuilt.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is pending. It is saved as
	 * "GettingTrackInfo", and restoring it makes onCreate treat the activity as short-lived.
	 */
	AudioItem trackInfoItem;
	/**
	 * Background task that fetches track info. It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed, and is cleared once results are shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares a live-stream URI with this value; a match skips the remote fetch and
	 * shows empty info instead. It is volatile so reads and writes from different threads see the
	 * latest value.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;		// true if this playlist has items that can be expanded
	private boolean pendingStart;			// true if playback should start once the playlist is ready
	/**
	 * Set while the system retains state for a configuration change; onPause resets it.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a refresh request made before the menu existed, so onCreateOptionsMenu can start the
	 * progress view once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it; set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; OK and cancel both clear it, and it is saved with
	 * the instance state.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;	// Synchronizes playlist with the disk cache
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheConnection cacheLoadTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet read; onCreate fills it from AppInfo.getThemeColor, and the share fallback
	 * passes it to AppInfo.getAppName.
	 */
	int appId = -1;
	/**
	 * With pendingTrackIndex, remembers which sound type and track a permission request is for; -1
	 * in both means nothing is pending. The permission paths set them, and every result, refusal
	 * or cancel clears them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;		// reasonable default until it is read from the preferences
	private Toast toast = null;
	/**
	 * Tint for active controls and, below it, for inactive indicators; applyControlColor replaces
	 * both at the end of onCreate and again when the toolbar swatch arrives.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
	 * be saved and restored.
	 */
	private String statusText;
	private int swatchColor;
	/**
	 * These flags control which context menu entries are added and whether their handlers act;
	 * shareInMenu pins share to the toolbar instead of removing it.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean shareInMenu = true;
	/**
	 * Display rotation at creation, or -1 when no display was found.
	 */
	private int rotation = -1;

	//-----------------------------------------------------------------------------------------------------------
    // Audio Service stuff
	//-----------------------------------------------------------------------------------------------------------

	private AudioService audioService;
	/**
	 * serviceBound is true only between onServiceConnected and unbind or disconnect. bindPending
	 * stops onStart from calling bindService a second time before the first connection arrives.
	 */
	private boolean serviceBound = false;
	/**
	 * True while AudioCacheService is bound; guards both binding in onStart and unbinding in
	 * onStop.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private boolean bindPending = false;

	//-----------------------------------------------------------------------------------------------------------
	// Inherited methods that can be overridden
	//-----------------------------------------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch colour, so the control bar keeps its layout background.
		if (swatchColor != -1)
		{
			// Apply color from app theme
			this.swatchColor = swatchColor;
			// Looked up at call time; when the control bar is missing, only the control tint below
			// is applied.
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(this.swatchColor);
		}

		// Use Palette.Swatch text color if defined
		applyControlColor(textColor);
	}

	//-----------------------------------------------------------------------------------------------------------
	// Inherited methods that must be overridden
	//-----------------------------------------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio209711_activity_title);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of the activities this one may treat as parents, read from a string-array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isParentReachable()
	{
		// The decision is delegated to the shared checker, using this activity and the "material"
		// key.
		return parentChecker.isParentReachable(this, "material");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	//-----------------------------------------------------------------------------------------------------------
	// Overridden lifecycle events
	//-----------------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set title controlled by app (this affects the collapsing toolbar title)
		setToolbarTitle(R.string.Audio209711_activity_title);

		// Initialize music control buttons
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// A null stub means there is nothing to inflate, so the buttons below are looked up
		// directly and any that are missing are skipped.
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever id the music_controls layout declares for its root instead of
			// forcing a new one onto it.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			// Turn off control panel if it can't be inflated
			if (inflatedView == null)
				viewStub.setVisibility(View.GONE);
		}

		// Buttons are cached in fields; updatePlayPauseButtons uses the same lazy lookup, so a
		// null here is tolerated.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Item changes don't change the RecyclerView's own size, so adapter updates don't force a
		// layout of the list container.
		recyclerView.setHasFixedSize(true);

		// use a line layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only read when still at the -1 sentinel.
		if (appId == -1)
			appId = AppInfo.getThemeColor(this);

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// Restores the dialog and track info state written by onSaveInstanceState, keys
			// included.
			boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was pending or the info dialog was open; that choice makes the
			// playlist load below use a zero maximum age.
			restoringTrackInfo = (trackInfoItem != null) ? true : wasShowing;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Reapplies the last status text at once so the control bar doesn't show a blank title
			// until the service reports.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		// Cleared on every creation; only refreshList and the service connection act on it, and
		// both clear it afterwards.
		pendingStart = false;

		// When the manager is already loading this playlist, a second load is not started and its
		// broadcast supplies the list.
		if (!Audio209711_PlaylistManager.isLoading(this))
		{
			// Examines the track types and files arrays to decide whether the list must be
			// expanded by the manager service.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio209711_track_types, R.array.Audio209711_track_files);
			if (playlistExpandable)
			{
				// The playlist has expandable items - we want to make sure
				// these are up-to-date and check for more
				needRefreshAction = true;

				// Load the saved playlist.
				// The playlist will automatically be refreshed when the data arrives.
				long maxAgeMsecs;

				// A normal open passes 86400000 ms, so a saved file up to that age can be reused;
				// a restored info dialog passes 0 instead.
				if ((!showingTrackInfo) && (!restoringTrackInfo))
					maxAgeMsecs = 86400000L;	// one day
				else
					maxAgeMsecs = 0;	// Possibly short-lived activity, load the list ASAP

				// Asynchronous; the list arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
				// broadcast.
				startLoadPlaylist(maxAgeMsecs);
			}
			else
			{
				// Non-expandable lists are built here synchronously from the four resource arrays
				// and shown at once. The id string matches the one in expandPlaylist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio209711/playlist_686443_341420_209711";

				Playlist.PlaylistBuilder resourceBuilder = builder
					.fromResources(this,  R.array.Audio209711_track_files,
						R.array.Audio209711_track_titles,
						R.array.Audio209711_track_descriptions,
						R.array.Audio209711_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle and repeat come from shared preferences, so the restored list uses the
				// modes the user last chose.
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only on a fresh start; after recreation the restored flags are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio209711_track_types, R.array.Audio209711_track_files);
			}

			// While the manager is expanding, the refresh spinner is requested; startRefreshing
			// defers it until the menu exists.
			if (Audio209711_PlaylistManager.isExpanding(this))
			{
				// The PlaylistManager is working on our playlist,
				// so we want to show the refreshing action in the ActionBar
				startRefreshing();
			}
		}

		// Set the hardware buttons to control the streaming music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads, if any
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Kept for rotation checks; left at -1 when no default display is returned.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 makes applyControlColor take the toolbar theme's text colour.
		applyControlColor(-1);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start so a preference change made elsewhere applies when the activity
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);
		// The cache connection calls selectCache once it is bound.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// bindPending covers the gap between bindService and onServiceConnected, so a quick stop
		// and start doesn't bind twice.
		if ((!serviceBound) && (!bindPending))
		{
			bindPending = true;
			// The component is explicit, so AudioService is the target; the action and player type
			// extra travel with the bind intent.
			Intent intent = new Intent("com.obmelix.nada.adzan.kids.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start; onStop unregisters it and sets
		// the field to null so the next start registers again.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				this.registerAppReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				this.registerAppReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				this.registerAppReceiver(playlistReceiver, intentFilter);
		}

		// The service may not be bound yet; onServiceConnected calls updateSeekBar again when it
		// is.
		updateSeekBar();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists depend on the manager's status when the activity comes back
		// from being stopped.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio209711_PlaylistManager.getStatus(this);
			// EXPANDED starts a new expansion through expandPlaylist, while SAVED reloads the
			// saved file using a one-day maximum age.
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startLoadPlaylist(86400000L);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while a save is already running, so onStop does not queue a second save.
		if ((playlistExpandable) && (!Audio209711_PlaylistManager.isSaving(this)))
			savePlaylist();

		// Stop synchronizing playlist with audio cache
		if (cacheSyncTask != null)
		{
			// cancel(true) lets doInBackground see isCancelled() and stop its loop; onPostExecute
			// then skips the adapter refresh.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheBound)
		{
			// Matches the bind in onStart; the flag is cleared so the next onStart binds again.
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			// Cleared with serviceBound so the next onStart is not blocked by a stale pending
			// flag.
			bindPending = false;
		}

		if (audioServiceReceiver != null)
		{
			// Unregistered here because onStart registers it; nulling the field lets the next
			// onStart create a new one.
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these references makes the next updateSeekBar look the views up again and reset
		// the title. It also stops progressUpdater from rescheduling, since it needs seekBar to be
		// non-null.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh action; an expansion still running will report through the
		// receiver after the next start.
		stopRefreshing();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the first fully visible row and the playlist's current track, so refreshList can
		// scroll back to it.
		savePosition();

		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A running info task is cancelled so it does not report to a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		// Drops the reference so nothing in this activity calls the service after destruction.
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Called by the system when the device configuration changes while your activity is running
		// Indicates that the instance state is currently being retained
		retainingInstance = true;
		Object myObj = super.onRetainCustomNonConfigurationInstance();
		return myObj;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			// Stop goes to the service as an intent built from the service's own stop action and
			// class.
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.share:
				{
					// Builds the share text. With a track in the service it uses "listening to"
					// plus the now-playing text, unless that is empty or no_track, then appends
					// the URI of a remote item. Otherwise it describes the local current item, and
					// when all of that is empty it falls back to the app name.
					String shareTitle = "";

					if ((audioService != null) && (audioService.hasTrack()))
					{
						String songTitle = audioService.getNowPlayingText();
						if ((songTitle != null) && (songTitle.length() > 0) && (!songTitle.equals(getString(R.string.no_track))))
							shareTitle = getString(R.string.listening_to, songTitle);

						AudioItem curItem = audioService.getCurrentItem();
						if ((curItem != null) && (curItem.isRemote()))
						{
							if (shareTitle.length() > 0)
								shareTitle += " ";
							shareTitle += curItem.uri;
						}
					}
					else
					{
						// -1 means the local playlist has no current track, so describeItem is not
						// called.
						if ((playlist != null) && (playlist.getCurrentIndex() != -1))
						{
							AudioItem currentItem = playlist.getCurrentItem();
							shareTitle = describeItem(currentItem);
						}
					}

					if (shareTitle.length() == 0)
						shareTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appId));

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
					startActivity(intent);
				}
				handled = true;
				break;

			case R.id.refresh:
				{
					// Saved first because the expanded list is shown through refreshList, which
					// scrolls to the saved row.
					savePosition();

					expandPlaylist();

					getEventName();
					getActivityTitleForAnalytics();
				}
				handled = true;
				break;

			// Both shuffle entries return false so the base class also sees the selection.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			// Repeat entries are reported as handled only when a playlist exists to apply them to.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;

			case R.id.goto_current_track:
				// Brings the playing track into view; says so when there is none
				if ((isCurrentPlaylist()) && (audioService.getPlaylist().getCurrentIndex() != -1))
					layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				handled = false;
		}

		// Items not handled here go to the base class.
		return (handled) || (super.onOptionsItemSelected(item));
	}

	//-----------------------------------------------------------------------------------------------------------
	// Instance state management
	//-----------------------------------------------------------------------------------------------------------

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Left out when null, so onCreate reads null back and does not treat a fetch as pending.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the dialog is open; otherwise no value is
		// stored and onCreate restores 0.
		if (showingTrackInfo)
		{
			// Save the scroll position of the track info dialog
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Fills the info dialog each time it is shown. Artist, album, year, stream details and
		// description each show their heading, divider and text when the string is non-empty, and
		// hide all three otherwise.
		if (id == DIALOG_TRACKINFO)
		{
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				View itemView;
				TextView tv;

				itemView = trackInfoView.findViewById(R.id.title_text);
				if (itemView != null)
				{
					tv = (TextView) itemView;
					// A missing title shows the track_has_no_title text instead of an empty line.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						tv.setText(trackInfoTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));
				}

				itemView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (itemView != null)
						itemView.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (itemView != null)
						itemView.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				itemView = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (itemView != null)
						itemView.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (itemView != null)
						itemView.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				itemView = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (itemView != null)
						itemView.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (itemView != null)
						itemView.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}


				itemView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (itemView != null)
						itemView.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (itemView != null)
						itemView.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}


				itemView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (itemView != null)
						itemView.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The saved offset is applied through post, so it runs after layout when
						// the scroll view has its content height; scrolling earlier would be
						// clamped to the top.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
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
					if (itemView != null)
						itemView.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACKINFO)
		{
			// Preparing the progress dialog starts the fetch for the pending item, and each kind
			// of item uses its own task.
			AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// Live streams are queried remotely unless their URI equals lastBadHtml, in
					// which case empty info is shown at once.
					if (isNewHtml(item.uri))
					{
						trackInfoItem = item;
						TrackResultListener listener = new TrackResultListener(this, item);
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
					else
						showTrackInfo(item, ShoutcastInfo.empty());
				}
				else
				{
					trackInfoItem = item;
					TrackInfoReadyListener listener = new TrackInfoReadyListener(this, item);
					// For asset items, the path is prefixed with the playlist folder when one is
					// set. For example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							final String uri = item.uri;
							String assetPath;

							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								assetPath = playlist.folder + "/" + uri;
							else
								assetPath = uri;

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new TrackInfoFallback(this, item));
						}
					}
					else
					{
						// Neither a live stream nor an asset, so the URI is passed to the file
						// info task.
						FileInfoTask fileTask = new FileInfoTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// No pending item; an error toast is posted rather than a fetch started.
				if (handler != null)
					handler.post(new TrackInfoErrorToast(this));
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d;

		switch (id)
		{
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its children.
			case DIALOG_TRACKINFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				d = builder.setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dlg, int which)
						{
							// Both closing paths clear the flag, so the dialog is not reopened
							// after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dlg)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case DIALOG_GETTING_TRACKINFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				d = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running task and calls removeDialog, so the next showDialog
				// builds a fresh dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACKINFO);
						}
					}
				});
				break;

			default:
				d = super.onCreateDialog(id);
		}

		return d;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareInMenu the share item is pinned to the toolbar with its icon; otherwise it is
		// removed from the menu.
		if (shareInMenu)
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
			menu.removeItem(R.id.share);
		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is started now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshing();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set the shuffle mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				// Checks the submenu entry that matches the stored shuffle mode each time the menu
				// opens.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleModeItem = null;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					shuffleModeItem = submenu.findItem(R.id.shuffle_mode_off);
				else
					shuffleModeItem = submenu.findItem(R.id.shuffle_mode_on);
				if (shuffleModeItem != null)
					shuffleModeItem.setChecked(true);
			}
		}

		// Set the repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId;
				// Repeat modes map to their submenu entries, and any other value falls back to the
				// off entry.
				switch (repeatMode)
				{
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					case OFF:
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatModeItem = null;
				repeatModeItem = submenu.findItem(resId);
				if (repeatModeItem != null)
					repeatModeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	//-----------------------------------------------------------------------------------------------------------
	// Callbacks: UI events
	//-----------------------------------------------------------------------------------------------------------

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onItemClick(int index)
	{
		// Negative indexes from the adapter are ignored.
		if (index >= 0)
		{
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Each entry's item id is the playlist index, and its group id picks the action: 6 info, 1
		// ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected maps them back.
		if ((playlist != null) && (playlist.isValidIndex(index)))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Ringtone is offered only when hasTelephony reports a phone.
			if ((allowRingtone) && (hasTelephony()))
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (allowNotificationSound)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (allowAlarmSound)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (allowShare)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled;

		// An item id of -1 carries no playlist index, so the base class handles it.
		if (itemId != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
					if (allowRingtone)
					{
						// Setting a sound needs the write-settings right first and storage
						// permission second. Without the first, requestWriteSettings sends the
						// user to system settings, and onActivityResult continues with the storage
						// request.
						if (canWriteSettings())
							requestStoragePermission(PERMISSION_RINGTONE, itemId);
						else
							requestWriteSettings(PERMISSION_RINGTONE, itemId);
					}
					break;

				case 2:
					if (allowNotificationSound)
					{
						if (canWriteSettings())
							requestStoragePermission(PERMISSION_NOTIFICATION_SOUND, itemId);
						else
							requestWriteSettings(PERMISSION_NOTIFICATION_SOUND, itemId);
					}
					break;

				case 3:
					if (allowAlarmSound)
					{
						if (canWriteSettings())
							requestStoragePermission(PERMISSION_ALARM_SOUND, itemId);
						else
							requestWriteSettings(PERMISSION_ALARM_SOUND, itemId);
					}
					break;

				case 4:
					if (allowShare)
					{
						Intent intent;
						// Shares the selected item's description, or the app name when that is
						// empty, and shows a toast instead when the item or playlist is missing.
						if (playlist != null)
						{
							AudioItem selected = playlist.getItem(itemId);
							if (selected != null)
							{
								String shareTitle = describeItem(selected);
								if (shareTitle.length() == 0)
									shareTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}

						if (intent != null)
							startActivity(intent);
					}
					break;

				case 6:
					// Track info
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null)
						{
							selected.type.isLiveStream();
							// The item is stored before showDialog, because onPrepareDialog for
							// DIALOG_GETTING_TRACKINFO reads it to start the fetch.
							trackInfoItem = selected;
							showDialog(DIALOG_GETTING_TRACKINFO);
						}
					}
					break;

				case 11:
					// Download and play
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(itemId);
						// Only downloadable items that are not live streams are downloaded. The
						// bound cache is called directly; otherwise a DOWNLOAD intent with
						// AUTOPLAY true starts the cache service.
						if ((selected != null) && (selected.isDownloadable()) && (!selected.type.isLiveStream()))
						{
							if (cacheService != null)
								cacheService.download(selected.uri, false, true);
							else
							{
								Intent intent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", selected.uri);
								intent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:
					// Download only
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(itemId);
						// Same as the previous case but with autoplay off.
						if ((selected != null) && (selected.isDownloadable()) && (!selected.type.isLiveStream()))
						{
							if (cacheService != null)
								cacheService.download(selected.uri, false, false);
							else
							{
								Intent intent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", selected.uri);
								intent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					// Cancelling needs the bound cache; otherwise nothing happens.
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null)
							cacheService.cancelDownload(selected.uri);
					}
					break;

				case 14:
				case 15:
					// Groups 14 and 15 both start playback of the chosen index.
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause
					if ((audioService != null) && (playlist != null)
						&& (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17:
					// Stop
					if ((audioService != null) && (playlist != null)
						&& (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case 18:
					// Rewind
					if ((audioService != null) && (playlist != null))
					{
						boolean changed;
						// For the current track the service seeks to 0 and the cached progress is
						// reset. For other tracks only the cached progress is reset, which needs
						// the bound cache. The list is redrawn whenever something changed.
						if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setItemProgress(playlist.getUri(itemId), 0);
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
							changed = true;
						}
						else
							changed = false;

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case 19:
					// Delete from cache
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null)
						{
							// Deletes the cached copy directly when the cache is bound, or through
							// a DELETE intent otherwise.
							if (cacheService != null)
								cacheService.deleteItem(selected.uri);
							else
							{
								Intent intent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", selected.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					// Unknown groups return the base result directly without being marked handled.
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else
			handled = super.onContextItemSelected(item);

		return handled;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case Audio209711.PERMISSION_RINGTONE:
				// The request code is the one passed to requestPermissions, and the track comes
				// from pendingTrackIndex. Setting the sound runs only when the first result is a
				// grant.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case Audio209711.PERMISSION_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case Audio209711.PERMISSION_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending state is cleared after any result, including a refusal or an unknown code.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the system write-settings screen; the right is checked again, since the result
		// code does not report it.
		if (requestCode == Audio209711.PERMISSION_WRITE_SETTINGS)
		{
			// Returning from Settings activity
			if (canWriteSettings())
			{
				// If user granted this permission, check permission to write files
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the music control buttons.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int viewId = view.getId();

			// Handle music control button presses
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Start play server with play intent
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio209711.this, audioService.getClass());
					intent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
            else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					// Start play server with pause intent
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio209711.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					// Start play server with stop intent
					Intent intent = new Intent(audioService.getStopAction(), null, Audio209711.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service plays this playlist, the service moves the track. Otherwise
				// only the local cursor moves and the list is redrawn to show the new current row.
				if (isCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio209711.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
            else if (viewId == R.id.next)
			{
				if (isCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, Audio209711.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
            else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between sequential and shuffle and shows a toast with the new state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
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
            else if (viewId == R.id.indicator_repeat)
			{
				// Cycle repeat mode
				Playlist.RepeatMode mode = getRepeatMode();

				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (mode)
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
	}

	// Local client implementation

	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get local service object to communicate with service
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// A paused service starts the time blinking at once.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
				stopBlink();

			if ((playlist != null) && (audioService != null))
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty list that is the same playlist, this
				// activity adopts the service's instance so both see one current index and state.
				// Otherwise the local list is pushed to the service.
				if ((svcPlaylist != null) && (svcPlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(svcPlaylist))
					{
						playlist = svcPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(svcPlaylist);
					}
				}
				else
				{
					// Service is new
					// Provide local playlist to service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// If there was a pending start command, begin play
				if (pendingStart)
				{
					playTrack(0);

					// Clear the flag
					pendingStart = false;
				}
			}

			// Indicators are refreshed after the playlist choice above.
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * A simple cache service connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Selects the cache file used by this activity's playlist as soon as the cache service
			// is bound.
			cacheService.selectCache("Audio209711_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Cleared so no stale load task is kept after the cache service goes away.
			cacheLoadTask = null;
		}
	};

	//-----------------------------------------------------------------------------------------------------------
	// Menu updates
	//-----------------------------------------------------------------------------------------------------------

	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (mode)
			{
				// Sequential shows the shuffle icon in the inactive tint, and shuffle keeps the
				// drawable but switches to the active tint.
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (mode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					// One-track repeat swaps to the repeat-one icon; all-tracks uses the plain
					// icon in the active tint.
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Stored under "PLAYLIST_MODE" with SEQUENTIAL as the default. valueOf throws on a name
		// that is not a ShuffleMode constant, so the fallback chain below runs only when no
		// preferences object is returned.
		SharedPreferences settings = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", Context.MODE_PRIVATE);
		Playlist.ShuffleMode shuffleMode = null;
		if (settings != null)
		{
			String modeName;

			modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Same pattern as getShuffleMode, stored under "REPEAT_MODE" with OFF as the default.
		SharedPreferences settings = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", Context.MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = null;
		if (settings != null)
		{
			String modeName;

			modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
	{
		// The local list takes the mode and is reshuffled when shuffle is turned on.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist svcPlaylist;
		if (audioService != null)
			svcPlaylist = audioService.getPlaylist();
		else
			svcPlaylist = null;

		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service list is reshuffled as well unless it already has the same order as
				// the local list, so a list shared by both is not shuffled twice.
				if ((playlist == null) || (!svcPlaylist.hasSameOrder(playlist)))
					svcPlaylist.shuffle();
			}
		}

		// Update the indicator
		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value at once.
				editor.commit();
			}
		}

		if ((toastMsg != null) && (toastMsg.length() > 0))
		{
			// Show toast message
			showMessage(toastMsg);
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode repeat, String toastMsg)
	{
		// The repeat mode is applied to the service and the local list, then to the indicator and
		// preferences.
		if (audioService != null)
			audioService.setRepeatMode(repeat);

		if (playlist != null)
			playlist.repeatMode = repeat;

		// Update the indicator
		updateRepeatIndicator(repeat);

		SharedPreferences settings = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if ((toastMsg != null) && (toastMsg.length() > 0))
		{
			// Show toast message
			showMessage(toastMsg);
		}
	}

	//-----------------------------------------------------------------------------------------------------------
	// Update methods
	//-----------------------------------------------------------------------------------------------------------

	private void updateSeekBar()
	{
		// Looked up on every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is live only when the service plays this playlist; otherwise it is disabled.
			if ((audioService != null) && (isCurrentPlaylist()))
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// The maximum is set to the track's duration so progress and position use the
					// same scale.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					// -1 means the position is unknown, so the bar and label show zero.
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int dur = audioService.getDuration();
					if (dur != -1)
						setTotalTime(TimeFormatter.format(dur));
					else
						setTotalTime("0:00");

					if (audioService.isPlaying())
					{
						// While playing, progressUpdater refreshes the bar after 1000 ms and
						// reschedules itself.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser)
						{
							// Only user drags seek the service; progress set by code is ignored
							// here.
							if (fromUser)
							{
								// This is a change the user is making by dragging the slider,
								// so seek to the place of the user's choice

								if (audioService != null)
								{
									if (isCurrentPlaylist())
										audioService.seekTo(progress);
									setCurrentTime(TimeFormatter.format(progress));
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
							// Called when the user starts dragging
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
							// Called when the user stops dragging
						}
					}
				);

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// The service is playing a different playlist,
				// so disable the seek bar
				seekBar.setEnabled(false);
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button replaces play only when the service is playing this playlist.
		boolean show = ((playing) && (isCurrentPlaylist()));

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isCurrentPlaylist()
	{
		// True only when the service is bound, a local list exists, and the service holds the same
		// playlist.
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setTrackTitle(String title)
	{
		// Stored before the view lookup so the text survives even without a title view.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	//-----------------------------------------------------------------------------------------------------------
	// Receivers
	//-----------------------------------------------------------------------------------------------------------

	private AudioServiceReceiver audioServiceReceiver;

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (isCurrentPlaylist())
			{
				if ("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.STATE");
					intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the name of a PlaybackState constant.
					AudioService.PlaybackState rps = AudioService.PlaybackState.valueOf(stateName);

					switch (rps)
					{
						// Preparing shows the new title, the pause button, a steady time display
						// and a zero position.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());

							updatePlayPauseButtons(true);
							showBlink();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;

						case Stopped:
							resetSeekDisplay();
							updatePlayPauseButtons(false);
							showBlink();
							// A stopped track clears the title, unless it is the no_track text.
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
								setTrackTitle("");
							break;

						case Playing:
							// Adjust seek bar
							updateSeekBar();
							updatePlayPauseButtons(true);
							showBlink();
							break;

						case Paused:
							updatePlayPauseButtons(false);
							// Paused starts the time display blinking.
							stopBlink();
							break;

						default:
							break;
					}

					// Every state change redraws the rows so the playing marker follows the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED".equals(action))
				{
					// Adjust seek bar
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes no_track. A stopped service blanks the
					// title unless it already shows no_track.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
						nowPlayingText = getString(R.string.no_track);
					else
					{
						if (audioService != null)
						{
							AudioService.PlaybackState state = audioService.getState();
							if ((state == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
								nowPlayingText = "";
						}
					}

					setTrackTitle(nowPlayingText);
				}
				else if ("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.obmelix.nada.adzan.kids.broadcast.ERROR".equals(action))
				{
                    String errorMsg = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.ERROR_MESSAGE");
					// An error message replaces the track title.
					if (errorMsg != null)
						setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Do nothing
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Do nothing
			}
			else if ("com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR".equals(action))
			{
				// Do nothing
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the local list is replaced, so the service's list is compared
				// with the old local one. It is true when the service has no list or holds this
				// playlist.
				final boolean assignToService = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

				// The loaded list gets the modes stored in preferences rather than those in the
				// file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Retrieve and use the newly-loaded playlist
				Playlist pl = Audio209711_PlaylistManager.getPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist aligns the new list with what the service is playing before the
					// list is shown and saved.
					syncPlaylist(playlist);
					refreshList();
					updateIndicators();
					savePlaylist();

					// If there is already a playlist active in the service,
					// we don't want to disturb it by merely choosing
					// to refresh the list
					if (assignToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					if ((audioService != null) && (isCurrentPlaylist()))
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
							stopBlink();
					}
				}
			}
			else if ("com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The list was not loaded, so expand the playlist and save it
				expandPlaylist();
			}
			else if ("com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, without an explicit save, because the expand intent
				// asks the manager to save after expanding.
				final boolean assignToService =
					((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Retrieve and use the newly-expanded playlist
				Playlist pl = Audio209711_PlaylistManager.getPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					updateIndicators();

					// If there is already a playlist active in the service,
					// we don't want to disturb it by merely choosing
					// to refresh the list
					if (assignToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshing();

			}
			else if ("com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra names a PlaylistStatus, and only ERROR_EXPANDING stops the
				// refresh spinner.
				String statusName = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshing();
							break;

						default:

							break;
					}
				}
			}
		}

	}

	//-----------------------------------------------------------------------------------------------------------
	// Progress slider updater
	//-----------------------------------------------------------------------------------------------------------

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself every 1000 ms only while the service reports playing, and stops
			// once seekBar is null after onStop.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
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
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	//-----------------------------------------------------------------------------------------------------------
	// Blinking timer
	//-----------------------------------------------------------------------------------------------------------

	private boolean blinkOn = false;
	/**
	 * Created with the activity on the thread that constructs it; track info results are posted
	 * through it to run dialog work on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run flips blinkOn, so successive runs alternate the current time label between visible
	 * and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// Shows the current time steadily (the callers use it when the track is not paused)
	private void showBlink()
	{
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			// The timer is stopped before forcing the label visible, so a pending toggle can't
			// hide it again.
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Lets the current time blink (the callers use it when the track is paused)
	private void stopBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	//-----------------------------------------------------------------------------------------------------------
	// Private helpers
	//-----------------------------------------------------------------------------------------------------------

	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void expandPlaylist()
	{
		// The application context is used for the intent, so the request does not hold on to this
		// activity.
		final Context context = getApplicationContext();
		Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.action.EXPAND", null, context, Audio209711_PlaylistManager.class);

		// Place a partial copy of the playlist here for the service
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio209711/playlist_686443_341420_209711";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		// The partial playlist is handed over through the manager's static setter before the
		// service starts, so the service can find it.
		Audio209711_PlaylistManager.setPlaylist(builder.build());

		// Resource ids are passed instead of the arrays, so the service reads the track data
		// itself.
		intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209711_track_files);
		intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209711_track_titles);
		intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209711_track_descriptions);
		intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209711_track_types);

		// The same file name is used by startLoadPlaylist and savePlaylist.
		intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio209711_playlist.json");
		intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Start the 'refreshing' action icon to show the user some progress
		startRefreshing();
	}

	private void startLoadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.action.LOAD", null, this, Audio209711_PlaylistManager.class);

		intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio209711_playlist.json");
		// The manager replies with PLAYLIST_LOADED when a file within this age exists and
		// PLAYLIST_NOT_LOADED otherwise.
		intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.action.SAVE", null, this, Audio209711_PlaylistManager.class);

		intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio209711_playlist.json");
		// The list is handed over through the static setter before the SAVE intent starts the
		// service.
		Audio209711_PlaylistManager.setPlaylist(playlist);

		startService(intent);
	}

	private void syncPlaylist(Playlist newList)
	{
		// Makes newList the service's list. When the service's list does not match the local one
		// and is not the same playlist as newList, the service is left untouched.
		if ((audioService != null) && (newList != null))
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				Playlist.prepare();
				if (!svcPlaylist.matches(playlist))
				{
					// The playlists are not related, so do not interfere
					if (!svcPlaylist.isSamePlaylist(newList))
						return;

					// Find index in new list that matches old current item
					int targetIndex;

					// Keeps the service's index if it still points at the item being played.
					// Otherwise the played item is searched in the new list, first as an item and
					// then by URI. For example, a track that moved from row 3 to row 5 sets the
					// new current index to 5.
					targetIndex = svcPlaylist.getCurrentIndex();
					if ((targetIndex == -1) ||
						(!AudioItem.areSame(svcPlaylist.getItem(targetIndex), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							targetIndex = newList.indexOf(currentItem);
							if (targetIndex == -1)
								targetIndex = newList.indexOfUri(currentItem.uri);
						}
						else
							targetIndex = -1;
					}

					if (newList.isValidIndex(targetIndex))
						newList.setCurrentIndex(targetIndex);
				}

				// The new list takes the service's playback state so rows can show it.
				newList.playerState = audioService.getState();
			}

			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	private void playTrack(int index)
	{
		// The local cursor moves first; the adapter's item at the same index must exist for
		// playback to start.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if ((item != null) && (audioService != null))
		{
			// Start the audio service
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;			// to update it immediately when playback state changes

			// Without a binding, the play intent is also used to bind; once connected,
			// onServiceConnected updates the controls.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	private void resetSeekDisplay()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void startRefreshing()
	{
		if (refreshItem != null)
		{
			// The expanded action view of the refresh item shows the progress; without the item,
			// the request waits for onCreateOptionsMenu.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			// Save a pending reference until the ActionBar is created
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshing()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	private void refreshList()
	{
		if (recyclerView != null)
		{
			// The adapter is created once and given this activity as its listeners; later calls
			// only swap in the new playlist.
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio209711));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null)
			{
				// Scrolls back to the row saved by savePosition, or the top when none is stored.
				int listIndex = sp.getInt(Audio209711.PREFKEY_LIST_INDEX, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			if ((pendingStart) && (playlist != null) && (audioService != null))
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// A pending start plays the first track when the service is stopped, or paused on
				// another playlist.
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
					playTrack(0);

				pendingStart = false;
			}
		}
	}

	private String describeItem(AudioItem item)
	{
		// Builds "title (album, artist, year)" from the parts that are present, plus the URI for
		// remote items, and a bare URI when there is no title. For example, "Song" with album
		// "Album" and artist "Band" gives "Song (Album, Band)". The result is wrapped in the
		// listening_to text.
		String itemName = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));

				if ((haveAlbum) || (haveArtist) || (haveYear))
				{
					itemName = title + " (";
					if (haveAlbum)
					{
						itemName += album;
						if (haveArtist)
							itemName += ", " + artist;
						if (haveYear)
							itemName += ", " + year;
					}
					else if (haveArtist)
					{
						itemName += artist;
						if (haveYear)
							itemName += ", " + year;
					}
					else if (haveYear)
						itemName += year;
					itemName += ")";
				}
				else
					itemName = title;

				if (item.isRemote())
				{
					if (itemName.length() > 0)
						itemName += " ";
					itemName += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
					itemName = item.uri;
			}
		}
		itemName = getString(R.string.listening_to, itemName);
		return itemName;
	}

	private void savePosition()
	{
		if (layoutManager != null)
		{
			// Uses the first fully visible row, or 0 when none is fully visible.
			int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPos == RecyclerView.NO_POSITION)
				listPos = 0;

			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null)
				{
					editor.putInt(Audio209711.PREFKEY_LIST_INDEX, listPos);
					if (playlist != null)
					{
						// Current track and player state are stored only when a playlist exists.
						editor.putString(Audio209711.PREFKEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(Audio209711.PREFKEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void setAsSound(int selectedIndex, int type)
	{
		AudioItem item;

		// Setting a sound needs mounted external storage, a playlist, a valid index, an item that
		// is not a live stream, and telephony for ringtones; each failure shows its own toast.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist.isValidIndex(selectedIndex))
			item = playlist.getItem(selectedIndex);
		else
			item = null;

		if (item != null)
		{
			if (item.type.isLiveStream())
			{
				// It's a live stream
				Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
					Toast.LENGTH_LONG).show();
				return;
			}

			if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
			{
				// Ringtone not available on this device
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			// Start the SetRingtoneService which does the work
			Intent intent = new Intent(Audio209711.this, SetRingtoneService.class);
			intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_TYPE", type);
			Audio209711.this.startService(intent);
		}
		else
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}

	private String getTypeLabel(int type)
	{
		String label;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;

			default:
				// Only the three RingtoneManager types used by setAsSound are accepted.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony present; otherwise the phone type must
		// not be NONE.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Returns whether this app may modify the system settings; always true before Marshmallow.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Requests write settings permission from the user. This is only needed from Marshmallow and up.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		// Stored first so onActivityResult knows what to continue after the settings screen.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system screen for this package; the result returns to
						// onActivityResult with PERMISSION_WRITE_SETTINGS.
						permissionIntent.setData(Uri.parse("package:com.obmelix.nada.adzan.kids"));
						startActivityForResult(permissionIntent, Audio209711.PERMISSION_WRITE_SETTINGS);
						break;

					case Dialog.BUTTON_NEGATIVE:
					default:
						// Refusing or cancelling drops the pending request.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dlg)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Performs the runtime permission check - required since Marshmallow.
	 *
	 * WRITE_EXTERNAL_STORAGE is needed to set a ringtone, notification sound or alarm sound.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex)
	{
		// Stored first because the rationale dialog and onRequestPermissionsResult read the
		// pending values.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,	Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// When the system advises a rationale, a confirm dialog explains it before asking;
			// otherwise the permission is requested at once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio209711.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dlg)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				// Request permission from the user
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Permission already granted
			switch (requestCode)
			{
				// Already granted, so the sound is set right away and the pending values are
				// cleared.
				case PERMISSION_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_NOTIFICATION_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_ALARM_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showMessage(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// One Toast is reused, so a new message replaces the text of the one on screen instead
			// of queuing behind it.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean isNewHtml(String html)
	{
		// Null is never new, and a URI equal to lastBadHtml is not new either.
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	private boolean isCachedOnDisk(String key)
	{
		// Needs a bound cache and a non-empty key, then checks whether the file at the cache
		// service's path exists.
		return (cacheService != null) && (key != null) && (key.length() > 0) && (new File(cacheService.getPath(key)).exists());
	}

	/**
	 * Static access points that let other classes show info, reset the scroll or clear the pending
	 * item and task; the clearing helpers return the value they set.
	 */
	static void showTrackInfo(Audio209711 audio, AudioItem item, ShoutcastInfo info)
	{
		audio.showTrackInfo(item, info);
	}

	static int resetTrackInfoScrollY(Audio209711 audio)
	{
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfo(Audio209711 audio)
	{
		audio.trackInfoItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio209711 audio)
	{
		audio.trackInfoTask = null;
		return null;
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Detach the task
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACKINFO);
					setTrackInfoText(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);
					isNewHtml(item.uri);
				}
			};

			handler.post(r);
		}
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener positiveListener,
		DialogInterface.OnCancelListener cancellistener)
	{
		// One listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveListener)
			.setNegativeButton(android.R.string.cancel, positiveListener)
			.setOnCancelListener(cancellistener)
			.create()
			.show();
	}

	void setTrackInfoText(AudioItem item, ShoutcastInfo info)
	{
		// ShoutcastInfo.empty() is compared by reference. For a real result, a non-empty song
		// title is added after a blank line, for example "Radio", then an empty line, then "Tune".
		// Listener and bitrate lines are joined with the platform line separator, and a status of
		// 0 reads as offline.
		if ((info != null) && (info != ShoutcastInfo.empty()))
		{
			String separator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			else
				trackInfoTitle = item.title;
			trackInfoShoutcast = ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
					getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
					getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are blanked, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	//-----------------------------------------------------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------------------------------------------------

	// Dialog ids
    static final int DIALOG_TRACKINFO = 2;
    /**
     * Ids for showDialog and onCreateDialog: the info view and the fetching progress dialog.
     */
    static final int DIALOG_GETTING_TRACKINFO = 3;

	/**
	 * Keys in this activity's own preferences, written by savePosition.
	 */
	private static final String PREFKEY_PLAYER_STATE = "playerState";
	private static final String PREFKEY_CURRENT_TRACK = "currentTrack";
	private static final String PREFKEY_LIST_INDEX = "listIndex";

	/**
	 * Request codes for the three sound types and the settings screen, shared by
	 * requestPermissions, onRequestPermissionsResult and onActivityResult.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_ALARM_SOUND = 3;
	private static final int PERMISSION_WRITE_SETTINGS = 50;

	//-----------------------------------------------------------------------------------------------------------
	// Playlist synchronization
	//-----------------------------------------------------------------------------------------------------------

	/*
	 * Updates the cache with the contents of the activity's playlist
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
	{
		/**
		 * Must be set before execute; doInBackground reads the playlist and services through it
		 * from a background thread.
		 */
		Audio209711 activity;

		// Perform background processing
		@Override
		protected Object doInBackground(Object... pa)
		{
			boolean modified = false;

			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				// Auto-delete and auto-download settings change how each cached entry is handled
				// in the loop.
				boolean keepOnlyCurrent = CacheSettings.isAutoDeleteEnabled();
				boolean download = CacheSettings.isAutoDownloadEnabled();

				// Check playlist for changed CacheItem.CacheState values
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item is used as the
					// current item.
					AudioItem currentItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int end = activity.playlist.size();
					for (int i = 0; (i < end) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String key = item.uri;
							boolean sameTrack = item.isSameAs(currentItem);

							if (activity.cacheService.contains(key))
							{
								CacheItem cacheItem = activity.cacheService.getItem(key);
								// A complete flag is cleared unless auto-delete is on and the file
								// is on disk.
								if ((cacheItem.complete) && (!((keepOnlyCurrent) && (activity.isCachedOnDisk(key)))))
								{
									activity.cacheService.setItemComplete(key, false);
									modified = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// If auto download is on, and the item is queued, then start downloading it now
								if ((download) && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if ((item.isDownloadable()) && (!item.type.isLiveStream()))
										activity.cacheService.download(item.uri, false, false);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
								{
									// An item is labeled as 'playing' or 'streaming' but is not the current playlist item,
									// so we have to stop it
									if ((!samePlaylist) || (!sameTrack))
									{
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}

							// The service's current track is marked streaming, playing or paused
							// to match the service.
							if ((samePlaylist) && (sameTrack))
							{
								// The service is playing this item, now mark it as playing
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
										modified = true;
									}
									else
									{
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
										modified = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the service, only the complete flags are checked.
					int end = activity.playlist.size();
					for (int i = 0; (i < end) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String key = item.uri;
							if ((activity.cacheService.contains(key)) && (activity.cacheService.getItem(key).complete)
								&& (!((keepOnlyCurrent) && (activity.isCachedOnDisk(key)))))
							{
								activity.cacheService.setItemComplete(key, false);
								modified = true;
							}
						}
					}
				}
			}
			// The Boolean tells onPostExecute whether any entry changed.
			return new Boolean(modified);
		}

		@Override
		protected void onCancelled()
		{
			// Do nothing
		}

		// Post results
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean modified = (Boolean) result;
			// Redraws the rows only if the task was not cancelled and something changed.
			if ((!isCancelled()) && (modified) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------
	// Control colors
	//-----------------------------------------------------------------------------------------------------------

	private void applyControlColor(int userColor)
	{
		// -1 takes the text colour of the toolbar theme when that attribute is set, otherwise
		// activeColor keeps its previous value. Any other value is used as it is.
		if (userColor == -1)
		{
			int tbThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (tbThemeId != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tbThemeId));
			}
		}
		else
			activeColor = userColor;
		// The inactive tint is the theme's secondary text colour derived from the active one, or
		// equal to the active colour without a toolbar theme.
		inactiveColor = activeColor;

		int tbThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (tbThemeId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, tbThemeId), activeColor);
		}

		ImageView buttonView;

		buttonView = (ImageView) findViewById(R.id.play);
		if (buttonView != null)
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		buttonView = (ImageView) findViewById(R.id.pause);
		if (buttonView != null)
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView tv;
		tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(activeColor);

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(activeColor);

		buttonView = (ImageView) findViewById(R.id.prev);
		if (buttonView != null)
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		buttonView = (ImageView) findViewById(R.id.next);
		if (buttonView != null)
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator switch them when a mode is on.
		buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (buttonView != null)
			buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		buttonView = (ImageView) findViewById(R.id.indicator_repeat);
		if (buttonView != null)
			buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(activeColor);
	}

}
