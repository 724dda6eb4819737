/*
 * Runs a playlist screen that lists audio tracks, plays them through a bound AudioService and
 * manages downloads through a bound AudioCacheService. The playlist is built straight from
 * resource arrays, or, when it is expandable, it comes from Audio209694_PlaylistManager. That
 * manager loads, expands and saves the list and reports back by broadcast to
 * PlaylistManagerReceiver, which swaps in the new list and hands it to the player. onStart binds
 * the services and registers receivers, and onStop releases them. Shuffle and repeat choices
 * persist in shared preferences and are copied to both the screen's and the player's playlist.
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
import android.net.Uri;
import android.os.AsyncTask;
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

public class Audio209694
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // ------ Member Variables ------
    int accentColor = -1;
    /**
     * Background color of the music control bar. onToolbarSwatchReady sets it when it is given a
     * color other than -1.
     */
    private int toolbarColor;
    /**
     * Tint for active controls: play, pause, skip buttons, title and times, and the shuffle or
     * repeat indicator while its mode is on. applyThemeColors overwrites this starting value
     * during onCreate.
     */
    private int primaryColor = -0x20000001;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyThemeColors derives it
     * from the toolbar theme and falls back to primaryColor when no toolbar theme is set.
     */
    private int secondaryColor = -0x20000001;
    /**
     * Text last given to setTrackTitle. It is saved with instance state and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * The trackInfo fields hold what the track info dialog shows. fillTrackInfo writes them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog. It is captured on save and applied by a
     * posted scroll when the description is shown again.
     */
    int trackInfoScrollY;
    /**
     * Root view of the track info dialog, inflated when dialog 2 is created. onPrepareDialog and
     * onSaveInstanceState search it for child views.
     */
    private View trackInfoView;
    /**
     * Cached title view. onStop and playTrack set it to null, and updatePlaybackControls treats a
     * null value as the cue to reset the title from the player.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean cacheServiceBound;
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Sound request waiting for a permission answer (1 ringtone, 2 notification, 3 alarm), or -1
     * when nothing waits. With pendingItemIndex it lets onActivityResult and
     * onRequestPermissionsResult resume the request.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the row whose sound request waits for permission, or -1.
     */
    private int pendingItemIndex = -1;
    /**
     * Read again from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set only by playerConnection when the bind completes and cleared in onDestroy. Until then
     * each use guards against null, and onServiceDisconnected leaves it set.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop, together with the cache binding it reads from.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection pendingCacheLoader;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One toast is reused for every showToast call, so a new message replaces the text on screen
     * rather than queueing behind it.
     */
    private Toast toast = null;
    /**
     * The playlist shown in the list. A playlist manager broadcast can replace it, and so can the
     * player's own instance when the player already holds the same playlist.
     */
    private Playlist playlist;
    /**
     * True from onServiceConnected until onStop unbinds or the player disconnects.
     */
    private boolean serviceBound = false;
    AudioItem pendingTrackInfoItem;
    /**
     * Set when a bind is issued and cleared with serviceBound in onStop, so onStart does not issue
     * a second bind while the first is still pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * Each of these flags gates one context menu entry, and shareActionEnabled gates the toolbar
     * share action. All of them start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the time blink; titleBlinker flips it on each tick.
     */
    private boolean blinkOn = false;
    private SeekBar seekBar;
    /**
     * Created with the activity, so runnables posted to it, such as the one in showTrackInfo, run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track info lookup in progress, or null. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Saved and restored with instance state under its own key. isNewErrorHtml compares item URIs
     * against it, and a live stream whose URI equals it skips the remote lookup in
     * onPrepareDialog.
     */
    volatile String lastErrorHtml;
    /**
     * Whether the track list goes through the playlist manager. onCreate decides it from the track
     * type and file arrays, and it is saved with instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next updatePlaylistView or player connection may start track 0 and then
     * clears it. onCreate always resets it to false.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry, non-null only while the options menu keeps it. showRefreshButton and
     * hideRefreshButton expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshButton call made before the menu existed. onCreateOptionsMenu replays
     * it once the refresh entry is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry. It is set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is up. The dialog's OK button or a cancel clears it, and it
     * is saved so the state survives recreation.
     */
    boolean showingTrackInfo;
    // ------ Main Activity Lifecycle Methods ------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores saved state, then picks the playlist source.
        // A non-expandable list is built at once from resource arrays. An expandable one is
        // requested from the playlist manager and arrives later by broadcast.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio209694_activity_title);
        // Get the music controls stub
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With -1 the inflated root keeps the id from its own layout instead of being given a
            // new one.
            controls.setInflatedId(-1);

            // Inflate the stub
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
        // visibility; the other buttons only need a click listener.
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
        // Every control is optional in the layout, so a missing one is skipped rather than
        // failing.
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on adapter content, so item changes need no relayout
        // of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the accent color as not yet chosen, so the theme color is read only once.
        if (accentColor == -1) {
            accentColor = AppInfo.getThemeColor(this);
        }
        boolean hasTrackInfo = false;
        // The keys read here must match the ones written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null saved item means a track info lookup was running when the activity went
            // away.
            if (pendingTrackInfoItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back into the title view; a null text leaves the layout
            // default.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A pending refresh never carries over into a new instance.
        refreshPending = false;
        // While the manager is already loading, no new request is sent; the result reaches
        // PlaylistManagerReceiver once onStart has registered it.
        if (!Audio209694_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio209694_track_types, R.array.Audio209694_track_files);
            if (playlistExpandable) {
                // Keeps the refresh entry in the options menu.
                needRefresh = true;
                // Load the saved playlist; while track info is shown, any saved copy is accepted
                Intent intent = new Intent(
                        "com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio209694_PlaylistManager.class);
                intent.putExtra(
                "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME",
                        "Audio209694_playlist.json");
                // The default age limit is one day: 24 × 60 × 60000 = 86,400,000 ms. It is 0 when
                // the track info dialog was showing or a lookup was pending.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !hasTrackInfo) {
                    maxAgeMillis = 24L * 60L * 60000L;
                }
                intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(intent);
            } else {
                // Non-expandable lists are built right away from the four parallel resource
                // arrays, under the same id that expandPlaylist uses, and shown without waiting
                // for any service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio209694/playlist_686443_341420_209694";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources( this, R.array.Audio209694_track_files, R.array.Audio209694_track_titles,
                        R.array.Audio209694_track_descriptions, R.array.Audio209694_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from shared preferences, so the user's last choice
                // applies to the new list.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                updatePlaylistView();
            }
        } else {
            // Only a fresh start recomputes these values; after recreation the values restored
            // above stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio209694_track_types, R.array.Audio209694_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion that is still running keeps its progress indicator visible.
            if (Audio209694_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ads if applicable
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read from the default display; a null display leaves lastRotation at -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take colors from the toolbar theme; onToolbarSwatchReady may
        // apply a swatch text color later.
        applyThemeColors(-1);
    }

    /**
     * Writes the state that onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when present, so a restore that finds null knows no
        // lookup was running.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is up. Otherwise the key is absent
        // and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs when a stopped activity comes back. For expandable lists it checks the manager's last
     * status: an expanded list is expanded again and a saved one is reloaded. Other statuses keep
     * the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio209694_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is less than a day old
                loadPlaylist(24L * 60L * 60000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds both services and registers the three receivers. onStop undoes each step, and the null
     * and flag checks keep repeated starts from binding or registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.obmelix.nada.adzan.kids.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // PLAYER_TYPE 0 is sent here and again with each play request from onClick.
            intent.putExtra(
                    "com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE",
                    0);
            // This only binds; the player answers through playerConnection, which sets
            // audioService.
            bindService(intent, playerConnection, 0x0001);
        }
        // The receiver is created anew on each start because onStop unregisters it and sets the
        // field to null.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }
        // Draws the controls with what is known now; onServiceConnected draws them again once the
        // player is bound.
        updatePlaybackControls();
    }

    /**
     * Saves the playlist, then releases in turn the cache check, both bindings and the three
     * receivers. It also forgets the cached title and seek bar views so the next start looks them
     * up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving.
        if (playlistExpandable && !Audio209694_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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
        titleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * Cancels any running track info lookup and drops the pending item and the player reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Saves the scroll position and player state on every pause; updatePlaylistView scrolls back
     * to that position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        // A retain request holds only until the next pause.
        retainingInstance = false;
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles the return from the system write-settings screen. The answer is read from
     * canWriteSettings rather than resultCode, and a granted permission resumes the sound request
     * that requestWriteSettingsPermission recorded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the system write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a cancel in between would have reset them
                // to -1.
                if ((pendingPermissionType != -1) && (pendingItemIndex != -1)) {
                    setSoundTypeWithPermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                // If the permission was denied, the waiting request is dropped.
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Receives the toolbar colors. A color of -1 leaves the control bar background unchanged,
     * while textColor goes to applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    // -------- End Main Activity Lifecycle Methods ------

    // -------- Menu Methods ------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the toolbar menu: share is shown as an action or removed, and refresh is kept
        // only when needRefresh is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed now shows its progress.
            if (progressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored mode. Any shuffle mode other than
        // SEQUENTIAL checks the on entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                shuffleItem = submenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                // OFF, ONE_TRACK and ALL_TRACKS map to the off, single and all entries; id starts
                // at off as the default.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                repeatItem = submenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here set processed; any other item falls through to the base class.
        boolean processed = false;
        int id = item.getItemId();
        // Share text prefers what the player is playing. Example: now-playing text "Rain" on a
        // remote item gives listening_to("Rain"), then a space and the item URI. The no_track
        // placeholder is never shared as a title.
        if (id == R.id.share) {
            String shareText = "";
            if ( (audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ( (title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if ( (item1 != null) && (item1.isRemote()) ) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item1.uri;
                }
            } else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
                // With no track in the player, the list's current item is described by
                // buildNowPlayingText.
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            // With nothing to describe, the share names the app instead.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            processed = true;
        } else if (id == R.id.stop) {
            // Stop goes through startService with the player's own stop action, the same way the
            // pause and stop buttons do.
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            processed = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved first, so the rebuilt list returns to the same place.
            saveListPosition();
            expandPlaylist();
            String eventName = getAnalyticsEventName();
            String eventType = getActivityTitleForAnalytics();

            processed = true;
        } else if (id == R.id.shuffle_mode_on) {
            // Menu shuffle changes pass no message, so no toast appears; the indicator and
            // preferences still update.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat changes from the menu require a loaded playlist.
            if (playlist != null) {
                processed = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                processed = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                processed = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (id == R.id.goto_current_track) {
            // Brings the playing track into view; says so when there is none
            if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                // Scrolls the player's current index to the top. That index is valid for this list
                // because isPlayingPlaylist confirmed both are the same playlist.
                layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            processed = true;
        }
        return (processed || super.onOptionsItemSelected(item));
    }
    // -------- End Menu Methods ------

    // -------- Lifecycle Helper Methods ------
    private boolean canWriteSettings() {
        // Before API 23, writing system settings needs no runtime grant, so true is returned.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent starts, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.action.SAVE",
                null,
                this,
                Audio209694_PlaylistManager.class);
        intent.putExtra(
                "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME",
                "Audio209694_playlist.json");
        Audio209694_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores in the activity's private preferences the first fully visible row, and also the
     * player state and current track when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible the result is -1, which is stored as 0 so the list
            // starts at the top.
            if (pos == -1) {
                pos = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }


    /**
     * Asks the manager to load the saved JSON file; maxAgeMillis is passed through unchanged.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.action.LOAD",
                null,
                this,
                Audio209694_PlaylistManager.class);
        intent.putExtra(
        "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME",
                "Audio209694_playlist.json");
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
     * treated as a phone. Ringtone setting depends on this result.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Records the request, then asks the user. OK opens the system page for this package; cancel,
     * back or any other button clears the record.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent;
                        // The result returns to onActivityResult under request code 50.
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obmelix.nada.adzan.kids"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelListener
     * handles a dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Display a dialog to show the rationale.
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Records the request, then either asks for storage write permission or, when it is already
     * granted, sets the sound at once.
     */
    private void setSoundTypeWithPermission(final int type, final int itemIndex) {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;
        // Without the grant, the request code is the type (1 to 3), so onRequestPermissionsResult
        // can map it back to a sound type.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingPermissionType equals type here; it was set at the top of
                                // this method.
                                ActivityCompat.requestPermissions(Audio209694.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Request types 1, 2, 3 map to ringtone, notification and alarm sound types 1, 2, 4
            switch (type) {
                case 1:
                    setAsSound(itemIndex, 1);
                    break;
                case 2:
                    setAsSound(itemIndex, 2);
                    break;
                case 3:
                    setAsSound(itemIndex, 4);
                    break;
            }
            // permission has been granted
            pendingPermissionType = -1;
            // The granted path ends by clearing the record; the request paths keep it for the
            // permission callback.
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist and a valid item exist, the
     * item is not a live stream, and for ringtones (type 1) that the device has telephony. Each
     * failure shows a toast. On success the item, playlist folder and type go to
     * SetRingtoneService.
     */
    private void setAsSound(int itemIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getSoundTypeName throws for types other than 1, 2 and 4; every caller shown passes
            // one of those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case 1: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case 2: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return (typeName);
    }

    /**
     * Builds share text for an item. With a title, the non-empty album, year and artist follow in
     * parentheses, separated by commas. Example: title "Rain", no album, year "2001", artist
     * "Kids" gives "Rain (2001, Kids)". Remote items add a space and the URI. Without a title the
     * URI alone is used, or an empty string if it is missing too. The result is always wrapped in
     * listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ( (title != null) && (title.length() > 0) ) {
                text = title;
                String album = item.album;
                // The variable named genre holds the item's year.
                String genre = item.year;
                String artist = item.artist;
                boolean wantAlbum = ( (album != null) && (album.length() > 0));
                boolean wantGenre = ( (genre != null) && (genre.length() > 0));
                boolean wantArtist = ( (artist != null) && (artist.length() > 0));
                if (wantAlbum || wantGenre || wantArtist) {
                    text += " (";
                    if (wantAlbum) {
                        text += album;
                        if (wantGenre) {
                            text += ", " + genre;
                        }
                        if (wantArtist) {
                            text += ", " + artist;
                        }
                    } else if (wantGenre) {
                        text += genre;
                        if (wantArtist) {
                            text += ", " + artist;
                        }
                    } else if (wantArtist) {
                        text += artist;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                text = item.uri;
                if ( (text == null) || (text.length() == 0) ) {
                    text = "";
                }
            }
        }
        return(getString(R.string.listening_to, text));
    }

    /**
     * These package-level static methods let the track info callback classes reach this activity's
     * private members.
     */
    static void showTrackInfo(Audio209694 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * Each of these setters assigns the field and returns the value it just stored.
     */
    static int resetTrackInfoScrollY(Audio209694 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfo(Audio209694 audio) {
        audio.pendingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio209694 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * Turns a lookup result into the dialog fields. Artist, album and year are always emptied
     * here, so those dialog sections stay hidden; the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // != compares by identity, so only the ShoutcastInfo.empty() object itself counts as
        // having no data.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A known song title goes under the item title after a blank line, giving title,
            // separator, separator, song title.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline (a nonzero status means online), current and
            // unique listeners, peak, maximum, and bitrate.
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
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup finishes. The task and pending item are cleared at once, and the UI
     * work is posted to the handler so it runs on the UI thread whatever thread delivered the
     * result.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog, so the next showDialog(3) creates
                    // it again through onCreateDialog.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog the first time, and onPrepareDialog then
                    // fills it from the fields just set.
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Gives a newly loaded or expanded playlist to the player while keeping its current track. If
     * the player holds a playlist that matches neither the old list nor the new one, the player is
     * left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The current track keeps the player's index when that index still points at
                    // the playing item. Otherwise the new list is searched for the item, then for
                    // its URI. Example: the player index is -1 but the playing item sits at 6 in
                    // the new list, so 6 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( (index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, including -1, leaves the new
                    // list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player's playback state into the new list.
                newPlaylist.playerState = audioService.getState();
            }
            // startIndex is reset to 0 whenever a playlist is handed over, as everywhere else in
            // this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     * Computes the primary and secondary tints and applies them to the control bar. With -1 the
     * primary comes from the toolbar theme's text color, and keeps its old value when no toolbar
     * theme is set. The secondary is derived from that theme and the primary.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in the secondary tint; updateShuffleIndicator and
        // updateRepeatIndicator switch the active ones to primary.
        ImageView icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ( (text != null) && (text.length() > 0) ) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastErrorHtml; null always gives false.
     */
    private boolean isNewErrorHtml(String html) {
        return (html != null && !html.equals(lastErrorHtml));
    }


    /**
     * Each time setter looks its view up once and then reuses it; a view missing from the layout
     * makes the call do nothing.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * restored.
     */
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
     * Marks index as current in the list. Then, if the player is known and the adapter has that
     * row, it gives the player this playlist and sends a play request for index. Without a player,
     * only the current index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ( (item != null) && (audioService != null) ) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra(
                    "com.obmelix.nada.adzan.kids.extra.TRACK_INDEX",
                    index);
            startService(intent);
            // Forgetting the title view makes the next updatePlaybackControls reset the title from
            // the player.
            titleView = null;
            // audioService stays set after a disconnect, so serviceBound can be false here; the
            // play intent is then reused to bind again.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, 0x0001);
            } else {
                updatePlaybackControls();
            }
        }
    }
    // -------- End Lifecycle Helper Methods ------

    // -------- Broadcast Receivers  ------
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the player broadcasts registered in onStart. All of them are ignored unless the
         * player is playing this screen's playlist, so playback of another list does not change
         * these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED".equals(action)) {
                    String stateAsString = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.STATE");
                    intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the state extra is missing or is not a PlaybackState
                    // name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);
                    switch (state) {
                        // Preparing shows the pause button, stops the blink, and zeroes the seek
                        // bar and time before any position arrives.
                        case Preparing: {
                            // Update the title
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped zeroes the controls and clears the title, unless the title shows
                        // the no_track text.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ( (statusText != null) && (!statusText.equals(getString(R.string.no_track))) ) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Playing refreshes all controls, which also schedules progressUpdater.
                        case Playing: {
                            updatePlaybackControls();
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused makes the current time blink.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        }
                    }
                    // Update the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws the rows so their playback state matches the
                    // player.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped until updatePlaybackControls has found the seek
                    // bar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked when the player is
                    // stopped and the title already shows something other than no_track.
                    if ( (title == null) || (title.length() == 0) ) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                title = "";
                            }
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.obmelix.nada.adzan.kids.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title.
                    String errorMessage = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the set-ringtone result and error broadcasts, and unregistered
         * in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // The receiver for the service
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the manager's broadcasts. A loaded or expanded list replaces playlist, a failed
         * load starts an expansion, and an expansion error hides the progress indicator.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tests the player against the old
                // list: the player is updated if it has no playlist or holds the one being
                // replaced.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // The stored modes win over the ones in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist1 = Audio209694_PlaylistManager.getPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackControls();
                    // If the player is paused, the time starts blinking again after the reload.
                    if ( (audioService != null) && isPlayingPlaylist() ) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Get the playlist expanded
                expandPlaylist();
            } else if ("com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a load, but without the save, since expandPlaylist asked the
                // manager to save after expanding.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist1 = Audio209694_PlaylistManager.getPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the indicator does not stay
                // on after an expansion.
                hideRefreshButton();
            } else if ("com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // valueOf throws when the status extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch(status) {
                        case ERROR_EXPANDING: {
                            hideRefreshButton();
                            break;
                        }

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
    // -------- End Broadcast Receivers  ------

    // -------- View.Click Member  ------
    @Override
    public void onClick(View view) {
        // Dispatches control bar clicks by view id; a null view is ignored.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play the track
                if (audioService != null) {
                    // Play gives the player this playlist and asks for the list's current index,
                    // or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.obmelix.nada.adzan.kids.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra(
                            "com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    String eventName = getAnalyticsEventName();
                    String eventType = getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                // Pause the current track
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                // Stop the current track
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the player is playing this list, prev and next are sent to it. Otherwise
                // only the list's current entry moves and the rows are redrawn, with nothing
                // played.
                if (isPlayingPlaylist()) {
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Advance
                if (isPlayingPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle the shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL becomes
                // SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Step through the different repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, showing a toast for each
                // new mode.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }
    // -------- End View.Click Member ------

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Update the player
        if (audioService != null) {
            // The player and the list may hold different playlist objects, so each is given the
            // mode separately.
            audioService.setRepeatMode(repeatMode);
        }
        // Update the playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        // The mode name is stored under REPEAT_MODE, where getRepeatMode reads it. A toast appears
        // only for a non-empty msg; menu calls pass null.
        final SharedPreferences prefs = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ( (msg != null) && (msg.length() > 0) ) {
            showToast(msg);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // SHUFFLE reorders the list's playlist at once; SEQUENTIAL only changes the mode field
        // here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The player's playlist is shuffled separately only when there is no list
                // playlist, or when hasSameOrder reports that its order differs from the list's.
                if ( (playlist == null) || (!servicePlaylist.hasSameOrder(playlist)) ) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode name is stored under PLAYLIST_MODE for getShuffleMode.
        final SharedPreferences prefs = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ( (msg != null) && (msg.length() > 0) ) {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored mode and defaults to OFF when none is stored; valueOf throws on an
        // unknown stored name. The playlist or player fallback applies only when the preferences
        // object is null.
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            repeatMode = (playlist != null) ? playlist.repeatMode : ( (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return (repeatMode);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same pattern as getRepeatMode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            shuffleMode = (playlist != null) ? playlist.shuffleMode : ( (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return (shuffleMode);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and takes the primary tint; every other mode resets
        // the drawable and takes the secondary tint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the primary
        // tint, and OFF and any other mode with the secondary tint.
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    // -- Context Menu ------
    // Create the context menu
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds a row's context menu. The group id names the action and the item id carries the
        // row index, which onContextItemSelected decodes. An invalid index gets no entries.
        AudioItem item;
        if ( (playlist != null) && (playlist.isValidIndex(index)) ) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for rows that have an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, the same check setAsSound applies.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Handle context menu selection
    @Override
    public boolean onContextItemSelected(MenuItem action) {
        // Reads the row index from the item id and acts on the group id; groups not listed here go
        // to the base class.
        AudioItem item;
        boolean processed = false;
        int index = action.getItemId();
        if (index != -1) {
            final int groupId = action.getGroupId();
            switch (groupId) {
                case 1: { // ringtone
                    processed = true;
                    if (ringtoneMenuEnabled) {
                        // Setting a sound first needs the system write-settings grant. Without it,
                        // the request waits in requestWriteSettingsPermission and resumes from
                        // onActivityResult.
                        if (canWriteSettings()) {
                            setSoundTypeWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: { // notification sound
                    processed = true;
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundTypeWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: { // alarm sound
                    processed = true;
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundTypeWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 4: { // share
                    processed = true;
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            // Share text for the chosen row comes from buildNowPlayingText, or
                            // names the app when that text is empty.
                            item = playlist.getItem(index);
                            if (item != null) {
                                // Setup the intent as an action
                                String text = buildNowPlayingText(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: { // track info
                    processed = true;
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingTrackInfoItem to choose and start the lookup.
                            if (!item.type.isLiveStream()) {
                                pendingTrackInfoItem = item;
                                showDialog(3);
                            } else {
                                pendingTrackInfoItem = item;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                }
                case 11: { // download to cache and play
                    processed = true;
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        // Only downloadable, non-live items are fetched. With the cache service
                        // bound the download starts directly; otherwise a DOWNLOAD intent goes to
                        // the service with AUTOPLAY true.
                        if ( (item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()) ) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.obmelix.nada.adzan.kids.extra.FROM_URI",
                                        item.uri);
                                intent.putExtra(
                                        "com.obmelix.nada.adzan.kids.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            String eventName = getAnalyticsEventName();
                            String eventType = getActivityTitleForAnalytics();

                        }
                    }
                    break;
                }
                case 12: { // download to cache without playing
                    processed = true;
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        // Same as the download-and-play group, with autoplay off.
                        if ( (item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()) ) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.obmelix.nada.adzan.kids.extra.FROM_URI",
                                        item.uri);
                                intent.putExtra(
                                        "com.obmelix.nada.adzan.kids.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: { // cancel download
                    processed = true;
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ( (playlist != null) && (cacheService != null) ) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 19: { // delete cached file
                    processed = true;
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            // Deletion works bound or unbound: directly, or through a DELETE
                            // intent.
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.obmelix.nada.adzan.kids.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.obmelix.nada.adzan.kids.extra.FROM_URI",
                                        item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 14: { // play live
                    processed = true;
                    // Both play groups go through playTrack.
                    playTrack(index);
                    String eventName = getAnalyticsEventName();
                    String eventType = getActivityTitleForAnalytics();

                    break;
                }
                case 15: { // play from cache
                    processed = true;
                    playTrack(index);
                    String eventName = getAnalyticsEventName();
                    String eventType = getActivityTitleForAnalytics();

                    break;
                }
                case 16: { // pause the current track
                    processed = true;
                    if ( (audioService != null) && (playlist != null) ) {
                        // Pause, stop and reset act only when this row is the current track of the
                        // playlist the player holds.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: { // stop the current track
                    processed = true;
                    if ( (audioService != null) && (playlist != null) ) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                }
                case 18: { // reset progress
                    processed = true;
                    if ( (audioService != null) && (playlist != null) ) {
                        boolean doUpdate = false;
                        // For the playing row the player seeks to 0 and the stored progress is
                        // zeroed. For other rows only the stored progress is zeroed, which needs
                        // the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            doUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            doUpdate = true;
                        }
                        // Rows are redrawn only when something changed.
                        if (doUpdate) {
                            // Update the list
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
            }
        }
        return(processed || super.onContextItemSelected(action));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio209694_activity_title));
    }

    private static String getAnalyticsEventName() {
        // "Audio".toLowerCase() gives "audio", so the name is "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, passing "material".
        return (parentChecker.isParentReachable(this, "material"));
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from setSoundTypeWithPermission and map to sound types 1, 2
        // and 4, as in the granted path there. The row comes from pendingItemIndex, not from the
        // callback.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    setAsSound(pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    setAsSound(pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    setAsSound(pendingItemIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The record is cleared whatever the outcome, so a later onActivityResult finds nothing to
        // resume.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }


    private boolean isPlayingPlaylist() {
        // True when the player is known and holds the same playlist as the list, according to
        // isSamePlaylist. Most playback UI updates depend on this.
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    private void updatePlayPauseButtons(boolean active) {
        // Pause shows only when active is true and the player is playing this list. When both
        // buttons exist, exactly one of them is visible after the call.
        boolean showPause = active && isPlayingPlaylist();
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

    // Start a progress update and title blink
    private void updatePlaybackControls() {
        // The seek bar is looked up on every call because onStop clears the field. The controls
        // are enabled and filled only while the player is playing this list; otherwise the bar is
        // disabled.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the duration the player reports, so progress values and
                    // seekTo use the same units.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Get the seek position
                    int position = audioService.getPosition();
                    // A position of -1 shows as 0 and "0:00"; an unknown duration also shows as
                    // "0:00".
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

                    // progressUpdater starts only while playing and then reposts itself in
                    // one-second steps.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
            // The listener is replaced on every call. Only user drags seek, and only when the
            // player is playing this list; the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if ( fromUser && (audioService != null) ) {
                        if (isPlayingPlaylist()) {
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
            seekBar.setEnabled(false);
        }
        }
    }

    /**
     * Negative indexes are ignored; any other index starts playback of that row.
     */
    @Override public final void onItemClick(int index) {
        // Call underlying audio service
        if (index >= 0) {
            playTrack(index);

            String eventName = getAnalyticsEventName();
            String eventType = getActivityTitleForAnalytics();
        }
    }

    // Get cache stats
    final class CacheCheckTask extends AsyncTask {
        /**
         * The task reconciles cache records with the list's items in the background and reports
         * whether rows need redrawing; activity is the screen whose playlist and services it
         * reads.
         */
        Audio209694 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean doUpdate = false;
            // Nothing is checked unless both a playlist and the cache service exist; the result is
            // then false.
            if ( (activity.playlist != null) && (activity.cacheService != null) ) {
                final boolean recycle = CacheSettings.isAutoDeleteEnabled();
                final boolean resume = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the player holds this list, each row is compared with its current item;
                    // otherwise rows are compared against AudioItem.empty().
                    boolean forService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem curItem = forService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // The loop stops early once a cancel is requested.
                    for (int index = 0; (index < numItems) && (!isCancelled()); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(curItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A complete entry keeps its flag only when recycle is true and
                                // its cached file exists; otherwise it is marked incomplete and a
                                // redraw is requested.
                                if (cacheItem.complete) {
                                    // See if the file still exists
                                    boolean fileExists = false;
                                    if (recycle && ( (activity.cacheService != null) && (uri != null) && (uri.length() > 0) && ((new File(activity.cacheService.getPath(uri))).exists()))) {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        doUpdate = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries for downloadable, non-live
                                // items are restarted. Entries still marked playing or streaming
                                // for rows other than the player's current track are set to
                                // STOPPED.
                                if (resume && (state == CacheItem.CacheState.QUEUED)) {
                                    if ( (item.isDownloadable()) && (!item.type.isLiveStream()) ) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ( ( (state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING) ) && (!forService || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    doUpdate = true;
                                }
                            }
                            // The player's current track gets STREAMING, PLAYING or PAUSED from
                            // the player's state; a stopped player leaves its entry as it is.
                            if (forService && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        doUpdate = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        doUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    doUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player bound, only the completeness check runs.
                    int numItems = activity.playlist.size();
                    for (int index = 0; (index < numItems) && (!isCancelled()); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    // See if the file still exists
                                    boolean fileExists = false;
                                    if (recycle && ( (activity.cacheService != null) && (uri != null) && (uri.length() > 0) && ((new File(activity.cacheService.getPath(uri))).exists()))) {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        doUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // The Boolean tells onPostExecute whether to redraw the list.
            return (new Boolean(doUpdate));
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean doUpdate = (Boolean) result;
            // A cancelled task leaves the list as it is.
            if (!isCancelled() && doUpdate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the player binding issued from onStart or playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder, and its serviceRef yields the AudioService instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update the UI
            updatePlaybackControls();
            // A paused player makes the time blink as soon as the screen binds.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if ( (playlist != null) && (audioService != null) ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the player already holds a non-empty copy of the same playlist, the screen
                // adopts the player's instance and points the adapter at it, so both share one
                // object. Otherwise the player receives the screen's list.
                if ( (servicePlaylist != null) && (servicePlaylist.size() != 0) ) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh starts track 0 now that the player exists.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache binding issued in onStart, and on connect selects this screen's cache
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("Audio209694_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheLoader = null;
        }
    };

    /**
     * Each tick flips the current time between visible and invisible. The receivers and
     * playerConnection start and stop it according to the player state.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time to the player's position, then reposts itself after 1000 ms
     * while the player is playing; pausing or stopping ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };



    /**
     * Expanding the refresh entry's action view serves as the busy indicator. Before the menu
     * exists, the request is remembered in progressWhenReady.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also drops any remembered request, so a menu built later does not show the indicator.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Starts a fresh expansion. A playlist carrying the fixed id and the current modes goes into
     * the manager's static slot. The intent carries the resource ids of the four arrays, the file
     * name and a request to save afterwards, and PlaylistManagerReceiver handles the reply.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio209694_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio209694/playlist_686443_341420_209694";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio209694_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra(
                "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio209694_track_files);
        intent.putExtra(
                "com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio209694_track_titles);
        intent.putExtra(
                "com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio209694_track_descriptions);
        intent.putExtra(
                "com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio209694_track_types);
        intent.putExtra(
                "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME",
                "Audio209694_playlist.json");
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Creates the adapter once and later gives it each new playlist, then scrolls to the row index
     * saved by saveListPosition.
     */
    private void updatePlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio209694));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh plays track 0 only if the player is stopped, or paused on a
            // different playlist; a playing player is left alone. The flag is cleared either way.
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean serviceLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!serviceLoaded))) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Creates the two track info dialogs: 3 is an indeterminate progress dialog shown during the
     * lookup, and 2 is the result dialog built around trackInfoView. Each is kept until
     * removeDialog, and onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: {
                // Prepare the progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and discards the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task if it is there
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both ways of closing clear showingTrackInfo, so onPrepareDialog and
                        // saved state no longer treat the dialog as open.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return(dialog);
    }

    /**
     * For dialog 2, fills each section from the trackInfo fields; for dialog 3, starts the lookup
     * for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section has a heading, a divider and a text. All three are shown with the
                // value when it is non-empty and hidden otherwise. Album, year, stream status and
                // description below follow the same pattern.
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // This section shows the stream status block built by fillTrackInfo.
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // For live streams, a URI that isNewErrorHtml accepts gets a remote lookup; a URI
                // equal to lastErrorHtml goes straight to the dialog with empty info.
                if (item.type.isLiveStream()) {
                    if ( isNewErrorHtml(item.uri) ) {
                        pendingTrackInfoItem = item;
                        Audio209694StreamInfoCallback callback = new Audio209694StreamInfoCallback(this, item);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    Audio209694TrackInfoReadyListener callback = new Audio209694TrackInfoReadyListener(this, item);
                    // Assets are opened relative to the playlist folder when one is set. Example:
                    // folder "tracks" and URI "one.mp3" give "tracks/one.mp3".
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ( (folder != null) && (!"".equals(folder)) ) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException io) {
                            io.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio209694TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Other items are read by FileInfoTask from their URI.
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, an error toast is posted.
                if (handler != null) {
                    handler.post(new Audio209694TrackInfoErrorToast(this));
                }
            }
        }
    }

}
