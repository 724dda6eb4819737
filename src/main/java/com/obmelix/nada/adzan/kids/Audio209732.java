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

public class Audio209732 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Text shown by the track-info dialog (id 2). showTrackInfoDialog fills these fields,
     * onSaveInstanceState stores them and onCreate reads them back, so onPrepareDialog can rebuild
     * the dialog after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the wait dialog (id 3) is open.
     * onContextItemSelected sets it before showDialog(3), and onPrepareDialog reads it to pick a
     * lookup. A non-null value restored in onCreate means a lookup was still running when the
     * state was saved.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup task. It is cancelled when the wait dialog is cancelled or the activity
     * is destroyed, and cleared once showTrackInfoDialog runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write on one thread is seen by later reads on any other. hasNewHtml
     * compares content against it, and it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * True from the moment showTrackInfoDialog requests dialog 2 until the user taps OK or
     * cancels. It decides whether onSaveInstanceState records the scroll offset and whether
     * onPrepareDialog fills the dialog's views.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view. It is read in onSaveInstanceState and put
     * back by a posted scrollTo in onPrepareDialog, and it is reset to 0 each time a new dialog is
     * prepared.
     */
    int trackInfoScrollY;

    /**
     * -1 means the theme colour has not been read yet. onCreate fills it once, and it is later
     * passed to AppInfo.getAppName to build the fallback share text.
     */
    int themeId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only by audioServiceConnection once the bind completes, and nulled in onDestroy. Until
     * then most controls do nothing, because almost every use is guarded by a null check.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set in the cache connection's callbacks. onStart binds only when this is false, and onStop
     * unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    /**
     * Background task that reconciles cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The pending sound request while a permission prompt is open: pendingType holds the
     * context-menu group (1 ringtone, 2 notification, 3 alarm) and pendingTrack holds the track
     * index. -1 means nothing is pending. pendingType is also used as the permission request code,
     * so onRequestPermissionsResult can tell which sound to set.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection pendingLoad;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private View trackInfoView;
    /**
     * A single Toast created lazily and reused by showToast, so a new message replaces the old one
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Colours for the active and dimmed control icons. Both start at the same default until
     * applyToolbarColors derives them from the toolbar theme or the swatch text colour.
     */
    private int iconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * The last text written to the track title. It is stored even when the view is missing and
     * persisted across recreation. When playback stops, it is compared with the no_track string to
     * decide whether the title should be blanked.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * serviceBound follows the actual connection, and serviceBindRequested is set as soon as
     * bindService is called. Together they stop onStart from binding twice while a bind is still
     * in flight. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays as an always-visible action or
     * is removed.
     */
    private boolean shareMenuShown = true;
    /**
     * When true, the next refreshTrackList or service connection starts playing track 0 and then
     * clears the flag. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set when progress should be shown but the refresh menu item does not exist yet.
     * onCreateOptionsMenu calls showRefreshProgress once the item is inflated. It is saved under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshing;
    /**
     * Whether the refresh menu item is kept. It is true for expandable playlists, which can be
     * rebuilt on demand.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources call for the playlist manager to load or expand the list
     * instead of building it directly.
     */
    private boolean playlistExpandable;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance, which runs when the activity is
     * recreated for a configuration change, and set back to false in onPause.
     */
    private boolean configChanging;

    /**
     * The next visibility the blink runnable will apply to the current-time label; it flips on
     * every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity, which is the main thread. Runnables posted here can touch views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private static boolean firstRun = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether up-navigation
     * has a parent.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Static entry point that lets code outside this class open the track-info dialog through the
     * private showTrackInfoDialog.
     */
    static void showTrackInfo(Audio209732 activity, AudioItem item, ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfoDialog(item, shoutcastInfo);
    }

    /**
     * Resets the saved dialog scroll offset and returns the new value, 0.
     */
    static int resetTrackInfoScrollY(Audio209732 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the item being looked up and returns the new value, null.
     */
    static AudioItem clearPendingTrackInfo(Audio209732 activity) {
        activity.gettingTrackInfo = null;
        return null;
    }

    /**
     * Clears the running lookup task and returns the new value, null.
     */
    static TrackInfoTask clearTrackInfoTask(Audio209732 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Builds the key by lowercasing the type name: "Audio" becomes "audio", and adding the suffix
     * gives "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio209732_activity_title);
    }

    /**
     * Returns {@code false} if no handling of custom colors is desired.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of the activity classes that may act as this screen's parent, read from a string-array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared ParentChecker, passing the "material" tag, whether a parent screen can be
     * navigated to.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override // AndromoActivity
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order. It inflates the controls, wires the buttons and sets up
     * the list, then restores saved dialog and title state, and finally either builds the
     * playlist, asks the manager for it, or waits for a manager job already running. The restore
     * step has to come first, because showingInfo decides the maximum age passed to
     * loadPlaylistFile.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio209732_activity_title);

        // The control bar lives in a ViewStub. It must be inflated before the findViewById calls
        // below, or those lookups return null and the buttons get no listeners.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // Must set ID so it's not the same as the stub's
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            // If nothing was inflated, the stub is hidden so it takes up no space.
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // On a fresh instance these fields are null, so they are looked up here. The same lazy
        // pattern in updatePlayPauseButtons reuses the references found now.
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
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler, because it is used below without a null
        // check. setHasFixedSize tells RecyclerView that adapter changes do not change its own
        // size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeColor(this);
        }

        // showingInfo becomes true when the info dialog was open or a lookup was in progress. In
        // that case a playlist file of any age is not accepted: the maximum age passed on is 0
        // instead of one day.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingInfo || showingTrackInfo;
            // The dialog fields come back under the same keys used in onSaveInstanceState; a
            // missing key gives null, and the scroll defaults to 0.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            showingInfo = showingInfo || (gettingTrackInfo != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setTrackTitleText also looks up and caches the title view, so the restored text
            // shows immediately.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // These three flags are restored from the bundle. They are only overwritten below if
            // the playlist manager is idle or this is a fresh start.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // If the manager is idle, this activity decides how to get the playlist. Otherwise a load
        // or expansion is already running and its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
        // will deliver the result.
        if (!Audio209732_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio209732_track_types, R.array.Audio209732_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. The file is requested
                // asynchronously, and the receiver installs the playlist when the LOADED broadcast
                // arrives.
                long maxLifetimeMillis = !showingInfo ? 86400000L : 0L;
                // Load the file version
                loadPlaylistFile(maxLifetimeMillis);
            } else {
                // A non-expandable playlist is built right away from the files, titles,
                // descriptions and types arrays and shown at once, with no broadcast round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This is the same id that expandPlaylist gives its builder, so playlists built
                // either way carry one identity.
                builder.id = "Audio209732/playlist_686443_341420_209732";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio209732_track_files,
                        R.array.Audio209732_track_titles, R.array.Audio209732_track_descriptions,
                        R.array.Audio209732_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The stored shuffle and repeat choices are copied into the new playlist, so a
                // fresh list starts in the user's last mode.
                trackBuilder.shuffleMode = getShuffleModeSetting();
                trackBuilder.repeatMode = getRepeatModeSetting();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start the expandable flag is worked out from the resources. After
            // recreation, the values restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio209732_track_types, R.array.Audio209732_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh progress; a plain file load does not.
            if (Audio209732_PlaylistManager.isExpanding(this)) {
                // the playlist is loading, show the progress bar.
                showRefreshProgress();
            }
        }

        // This activity plays music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is recorded once per creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the icon colour from the toolbar theme, because no
        // swatch exists yet.
        applyToolbarColors(-1);
    }

    /**
     * Saves what onCreate reads back: dialog contents and scroll, the in-flight lookup item, title
     * text, and the refresh and expandable flags.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is written only when a lookup is running, so a restore finds null under that
        // key otherwise.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing and its view has been
        // inflated. Otherwise the key is left out and the restore defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // refreshing is saved under this key, so progress can be shown again once the recreated
        // menu has its refresh item.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the cache and audio services, registers the three broadcast receivers, and syncs the
     * seek bar. onStop undoes each step, so every start and stop pair registers and binds at most
     * once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            // The requested flag is set before bindService, so a repeat onStart before
            // onServiceConnected does not start a second bind.
            serviceBindRequested = true;
            // The bind uses an intent that carries the START action and a PLAYER_TYPE extra of 0.
            Intent intent = new Intent("com.obmelix.nada.adzan.kids.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register the AudioService state changed receiver
        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track changes and errors from the audio
            // service all go to one receiver.
            IntentFilter filter = new IntentFilter("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.ERROR");
            // The DEFAULT category is added so broadcasts carrying that category still match this
            // filter.
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // The ringtone service's success and error broadcasts.
            IntentFilter filter = new IntentFilter("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }
        // Register the PlaylistManager state changed receiver
        if (playlistReceiver == null) {
            // The playlist manager's loaded, not-loaded, saved, expanded and error broadcasts.
            IntentFilter filter = new IntentFilter("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }
        // Brings the seek bar into line now. If the service is not bound yet, this only disables
        // the bar, and the connection callback calls it again.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For an expandable playlist returning from the background, this refreshes the ad and
     * resynchronises with the manager. If the manager last finished an expansion, a new expansion
     * is started. If it last saved, the saved file is reloaded with a one-day maximum age. Any
     * other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio209732_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxLifetimeMillis = 86400000L;
                loadPlaylistFile(maxLifetimeMillis);
            }
        }
    }

    /**
     * Stores the list scroll and playlist state before the activity can be stopped, and clears the
     * configuration-change flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Releases everything onStart acquired. The playlist file is saved first, unless the manager
     * is already saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio209732_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // The cache sync is cancelled with interruption and dropped, so its result is not applied
        // after the screen has stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Both bind flags are cleared after unbinding, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next lookup find them again. A null titleView also
        // makes updateSeekBar rewrite the title from the service.
        titleView = null;
        seekBar = null;
        // Collapses the refresh action and clears the refreshing flag.
        hideRefreshProgress();
    }

    /**
     * Cancels any running track-info lookup and drops the lookup item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks the recreation as a configuration change before handing back the superclass's retained
     * object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Receives the toolbar swatch. -1 means no swatch colour, and then the control bar keeps its
     * background. The text colour is always passed on, so the icons follow the toolbar, and -1
     * again falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Row taps play that row's track; negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Routes control-bar taps by view id. The play, pause and stop buttons need the bound service
     * and do nothing without it.
     */
    @Override
    public void onClick(View v) {
        Intent bIntent;

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this whole playlist to the service, then starts the service with the
                // play action. The track index is the playlist's current index, or 0 when there is
                // no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    bIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    bIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    bIntent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                    startService(bIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as service start commands carrying the service's own
                    // action strings.
                    bIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(bIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    bIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(bIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local cursor moves and the list is redrawn, and no
                // playback starts.
                if (isPlayingThisPlaylist()) {
                    bIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(bIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    bIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(bIntent);
                } else {
                    if (playlist != null) {
                        // Moves the local cursor with the MANUAL reason and redraws the list.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle is based on the stored preference, not on the playlist's field, so it
                // works even before a playlist exists.
                if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, and ALL_TRACKS back to OFF. For example, two taps starting from OFF
                // leave ALL_TRACKS stored and show the "repeating all" toast.
                Playlist.RepeatMode mode = getRepeatModeSetting();
                switch (mode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subItem;

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int resId = ((getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                subItem = shuffleMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int resId;
                Playlist.RepeatMode mode = getRepeatModeSetting();
                switch (mode) {
                    // default is placed above OFF, so an unexpected mode falls through and checks
                    // the "off" entry.
                    default:
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                subItem = repeatMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, then keeps or removes the share and refresh items based on the flags. A
     * refresh that was requested before the menu existed is shown here, once refreshMenuItem can
     * be expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuShown) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only while the item exists. Otherwise it is nulled, so
        // showRefreshProgress and hideRefreshProgress fall back to the refreshing flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles stop, share, refresh, the shuffle and repeat submenus, and jumping to the current
     * track. Any item left with result false is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = false;

        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
        } else if (id == R.id.share) {
            // The share text is built in up to three steps. First comes the service's now-playing
            // text wrapped in listening_to, unless it is empty or equals no_track, followed by the
            // URI of a remote item after a space. If the service has no track, this playlist's
            // current item label is used. If the text is still empty, the app name goes into
            // listening_to.
            String buttonName = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    buttonName = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isRemote()) {
                    if (buttonName.length() > 0) {
                        buttonName += " ";
                    }
                    buttonName += item1.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                buttonName = buildTrackLabel(playlist.getCurrentItem());
            }
            if (buttonName.length() == 0) {
                String appName = AppInfo.getAppName(this, themeId);
                buttonName = getString(R.string.listening_to, appName);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, buttonName);
            startActivity(shareIntent);

            result = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before the list is rebuilt by the expansion, so
            // refreshTrackList can restore it.
            saveListPosition();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            result = true;
        } else if (id == R.id.shuffle_mode_on) {
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat entries are applied only when a playlist exists.
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.goto_current_track) {
            // The row index comes from the service's playlist, and only when it is this playlist.
            // scrollToPositionWithOffset with offset 0 puts that row at the top of the list.
            // Without a playing track, a toast is shown.
            int current = isPlayingThisPlaylist() ? audioService.getPlaylist().getCurrentIndex() : -1;
            if (current != -1 && layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(current, 0);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            result = true;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Builds a row's long-press menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected decodes. Invalid positions produce an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a telephony radio, which hasPhoneService
            // checks.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the selection: the item id is the track index and the group id picks the action. An
     * index of -1, or an unknown group, goes to the superclass. A share intent is started only
     * after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        int track = item.getItemId();
        Intent sendIntent = null;
        boolean result = true;

        if (track != -1) {
            switch (item.getGroupId()) {
                // Stores the item and opens the wait dialog. onPrepareDialog for id 3 then starts
                // the matching lookup.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // If the app may already write system settings, this goes straight to the storage
                // permission step. Otherwise the write-settings screen is opened first, and
                // onActivityResult resumes with the stored type and track.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            requestSoundPermission(1, track);
                        } else {
                            requestWriteSettingsPermission(1, track);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            requestSoundPermission(2, track);
                        } else {
                            requestWriteSettingsPermission(2, track);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            requestSoundPermission(3, track);
                        } else {
                            requestWriteSettingsPermission(3, track);
                        }
                    }
                    break;
                // Queues a download with autoplay. Live streams and items that are not
                // downloadable are skipped. The bound cache service is called directly; if it is
                // not bound, the service is started with a DOWNLOAD intent that carries the URI
                // and an AUTOPLAY extra of true.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(track);
                        // Live streams are not put in the cache
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                boolean autoPlay = true;
                                Intent intent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", autoPlay);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // The same as group 11, but with autoplay false on both paths.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(track);
                        // Live streams are not put in the cache
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                boolean autoPlay = false;
                                audioCacheService.download(audioItem.uri, autoPlay, false);
                            } else {
                                boolean autoPlay = false;
                                Intent intent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", autoPlay);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected track.
                case 14:
                    playTrackAt(track);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Cancelling a download needs the bound cache service; without it, nothing
                // happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playlistItem = playlist.getItem(track);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                case 15:
                    playTrackAt(track);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the service is playing this playlist and the selected row is
                // its current track. Before sending the action, the start index is reset and
                // autoplay is switched off.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Stops under the same conditions as group 16.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets the saved progress. For the current track of this playlist, the service
                // also seeks to 0. For any other track, only the cache progress is zeroed, and
                // only if the cache service is bound. The list is redrawn only when something was
                // reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean didReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(track), 0);
                            }
                            didReset = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(track), 0);
                                didReset = true;
                            }
                        }
                        if (didReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly through the bound service or through a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Builds the share text from buildTrackLabel and keeps the intent in sendIntent,
                // which is started after the switch. A missing item or playlist shows an error
                // toast instead.
                case 4:
                    if (this.shareEnabled) {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(track);
                            if (item1 != null) {
                                String buttonName = buildTrackLabel(item1);
                                if (buttonName.length() == 0) {
                                    String appName = AppInfo.getAppName(this, themeId);
                                    buttonName = getString(R.string.listening_to, appName);
                                }
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, buttonName);
                                sendIntent = shareIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        if (sendIntent != null) {
            startActivity(sendIntent);
        }
        return result;
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts. Neither branch
     * has a body, so receiving them changes nothing in this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results to this screen. LOADED and EXPANDED install the new
     * playlist, NOT_LOADED starts an expansion, SAVED is ignored, and ERROR may hide the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It is true when the service has no
                // playlist or holds this one, so the service only gets the new list if it was not
                // busy with a different playlist.
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist newPlaylist = Audio209732_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The stored shuffle and repeat choices overwrite whatever modes the loaded
                    // playlist came with.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    // The loaded playlist is written back to the file straight away.
                    savePlaylistFile();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // If the service is paused on this playlist, the time label starts blinking.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file was found, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same installation as the LOADED branch, but without saving here, because
                // expandPlaylist already asked for SAVE_AFTER_EXPANDING. The progress is hidden
                // even when no playlist came back.
                boolean isPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist newPlaylist = Audio209732_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name, because valueOf throws on an
                // unknown name. Only ERROR_EXPANDING changes anything, by hiding the refresh
                // progress.
                String s = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reflects the service's broadcasts in the controls, but only while the service is playing
     * this playlist; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.STATE");
                    intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name, because valueOf throws on
                    // null or an unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // A new track is starting: the title comes from the service, the pause
                        // button shows, the blink stops with the time left visible, and the
                        // position resets to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar is looked up again because onStop nulls the field.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // When stopped, a real track title is blanked, but the no_track text
                            // is left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar sets the duration and restarts the once-a-second
                            // progress updater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // The current time starts blinking while paused.
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so the rows show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The SEEK_POSITION extra drives both the seek bar and the time label; a
                        // missing extra reads as 0.
                        int seekPosition = intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no_track string. While the service is
                    // stopped, a new real title is blanked, unless the status already shows
                    // no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitleText(text);
                } else if (!"com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED".equals(action)
                        && "com.obmelix.nada.adzan.kids.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title text; a missing message leaves the
                    // title unchanged.
                    String s = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.ERROR_MESSAGE");
                    if (s != null) {
                        setTrackTitleText(s);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings each playlist item's cache record into line with the files on
     * disk and with what the service is doing. The activity field must be assigned before execute,
     * because doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio209732 activity;

        CacheSyncTask() {
            super();
        }

        // Brings the cache states of the playlist items in line with the files and the player.
        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true whenever a cache record is changed, and onPostExecute uses it to decide
            // whether to redraw the list.
            boolean result = false;

            // Nothing is done without both a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoDelete = CacheSettings.isAutoDeleteEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, items are matched against an empty
                    // item, so no row counts as the current track.
                    AudioItem currentTrack = (playingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The loop checks isCancelled on every item, so cancelling in onStop ends the
                    // pass early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean isComplete = cacheItem.complete;
                                // With auto-delete on, a record marked complete whose cached file
                                // no longer exists is marked incomplete.
                                if (isComplete) {
                                    boolean hasFile = false;
                                    if (autoDelete) {
                                        if (uri != null && uri.length() > 0) {
                                            if (activity.audioCacheService != null) {
                                                String filePath = activity.audioCacheService.getPath(uri);
                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    hasFile = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemComplete(uri, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued record is downloaded when auto-download is on, except
                                // for live streams and items that are not downloadable.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // If the user wants autodownload and the item is queued,
                                    // download it.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // If the current track was previously playing, make sure its
                                    // cacheState is correct.
                                    if (!playingThisPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's record takes the service's live state: STREAMING
                            // or PLAYING while playing, or PAUSED.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the completeness check runs.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean isComplete = cacheItem.complete;
                                if (isComplete) {
                                    boolean hasFile = false;
                                    if (autoDelete) {
                                        if (uri != null && uri.length() > 0) {
                                            if (activity.audioCacheService != null) {
                                                String filePath = activity.audioCacheService.getPath(uri);
                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    hasFile = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemComplete(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Returned boxed, because the task's result type is Object; onPostExecute unboxes it.
            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread. It redraws the list only if the task was not cancelled and at
         * least one record changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean)result;

            if (!this.isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share line. The title is followed by its non-empty artist, album and year in
     * brackets, joined by ", ", and a remote item's URI is added after a space. An item without a
     * title uses its URI or "". The result is always wrapped in listening_to. For example, title
     * T, artist A and year Y give listening_to("T (A, Y)").
     */
    private String buildTrackLabel(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The brackets are added only when at least one of artist, album or year is
                // non-empty.
                if ((((hasArtist) || hasAlbum) || hasYear)) {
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
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // Without a title, the URI stands in, and a null or empty URI becomes "".
                title = item.uri;
                if (title != null && title.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
            result = title;
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * True only when content is non-null and differs from lastHtml. For example, with lastHtml
     * null, any non-null URI counts as new.
     */
    private boolean hasNewHtml(String content) {
        boolean result = (content != null && !content.equals(lastHtml));
        return result;
    }

    /**
     * Shows the finished track info. The task and lookup item are cleared first, so the wait
     * dialog's cancel listener, which checks trackInfoTask, has nothing to cancel. The work is
     * posted to the main-thread handler, so it can be called from any thread.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The wait dialog is removed, not just dismissed, so the next showDialog(3)
                    // builds a fresh one.
                    removeDialog(3);
                    // Stream details are used only when the info is present and is not the empty
                    // instance, compared by identity.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String line = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // A non-empty stream song title goes under the item title, after two
                            // line separators.
                            trackInfoTitle = item.title + line + line + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block lists, one per line: online or offline (any non-zero
                        // status counts as online), current and unique listeners, peak, maximum
                        // and bitrate.
                        trackInfoShoutcast = ((shoutcastInfo.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + line +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                line + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                line + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                line + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so those sections are hidden in the
                    // prepared dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is created or reused, and onPrepareDialog copies these fields into
                    // its views.
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing is done without a service or a new playlist. If the service holds no playlist,
        // the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist differs from this activity's but is the same playlist,
                // the new list's current index is moved to the service's current item. The
                // service's own index is used when it still points at that item; otherwise the
                // item is searched for in the new list, first as an item and then by URI. A
                // service playing a different playlist returns early and keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // If no index was found, which is -1, the new playlist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist records the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, updates the icon,
     * stores the mode, and shows a toast when a message is given.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist myPlaylist = this.playlist;
        if (myPlaylist!= null) {
            myPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                myPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only if its order differs from the local list's. A
            // list that is the same, or already in the same order, is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffled = myPlaylist != null ? !servicePlaylist.hasSameOrder(myPlaylist) : true;
                if (needsShuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // This is the same preference file and key that getShuffleModeSetting reads. commit writes
        // synchronously.
        SharedPreferences settings = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sequential mode shows the dimmed shuffle icon, and shuffle mode shows it in full colour.
     * Only the sequential branch resets the drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                // default is placed above SEQUENTIAL, so an unexpected mode shows as sequential.
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Chooses the repeat icon and its colour: the repeat-one drawable for ONE_TRACK, the full
     * colour for ONE_TRACK and ALL_TRACKS, and the dimmed plain icon for OFF or any other value.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, updates the icon and stores
     * the mode under REPEAT_MODE for getRepeatModeSetting. A toast is shown only when a message is
     * given, which menu selections do not pass.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a rationale dialog. OK and Cancel share one click listener, which tells them apart by
     * the button code, and the cancel listener handles back presses and taps outside.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sets a track as a sound, asking for external-storage write permission first if it is
     * missing. The request code is the type (1, 2 or 3), so onRequestPermissionsResult can finish
     * the job. With permission already granted, the type is mapped to a RingtoneManager type at
     * once.
     */
    private void requestSoundPermission(final int type, final int track) {
        String message;

        pendingType = type;
        pendingTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when Android says the user declined before; otherwise
            // the request goes straight to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // default is placed above the named cases, so any other button clears the
                        // pending request just as Cancel does.
                        switch (which) {
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is still the stored type here, so it works as the
                                // request code.
                                ActivityCompat.requestPermissions(Audio209732.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };
                showPermissionRationale(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Group 1 becomes TYPE_RINGTONE, 2 becomes TYPE_NOTIFICATION and 3 becomes TYPE_ALARM;
            // any other value does nothing. The pending values are cleared afterwards.
            switch (type) {
                case 1:
                    setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Explains why the write-settings permission is needed. On OK it opens the system screen for
     * this package with request code 50. Any other button, or cancelling, clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingType = type;
        pendingTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obmelix.nada.adzan.kids"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };
        showPermissionRationale(message, listener, cancelListener);
    }

    /**
     * Hands a track to SetRingtoneService after checking, in order: external storage is mounted,
     * there is a playlist, the index is valid, the track is not a live stream, and for ringtones
     * the device has a phone radio. The first check that fails becomes a long toast instead.
     */
    private void setTrackAsSound(final int track, final int type) {
        String msg = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only the ringtone needs telephony; notification and alarm sounds are
                        // allowed on devices without a phone radio.
                        if(hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        }
                    } else {
                        msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    }
                } else {
                    msg = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                msg = getString(R.string.error_no_playlist);
            }
        } else {
            msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
        }
        if (msg != null && msg.length() > 0) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finishes a storage-permission request made with request code 1, 2 or 3, using the stored
     * track. An empty result array, as for an interrupted request, sets nothing. The pending
     * values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Returning from the write-settings screen. The result code is ignored and the permission is
     * checked again. If it was granted and a request is pending, the flow continues to the storage
     * permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if (canWriteSystemSettings()) {
                    if (pendingType != -1 && pendingTrack != -1) {
                        requestSoundPermission(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reuses one Toast, created once with empty text, and ignores null or empty messages.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(Audio209732.this, "", duration);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Derives the icon colours. -1 takes the toolbar theme's text colour, if the theme attribute
     * resolves; any other value is used as it is. The dimmed colour is the theme's secondary text
     * colour based on that icon colour, or the icon colour itself when no toolbar theme exists.
     * Shuffle and repeat start dimmed until their update methods run.
     */
    private void applyToolbarColors(int iTextColor) {
        if (iTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            iconColor = iTextColor;
        }
        inactiveIconColor = iconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
    }

    /**
     * Polls the service position and writes it to the seek bar and the time label. It posts itself
     * again 1000 ms later only while the service is playing, so the chain ends when playback stops
     * or the seek bar reference is null, as it is after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progressPosition = audioService.getPosition();
                    // -1 is treated as an unknown position, and the label shows 0:00.
                    if (progressPosition != -1) {
                        seekBar.setProgress(progressPosition);
                        setCurrentTimeText(TimeFormatter.format(progressPosition));
                    } else {
                        seekBar.setProgress(progressPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Keep the progress updater going if necessary.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Maps a RingtoneManager type to its display name for error messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name = null;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Looks the view up lazily and caches it. Without the view, the text is dropped.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Looks the view up lazily and caches it. progressBlinker depends on this cached field and
     * does nothing while it is null.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label between visible and invisible. Stopping the blinker
            // elsewhere is always followed by forcing the label visible, so it is never left
            // hidden.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the pause button only when audio is playing and the service holds this playlist; in
     * every other case the play button shows. For example, another playlist playing leaves the
     * play button visible here.
     */
    private void updatePlayPauseButtons(boolean isAudioPlaying) {
        boolean isPlayingThisPlaylist = isAudioPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the audio service bind. It takes the service from the binder, syncs the seek bar and
     * blink state, and reconciles playlists. If the service holds this playlist with items, its
     * instance is adopted; if it holds none or an empty one, this playlist is handed over without
     * autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // The playlist is set to null if it's still loading
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh starts playback of the first track once the service is
                // available.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service bind and selects the cache file used by this activity.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("Audio209732_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingLoad = null;
        }
    };

    /**
     * The playlist is passed through Audio209732_PlaylistManager.setCurrentPlaylist, not through
     * the intent, and then the SAVE action is started with the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.action.SAVE", null, this,
                Audio209732_PlaylistManager.class);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME",
                "Audio209732_playlist.json");
        Audio209732_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the seek bar state from the service. The bar is looked up again on every call and
     * is enabled only while the service plays this playlist. Its maximum is the track duration,
     * and -1 values show 0:00. The progress updater is started while playing, and a fresh change
     * listener is installed each time.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when titleView is null, that is after onStop or
                    // playTrackAt has cleared it.
                    if (titleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Keep the progress updater going if necessary.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. The service seeks only while it is still on
                        // this playlist, but the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Fills the dialogs before they are shown. For dialog 2, each section's heading, line and text
     * are shown when its field is non-empty and hidden otherwise. For dialog 3, the lookup for
     * gettingTrackInfo is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out. It is applied only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams are queried remotely; assets and files are read for their tags.
            final AudioItem item = gettingTrackInfo;
            // A live stream is queried only when its URI counts as new to hasNewHtml. Otherwise
            // the dialog opens at once with empty stream info.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        gettingTrackInfo = item;
                        Audio209732StreamInfoCallback callback = new Audio209732StreamInfoCallback(this, item);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    Audio209732TrackInfoReadyListener callback = new Audio209732TrackInfoReadyListener(this, item);
                    // Assets are opened through the AssetManager, prefixed with the playlist
                    // folder when that folder is non-empty. Any other item is read by FileInfoTask
                    // from its URI.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetName = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null) {
                                if (!"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                            }
                            // If opening the asset fails, the task and item are cleared and a
                            // fallback runnable is posted instead.
                            AssetFileDescriptor fConn = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[]{fConn});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio209732TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, an error toast runnable is posted.
                if (handler != null) {
                    handler.post(new Audio209732TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Creates the two dialogs. Dialog 2 inflates the info view into trackInfoView, which
     * onPrepareDialog and onSaveInstanceState read, and clears showingTrackInfo on OK or cancel.
     * Dialog 3 is an indeterminate wait dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog waitDialog = new ProgressDialog(this);
                dialog = waitDialog;
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialogIn ) {
                        // Cancelling the wait dialog acts only while a task is running. It cancels
                        // the task and removes the dialog, so the next request builds a new one.
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                } );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Moves the local cursor to the index, then, if the adapter has an item there and the service
     * is known, hands the playlist over and starts playback at that index. If the service is not
     * bound yet, it binds with the same intent; otherwise the seek bar is refreshed.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", index);
            startService(intent);

            // Clear the title text field so it gets updated.
            titleView =null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Asks the playlist manager to expand the playlist from the track resources.
    private void expandPlaylist() {
        // Starts an expansion from the four track arrays. An empty playlist with this screen's id
        // and modes is staged first, and the manager is asked to save after expanding. The result
        // comes back as PLAYLIST_EXPANDED or ERROR, and the progress shows meanwhile.
        Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio209732_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio209732/playlist_686443_341420_209732";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.className = getClass().getName();
        Audio209732_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209732_track_files);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209732_track_titles);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209732_track_descriptions);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209732_track_types);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio209732_playlist.json");
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved file, giving the maximum accepted age in milliseconds.
     * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxLifetimeMillis) {
        Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.action.LOAD", null,
                this, Audio209732_PlaylistManager.class);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio209732_playlist.json");
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLifetimeMillis);
        startService(intent);
    }

    // Saves the list position and the playlist state.
    private void saveListPosition() {
        // Stores the first fully visible row in this activity's own preferences, using 0 when none
        // is fully visible. The playlist's player state and current index are stored too when a
        // playlist exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // (Re)Creates the track list view from the current playlist.
    private void refreshTrackList() {
        // Creates the adapter on the first call, with this activity as click and context-menu
        // listener, and later just swaps its playlist. It then scrolls to the stored row and
        // handles a pending refresh.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio209732));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // With a pending refresh, playback starts at track 0 when the service is stopped, or
            // when it is paused and the comparison is false. The flag is cleared either way.
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean isNew = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (!isNew) {
                        playTrackAt(0);
                    }
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF. valueOf never returns null; it
     * throws on an unknown name. So the fallback chain (playlist, then service, then OFF) runs
     * only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
     * Reads the shuffle mode from preferences, defaulting to SEQUENTIAL. The fallback chain below,
     * like the repeat one, runs only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * as this one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the result is true.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True when the phone type is anything other than PHONE_TYPE_NONE. It is also true when no
     * TelephonyManager is available.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets refreshing, so
     * onCreateOptionsMenu shows the progress once the item is inflated.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Collapses the refresh action if present and always clears the deferred flag.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }
}
