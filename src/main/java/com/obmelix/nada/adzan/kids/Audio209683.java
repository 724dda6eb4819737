/*
 * An Android activity that plays a list of audio tracks: a RecyclerView shows the tracks, and a
 * control bar offers play, pause, previous, next, shuffle and repeat. It binds to AudioService for
 * playback and to AudioCacheService for downloads, and sends most commands to them as startService
 * intents carrying action strings. The playlist is either built at once from resource arrays or,
 * when Playlist.isExpandable says so, loaded and expanded by Audio209683_PlaylistManager, which
 * hands the result over through its static current playlist and announces it with broadcasts.
 * onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so every bound reference and receiver is valid only between those two calls.
 * Shuffle and repeat choices are stored in SharedPreferences, and the context menu adds a
 * permission-gated flow for setting ringtones, plus track info dialogs filled by background tasks.
 */
package com.obmelix.nada.adzan.kids;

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
 * Screen activity that also serves as its own click listener and as the item-click and
 * context-menu listener for PlaylistAdapter, so every list and button callback lands in the
 * methods below.
 */
@SuppressWarnings("deprecation")
public class Audio209683 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Constants
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the legacy showDialog API: 2 is the finished track info dialog and 3 is the spinner
     * shown while the info is fetched. Both are switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Action that loadPlaylist puts on its start intent to the playlist manager. The save and
     * expand actions are written inline in savePlaylist and expandPlaylist.
     */
    private static final String PLAYLIST_MANAGER_ACTION_LOAD =
            "com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.action.LOAD";
    /**
     * Request code for the system Write Settings screen. onActivityResult matches it to go on with
     * the storage-permission step.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Request codes 1 to 3 stand for ringtone, notification and alarm. They are kept in
     * pendingPermissionIndex, passed to requestPermissions, and mapped back to RingtoneManager
     * types in requestStorageAndSet and onRequestPermissionsResult.
     */
    private static final int STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int STORAGE_PERMISSION_REQUEST_ALARM = 3;
    /**
     * Name of the shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate
     * from the activity-private file from getPreferences, which holds listIndex, playerState and
     * currentTrack.
     */
    private static final String PREFS_NAME = "com.obmelix.nada.adzan.kids.AudioActivity";
    /**
     * File name sent with every load, save and expand intent, so all three manager operations work
     * on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio209683_playlist.json";
    /**
     * Cache file name passed to audioCacheService.selectCache as soon as the cache service
     * connects.
     */
    private static final String CACHE_FILENAME = "Audio209683_cache.dat";

    // Member variables
    private boolean serviceBound = false;
    /**
     * Set true in the cache connection callback and false in onStop or on disconnect. onStart
     * reads it to avoid binding a second time.
     */
    private boolean cacheServiceBound;
    /**
     * Marks a bindService call whose connection has not arrived yet, so onStart does not bind
     * again while a bind from playTrack or an earlier onStart is still pending. onStop clears it
     * together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Reference taken from the binder in onServiceConnected and set to null in onDestroy. Nearly
     * every playback path checks it for null and does nothing when it is missing.
     */
    private AudioService audioService;
    /**
     * Reference taken from the cache service binder. When it is null, the download and delete menu
     * actions fall back to sending start intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Receivers created and registered in onStart and unregistered and nulled in onStop. The null
     * checks in onStart keep each one from being registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistCacheTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The activity's own playlist. It is replaced when the manager broadcasts a loaded or expanded
     * playlist, and onServiceConnected may swap it for the service's object when isSamePlaylist
     * reports a match.
     */
    private Playlist playlist;
    private CacheConnection cacheTaskHolder;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Decides whether the playlist goes through the manager service (true) or is built straight
     * from resources (false). It is saved in the bundle so a recreated activity keeps the choice
     * while a manager operation is still running.
     */
    private boolean playlistExpandable;

    /**
     * Refresh menu item whose action view serves as the busy spinner. It is null before
     * onCreateOptionsMenu and whenever the refresh item was removed because needRefresh is false.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers that the spinner was asked for before the options menu existed.
     * onCreateOptionsMenu then starts it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * True only for expandable playlists. onCreateOptionsMenu keeps the refresh item when it is
     * set and removes it otherwise.
     */
    private boolean needRefresh;
    /**
     * When true, refreshList or the service connection callback starts track 0 once, then clears
     * the flag. onCreate resets it to false.
     */
    private boolean refreshPending;

    // Track info variables
    private View trackInfoView;
    /**
     * True while the track info dialog is open. It is cleared by the OK button and by cancel,
     * saved in the bundle, and, when set, makes onCreate pass a zero maximum age to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's description. onSaveInstanceState reads it from the live view
     * and onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by onPrepareDialog. A null or empty value hides that section's heading, line and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Background task fetching track info. It is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isNewHtml. When they are equal, the remote fetch is
     * skipped and empty info is shown instead.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It is put in the bundle as a parcelable, and its presence
     * after a restore also makes onCreate pass a zero maximum age.
     */
    AudioItem pendingTrackItem;

    /**
     * Last text given to setTrackTitle. It is saved in the bundle and compared against the
     * no_track string in the Stopped and now-playing branches.
     */
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo. It is passed to
     * AppInfo.getAppName when building fallback share text.
     */
    int themeColor = -1;
    /**
     * Background colour reported by onToolbarSwatchReady and copied onto the music controls bar.
     */
    private int toolbarColor;

    // Request code and item index kept while the user answers a permission prompt
    private int pendingPermissionIndex = -1;
    /**
     * A value of -1 means nothing is pending. pendingPermissionIndex holds one of the request
     * codes 1 to 3, and onActivityResult resumes the flow only when both fields differ from -1.
     */
    private int pendingItemIndex = -1;

    /**
     * Handler created while the activity is being constructed, so posts to it run on that thread's
     * looper. Track info code posts to it to change dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    // Static context
    private static boolean firstLaunch = true;
    /**
     * One checker shared by every instance of this activity. isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Static functions
    protected String getActivityTypeForAnalytics() {
        // Type label for analytics, paired with getActivityTitleForAnalytics.
        return "Audio";
    }
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio209683_activity_title);
    }
    /**
     * Lower-casing "Audio" gives the key "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    // Fixed flags
    private static boolean shouldUpdateSeekBar() {
        return true;
    }
    private static boolean isDebugLogging() {
        return false;
    }
    private static boolean isNowPlayingTextEnabled() {
        return true;
    }
    private static boolean isAutoStartEnabled() {
        return false;
    }

    // Preferences
    private PlayerType podcastPrefs = PlayerType.STREAM;

    /**
     * Switches that decide which items onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. The share flag likewise keeps or removes the share
     * action in the options menu.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    private Toast toast = null;
    /**
     * Reuses one Toast so that a new message replaces the one on screen instead of queueing behind
     * it. A null or empty prompt shows nothing.
     */
    private void showToast(String prompt) {
        if (prompt != null && prompt.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(prompt);
                toast.show();
            }
        }
    }

    // Inherited class overrides
    protected boolean isParentReachable() {
        // The check is delegated to the static checker with the fixed key "material".
        return parentChecker.isParentReachable(this, "material");
    }
    protected boolean isDetailActivity() {
        return false;
    }
    protected boolean isToolbarEnabled() {
        return true;
    }
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A background of -1 means no toolbar colour arrived, so the controls bar keeps its colour.
     * The text colour is passed on as is, where -1 means it should be taken from the theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }
    /**
     * Starting colours used by the indicators until applyThemeColors replaces them.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;

    /**
     * Works out two colours and paints the control bar. normalColor is for buttons and text, and
     * activeColor is the secondary colour for shuffle and repeat in their off state. A textColor
     * of -1 means read the text colour of the toolbar_theme attribute; any other value is used as
     * is. When that attribute resolves to 0, normalColor keeps its earlier value.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int background = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (background != 0)
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, background));
        } else {
            normalColor = textColor;
        }

        // activeColor starts equal to normalColor and stays so unless the toolbar theme lets
        // getSecondaryTextColor derive a different shade from it.
        activeColor = normalColor;

        int background = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (background != 0)
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, background), normalColor);

        // Play, pause, previous, next, title and times get normalColor, while shuffle and repeat
        // start with activeColor. updateShuffleIndicator and updateRepeatIndicator later switch
        // those two between the colours to show on or off.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(normalColor);
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) time.setTextColor(normalColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(normalColor);
    }

    protected void setContentView() {
        // Layout for this screen, provided through the base class's setContentView hook.
        setContentView(R.layout.audio_main);
    }
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Activity override functions
    public void onCreate(Bundle savedInstanceState) {

        // Wires the controls, restores saved state, then either starts a manager load or builds
        // the playlist from resources. Theme colours are applied last so that they reach the
        // inflated control bar.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio209683_activity_title);

        // Inflates the control bar into the stub. NO_ID lets the inflated view keep the id from
        // its own layout, so later lookups by R.id.music_controls find the bar itself.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The views are looked up only when not cached, so fields that survive from earlier calls
        // are reused.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The recycler must exist in audio_main, since it is used without a null check. Fixed size
        // lets the list skip relayout when only item contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance, because -1 means not set yet.
        if (themeColor == -1)
            themeColor = AppInfo.getThemeColor(this);

        // Records whether a pending info request came back from the bundle, which later stops the
        // playlist load from using the 24-hour maximum age.
        boolean restoredTrackItem = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) restoredTrackItem = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once, before any service broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Not restored from the bundle, so a recreated activity never auto-plays because of a
        // refresh started before recreation.
        refreshPending = false;

        // When the manager is already loading or expanding, no new request is sent, because the
        // operation in progress will broadcast its result to the receiver registered in onStart.
        if (!Audio209683_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio209683_track_types,
                    R.array.Audio209683_track_files);

            if (playlistExpandable) {

                needRefresh = true;

                // Example: on a fresh start with no dialog state, autostart is true and
                // loadPlaylist gets 86,400,000 ms (24 hours) as the maximum age. With an open info
                // dialog or a restored pending item, the maximum age is 0.
                boolean autostart = !showingTrackInfo && !restoredTrackItem;
                long maxAgeMillis = autostart ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Static playlist
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // Same id string as in expandPlaylist, so both ways of building the playlist give
                // it one identity.
                expander.id = "Audio209683/playlist_686443_341420_209683";
                Playlist.PlaylistBuilder resourceExpander = expander.fromResources(this,
                        R.array.Audio209683_track_files,
                        R.array.Audio209683_track_titles,
                        R.array.Audio209683_track_descriptions,
                        R.array.Audio209683_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The stored shuffle and repeat preferences are applied while building, so the
                // list opens in the user's last modes.
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                // Static playlists are ready at once, so the adapter is bound here instead of
                // waiting for a manager broadcast.
                refreshList();
            }
        } else {
            // Only a fresh launch recomputes the flags. After recreation the bundle already
            // restored them in the block above.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio209683_track_types,
                        R.array.Audio209683_track_files);
            }

            // The menu usually does not exist yet here, so startRefreshAnimation only sets
            // progressWhenReady and onCreateOptionsMenu starts the spinner later.
            if (Audio209683_PlaylistManager.isExpanding(this)) {
                // Start the 'refresh' animation
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(
                this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is stored in lastRotation, which starts at -1 when no display is available.
        if (display != null) lastRotation = display.getRotation();

        int textColorNormal = -1;
        // Passing -1 makes applyThemeColors read the text colour from the toolbar theme.
        applyThemeColors(textColorNormal);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Listener functions
    public void onClick(View v) {
        // Dispatches on view id. Most actions become intents whose action string comes from the
        // bound service and which target the service's own class, so they do nothing until the
        // service is bound.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first gives the activity's playlist to the service, then sends the
                    // current index. With no playlist, index 0 is sent, and player type 0 goes
                    // along as an extra.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, it moves to the previous track. Otherwise
                // only the local cursor moves and the list is redrawn to show the new current row.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click turns it off. A click in
                // SEQUENTIAL turns shuffle on, and each change shows a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Clicks cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView's -1 for no position are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id encodes the row, which onContextItemSelected decodes. The info
        // entry appears only when the row has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);

            }

            // The ringtone entry also needs isTelephonyDevice, because setAsSound refuses
            // ringtones on other devices.
            if (showRingtoneItem && isTelephonyDevice())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationItem)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmItem)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareItem)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Helper functions
    private boolean isTelephonyDevice() {
        // A missing TelephonyManager counts as a phone, so the answer is false only when the phone
        // type is PHONE_TYPE_NONE.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service is playing and holds this activity's playlist.
        // Playback of another list leaves the play button visible.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL and any other value show the shuffle icon in activeColor. SHUFFLE only changes
     * the tint to normalColor and keeps whichever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Applies the mode to the local playlist and to the service's copy, then updates the
     * indicator, stores the enum name under PLAYLIST_MODE, and shows msg when it is not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service copy is shuffled only when there is no local playlist or hasSameOrder
        // reports a different order from it. When they already match, the order just produced
        // locally is kept instead of being shuffled a second time.
        Playlist audioPlaylist = null;
        if (audioService != null) audioPlaylist = audioService.getPlaylist();

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save in SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    /**
     * ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted normalColor to show
     * on, and OFF and any other value use activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator, stores the
     * name under REPEAT_MODE, and shows msg when it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // Save in SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Below API 23 there is no runtime Write Settings grant, so true is returned. From API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);

        }
        return canWrite;
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getSoundTypeName(int soundType) {
        String result = null;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    /**
     * A null value returns false. Any other string returns true unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty uri. It then checks whether a file exists at the
     * path the cache service maps that uri to.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Sets the playlist cursor, reads the item through the adapter, hands the playlist to the
     * service and starts playing the index. When the service is not bound, the same intent is also
     * used to bind, and the connection callback then updates the seek bar.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes updateSeekBar, which runs only when
            // trackTitleView is null, reload the now-playing text from the service.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when no view exists, so the title survives into the saved
        // state.
        statusText = title;

        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Refreshes the seek bar and time labels, but only while the service holds this playlist;
     * otherwise the bar is disabled. The bar is looked up again on each call, because onStop sets
     * the field to null.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // getDuration is in the same unit as getPosition, because both are fed to the
                    // same seek bar.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int pos = audioService.getPosition();
                    // A position of -1 means the service cannot report one, so the bar shows 0 and
                    // the label "0:00". The duration uses the same rule below.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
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

                    // Starts the once-a-second progressUpdater loop only while playing. Paused or
                    // stopped tracks keep a fixed position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onStopTrackingTouch(SeekBar s) { }
                            public void onStartTrackingTouch(SeekBar s) { }
                            // Only drags by the user seek, and only while the service holds this
                            // playlist. The time label follows the thumb in either case.
                            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) audioService.seekTo(p);
                                    setCurrentTimeText(TimeFormatter.format(p));
                                }}
                        }
                );

                // The buttons are matched to the service's actual state after each refresh.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Both references must exist, and isSamePlaylist is asked on the local playlist with the
        // service's playlist as argument.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Reposts itself every 1000 ms while the service is playing. The loop ends when playback
     * stops, and also when onStop nulls seekBar, because the next run then skips the repost.
     */
    private Runnable progressUpdater = new Runnable() {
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

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    isDebugLogging();
                }
            }
        }
    };

    /**
     * Builds the share text. Example: title "Intro", artist "Band", album "Live" and no year give
     * "Intro (Band, Live)". A remote item then gets its uri appended after a space. With no title,
     * the uri alone is used. The result is then passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                result = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) result += ", " + album;
                        if (hasYear) result += ", " + year;
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) result += ", " + year;
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }

                if (item.isRemote()) {
                    if (result.length() > 0) result += " ";
                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Package-level static helpers that let other classes in the package show track info and reset
     * the fields of a given activity. Each setter returns the value it just stored.
     */
    static void showTrackInfo(Audio209683 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    static int resetTrackInfoScrollY(Audio209683 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfo(Audio209683 activity) {
        activity.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio209683 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Clears the task and pending item at once, then does the dialog work through handler.post, so
     * it runs on the thread that created the activity even when called from a background callback.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;

        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() { public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // ShoutcastInfo.empty() is compared by reference, so only that exact object, or
                // null, counts as "no stream info".
                if (info != null && info != ShoutcastInfo.empty()) {
                    String lineSeparator = System.getProperty("line.separator");

                    // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                    // line, then "Tune", because the platform line separator is inserted twice.
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // A non-zero status counts as online. The listener counts and bitrate fill the
                    // format strings line by line.
                    String status = info.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline);
                    trackInfoShoutcast = status
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners,
                            info.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners,
                            info.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate,
                            info.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are always blank on this path, so onPrepareDialog hides
                // those three sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                // All fields are set before showDialog, because onPrepareDialog reads them to fill
                // the views.
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            }
            });
        }
    }

    // Song editing functions
    private void requestWriteSettingsAndSet(final int requestCode, final int itemIndex) {

        // Keep the request code and item index so they survive the Write Settings prompt
        pendingPermissionIndex = requestCode;
        pendingItemIndex = itemIndex;

        // OK opens the system Write Settings screen for this package, and its result arrives in
        // onActivityResult, which resumes with the saved codes. Cancel, any other button and
        // dismissal clear both pending values.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:

                                // Clear the pending permission index
                                pendingPermissionIndex = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obmelix.nada.adzan.kids"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            default:

                                // Clear the pending permission index
                                pendingPermissionIndex = -1;
                                pendingItemIndex = -1;

                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {

                        // Clear the pending permission index
                        pendingPermissionIndex = -1;
                        pendingItemIndex = -1;
                    }
                });

    }

    /**
     * Three outcomes. If storage permission is already granted, the sound is set at once and the
     * pending values are cleared. If a rationale should be shown, a confirm dialog runs first.
     * Otherwise the system prompt opens directly, with the request code echoed back to
     * onRequestPermissionsResult.
     */
    private void requestStorageAndSet(int requestCode, int itemIndex) {

        // Save the request code and item index temporarily so they aren't lost if the user
        // accepts or cancels the dialog asking for Storage permission
        pendingPermissionIndex = requestCode;
        pendingItemIndex = itemIndex;

        // Check for permission to write to external storage
        int hasWriteRingtonePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteRingtonePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:

                                        // Clear the pending permission index
                                        pendingPermissionIndex = -1;
                                        pendingItemIndex = -1;

                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingPermissionIndex as it stands when OK is
                                        // pressed, which still equals requestCode unless another
                                        // flow has replaced it.
                                        ActivityCompat.requestPermissions(Audio209683.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionIndex);
                                        break;

                                    default:

                                        // Clear the pending permission index
                                        pendingPermissionIndex = -1;
                                        pendingItemIndex = -1;

                                        break;
                                }
                            }},
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {

                                // Clear the pending permission index
                                pendingPermissionIndex = -1;
                                pendingItemIndex = -1;

                            }});
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // A request code outside 1 to 3 sets nothing, but the pending values are still
            // cleared.
            switch (requestCode) {
                case STORAGE_PERMISSION_REQUEST_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case STORAGE_PERMISSION_REQUEST_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionIndex = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The system returns only the request code, so the row comes from pendingItemIndex saved
     * earlier. An empty grantResults array, which happens when the prompt is interrupted, sets
     * nothing. Both pending values are cleared after every case, including the default.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case STORAGE_PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case STORAGE_PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionIndex = -1;
        pendingItemIndex = -1;
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams and ringtones on
     * non-phone devices are refused with a toast. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type, and reports back through the broadcasts registered in onStart.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        // Check for required state
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Setting a sound requires the external storage to be mounted
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back-press and outside-touch dismissal, which call neither button.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Playlist functions
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and a "not
        // loaded" answer makes the receiver call expandPlaylist.
        Intent loadPlaylistIntent = new Intent(
                PLAYLIST_MANAGER_ACTION_LOAD, null, this, Audio209683_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * The intent carries only the file name. The playlist itself is published through the
     * manager's static setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.action.SAVE",
                null, this, Audio209683_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio209683_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylistIntent);
    }
    /**
     * Publishes an empty playlist with this screen's id and modes, then sends the resource array
     * ids, the file name and save-after-expanding. The result comes back as PLAYLIST_EXPANDED or
     * ERROR, and the spinner runs until one of them arrives.
     */
    private void expandPlaylist() {
        Intent createPlaylistIntent = new Intent(
                "com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio209683_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio209683/playlist_686443_341420_209683";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The builder sets no resources here, so the published playlist only carries the id,
        // source, modes and class name, while the arrays travel as extras below.
        Audio209683_PlaylistManager.setCurrentPlaylist(expander.build());
        createPlaylistIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio209683_track_files);
        createPlaylistIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio209683_track_titles);
        createPlaylistIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio209683_track_descriptions);
        createPlaylistIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio209683_track_types);
        createPlaylistIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        createPlaylistIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(createPlaylistIntent);

        startRefreshAnimation();
    }
    /**
     * With a menu item, its action view is expanded as the spinner. Without one, the request is
     * remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }
    /**
     * Always clears progressWhenReady, so a spinner asked for before the menu existed is also
     * cancelled.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist after that, then scrolls
     * to the listIndex saved by saveListState. With refreshPending set, it plays track 0 when the
     * service is stopped, or paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // Take the adapter and bind it to the list
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio209683));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            // getPreferences is this activity's private file, which is separate from PREFS_NAME.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            // If we've refreshed, we should probably play the track
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service is at index 3 but its item there is no longer the
                    // current item X. X is then searched in newPlaylist, first as an item and then
                    // by uri, and found at 5, so newPlaylist's cursor moves to 5. A result of -1
                    // leaves the cursor unchanged.
                    int savedIndex = servicePlaylist.getCurrentIndex();
                    if (savedIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(savedIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            savedIndex = newPlaylist.indexOf(playingItem);
                            if (savedIndex == -1) {
                                savedIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            savedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(savedIndex))
                        newPlaylist.setCurrentIndex(savedIndex);
                }

                // Update the other playlist's saved state (playing/paused)
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Preferences
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    // Inherited functions
    protected Dialog onCreateDialog(int id) {
        // The legacy dialog API calls this once per id and reuses the dialog until removeDialog.
        // The info dialog's inflated view is kept in trackInfoView for onPrepareDialog and
        // onSaveInstanceState.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:

                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog progressDialog = new ProgressDialog(
                        this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch, drops the pending item and removes the
                // dialog, so the next showDialog builds a new one and prepares a new fetch.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                break;

            default:

                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For DIALOG_TRACK_INFO it copies the text fields into the views;
     * for DIALOG_GETTING_TRACK_INFO it starts the background fetch for pendingTrackItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the track_has_no_title string instead of a
                    // blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out the new
                        // description; scrolling before layout would be clamped to the old content
                        // height.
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // Live streams go to RemoteTrackInfoTask unless their uri equals lastBadHtml, in which
            // case empty info is shown. Assets use AssetInfoTask, and everything else uses
            // FileInfoTask on the uri. The task is stored first so the spinner's cancel can stop
            // it.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {

                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        Audio209683StreamInfoCallback callback = new Audio209683StreamInfoCallback(this, item);
                        RemoteTrackInfoTask htmlTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    Audio209683TrackInfoReadyListener callback = new Audio209683TrackInfoReadyListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String file = item.uri;
                            String parent = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A null
                            // or empty folder leaves "a.mp3".
                            String path = parent != null && !"".equals(parent) ? parent + "/" + file : file;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {

                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio209683TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {

                // Without a pending item, for example when the spinner is prepared again with
                // nothing saved, an error toast runnable is posted.
                if (handler != null) {
                    handler.post(new Audio209683TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Shows share as an action with its icon, or removes it. The refresh item is kept only when
     * needRefresh, and a spinner deferred by progressWhenReady starts now. The base overload takes
     * the inflater and a false flag.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. Any unexpected repeat mode ticks "off".
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleSubItem = shuffleModeSubMenu.findItem(itemId);

                if (shuffleSubItem != null) shuffleSubItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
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

                MenuItem repeatSubItem = repeatModeSubMenu.findItem(itemId);

                if (repeatSubItem != null) repeatSubItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle entries return false even after acting, so the base class also sees them. Repeat
     * entries count as handled only when a playlist exists, and every false result falls through
     * to super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    // Scrolls only when the cursor is valid; otherwise a toast says there is no
                    // current track.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }

                result = true;
                break;

            // Share text prefers the service's now-playing text, unless it equals no_track, and
            // appends the uri for remote items. Without a service track, it falls back to the
            // local current item, and when still empty, to the app name in listening_to.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String songName = audioService.getNowPlayingText();
                    if (songName != null && songName.length() > 0 && !songName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, songName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) shareText += " ";
                            shareText += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);

                result = true;
                break;
            }

            case R.id.refresh:

                // The scroll position is saved before expanding, so refreshList can restore it
                // when PLAYLIST_EXPANDED arrives.
                saveListState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                result = true;
                break;

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible and -1 comes back. The
     * playlist's player state name and current index are saved with it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * After the Write Settings screen closes, the storage step is resumed with the saved codes if
     * the grant now holds. Otherwise the pending values are cleared. The result code is not
     * checked; canWriteSettings decides.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {

                // Request storage permission if one is pending
                if (pendingPermissionIndex != -1 && pendingItemIndex != -1)
                    requestStorageAndSet(pendingPermissionIndex, pendingItemIndex);

            } else {

                // Clear the pending permission index
                pendingPermissionIndex = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id is the row and the group id is the action. Sound actions check Write Settings
     * before storage. A row of -1 goes straight to super, and unknown groups return super's result
     * directly.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int pos = item.getItemId();

        if (pos != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(STORAGE_PERMISSION_REQUEST_RINGTONE, pos);
                        } else {
                            requestWriteSettingsAndSet(STORAGE_PERMISSION_REQUEST_RINGTONE, pos);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(STORAGE_PERMISSION_REQUEST_NOTIFICATION, pos);
                        } else {
                            requestWriteSettingsAndSet(STORAGE_PERMISSION_REQUEST_NOTIFICATION, pos);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(STORAGE_PERMISSION_REQUEST_ALARM, pos);
                        } else {
                            requestWriteSettingsAndSet(STORAGE_PERMISSION_REQUEST_ALARM, pos);
                        }
                    }
                    break;
                case 4:
                    if (showShareItem) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                // Info does not fetch here: it stores the item and shows the spinner, and
                // onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Group 11 downloads with autoplay and group 12 without; only downloadable
                // non-stream items qualify. When the cache service is unbound, a DOWNLOAD intent
                // carries the uri instead.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false,
                                        true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false,
                                        false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(pos);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(pos);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) act only when the row is the current track of the
                // playlist the service holds, so other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Resets saved progress, which is stored per uri. For the current track it also
                // seeks to 0. Without a cache service, only the seek happens for the current track
                // and nothing happens for other rows. The list is redrawn only after a reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean progressReset;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String settingsKey = playlist.getUri(pos);
                                audioCacheService.setItemProgress(settingsKey, 0);
                            }
                            progressReset = true;
                        } else if (audioCacheService != null) {
                            String settingsKey = playlist.getUri(pos);
                            audioCacheService.setItemProgress(settingsKey, 0);
                            progressReset = true;
                        } else {
                            progressReset = false;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // with the uri when unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.obmelix.nada.adzan.kids.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    /**
     * Binds both services, registers the three receivers and refreshes the seek bar. The flag and
     * null checks prevent double binding and double registration. bindService does not call
     * onStartCommand, so the START action and extra reach only the service's bind handling.
     */
    protected void onStart() {
        super.onStart();

        podcastPrefs = PodcastPreferences.getPlayerType(this);
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.obmelix.nada.adzan.kids.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver. All are delivered with the
            // default category, which the filter adds.
            IntentFilter filter = new IntentFilter("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerAppReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerAppReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerAppReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();

    }

    protected void onPause() {
        super.onPause();

        // Scroll position is saved on every pause, so it survives even if the process ends before
        // onStop.
        saveListState();
        retainingConfig = false;
    }

    protected void onResume() {
        super.onResume();

    }

    /**
     * For expandable playlists, returning to the screen follows the manager status: EXPANDED
     * triggers a new expand, SAVED a load with the 24-hour maximum age, and any other status sends
     * nothing.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio209683_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * task, unbinds both services, unregisters receivers, and drops cached views. Nulled receivers
     * and flags let the next onStart register and bind again.
     */
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio209683_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling seekBar ends the progressUpdater loop at its next run, and nulling the title
        // view forces a fresh lookup and title load later.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    protected void onDestroy() {
        super.onDestroy();

        // Any running info task is cancelled so it cannot post into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping instance data; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys that onCreate reads back. The dialog's scroll is taken from the live view
     * only while the dialog shows; otherwise the last stored trackInfoScrollY is not written.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }}
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    protected void onUserLeaveHint() {

    }

    // Service connections
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Takes the service from the binder, marks it bound and refreshes the seek bar. It then
        // reconciles playlists and applies the stored mode indicators.
        public void onServiceConnected(ComponentName className, IBinder binder) {

            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            updateSeekBar();
            isDebugLogging();

            // Connecting while paused starts the blinking time label straight away.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }

            // take note of the media player's playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds a non-empty playlist that isSamePlaylist matches, the
                // activity adopts the service's object so both share it. When the service has none
                // or an empty one, it gets ours. A different non-empty playlist is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // if and only if the media player is playing the same playlist then
                    // we can replace ours with the media player's enhanced version
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isAutoStartEnabled());
                        isAutoStartEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // we need to tell the service about our playlist just dropped in
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoStartEnabled());
                }
                isAutoStartEnabled();
                // A pending refresh plays track 0 as soon as the service exists.
                if (refreshPending){
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Toggles the current time label's visibility on each tick while paused. The Playing,
     * Preparing and Stopped branches stop it and make the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starting at false makes the first tick hide the label and the next show it.
     */
    private boolean blinkVisible = false;

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        // Stores the cache service and selects this screen's cache file right after connecting.
        public void onServiceConnected(ComponentName className, IBinder binder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheServiceBound = true;

            // take note of the media player's caching info
            audioCacheService.selectCache(CACHE_FILENAME);
            isAutoStartEnabled();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheTaskHolder = null;
            isAutoStartEnabled();
        }
    };
    /**
     * Display rotation recorded in onCreate; -1 means none was read.
     */
    private int lastRotation = -1;

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE is parsed with
     * valueOf, so a missing or unknown state text throws.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.STATE");
                    intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        case Playing:
                            shouldUpdateSeekBar();
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) blinkTimer.start();
                            break;
                        case Preparing:

                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the bar and time to zero and shows play. It also blanks
                        // the title, unless the title already reads no_track.
                        case Stopped:

                            int position = 0;

                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so rows can show the new
                    // playing state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED".equals(action)) {

                    // Position updates are applied only while a seek bar is cached, that is
                    // between updateSeekBar and onStop.
                    if (seekBar != null) {
                        int progress = intent.getIntExtra(
                                "com.obmelix.nada.adzan.kids.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        isDebugLogging();
                    }
                } else if ("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                    String msg = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes no_track. While stopped, any other text is blanked unless
                    // the title already reads no_track.
                    if (msg == null || msg.length() == 0) msg = getString(R.string.no_track);
                    else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                    setTrackTitle(msg);
                } else if (!"com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED".equals(action)
                        && "com.obmelix.nada.adzan.kids.broadcast.ERROR".equals(action)) {
                    // Error text replaces the title only when present; TRACK_CHANGED matches no
                    // branch and is ignored.
                    String msg = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.ERROR_MESSAGE");
                    if (msg != null) setTrackTitle(msg);

                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            isAutoStartEnabled();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the manager's results. LOADED and EXPANDED adopt the published playlist with the
         * stored modes. NOT_LOADED starts an expand, and ERROR with ERROR_EXPANDING stops the
         * spinner.
         */
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, since afterwards the comparison would be
                // against the new object. A service with no playlist counts as playing this one.
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    isPlayingThisPlaylist = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist savedPlaylist = Audio209683_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the list is rebuilt, so refreshList sees the
                    // carried-over cursor.
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying the stored modes, is written back through
                    // the manager.
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldUpdateSeekBar();
                    updateSeekBar();
                    isDebugLogging();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                    isAutoStartEnabled();
                }
            } else if ("com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Nothing could be loaded from file, so the playlist is built from resources by
                // the manager.
                expandPlaylist();
            } else if ("com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    isPlayingThisPlaylist = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio209683_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoStartEnabled();

                }
                // The spinner stops even when no playlist was published.
                stopRefreshAnimation();
            } else if (!"com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws on an unknown status text; only ERROR_EXPANDING changes
                    // anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and playback state. The
     * activity field must be set before execute, because doInBackground reads it directly. Each
     * row checks isCancelled, so cancel from onStop stops the loop early.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio209683 activity;
        protected final Object doInBackground(Object[] params) {

            boolean anyChanges;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheAutoDelete = CacheSettings.isAutoDeleteEnabled();
                boolean cacheAutoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service is playing another list, AudioItem.empty() stands in, so
                    // every row is compared against it as the playing item.
                    AudioItem playingItem =
                            isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    anyChanges = false;
                    for (int n = 0; n < count && !isCancelled(); ++n) {

                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String settingsKey = item.uri;
                            boolean atPlayingItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.contains(settingsKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(settingsKey);
                                // A complete entry stays complete only when auto-delete is on and
                                // its cached file exists. Example: with auto-delete off, every
                                // complete entry is marked incomplete.
                                if (cacheItem.complete
                                        && !(cacheAutoDelete && activity.isCachedFileAvailable(settingsKey))) {
                                    activity.audioCacheService.setItemComplete(settingsKey, false);
                                    anyChanges = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries start downloading, but
                                // only downloadable non-stream items.
                                if (cacheAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(
                                                item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !atPlayingItem)) {

                                    activity.audioCacheService.setItemStatus(settingsKey,
                                            CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isPlayingPlaylist && atPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {

                                        activity.audioCacheService.setItemStatus(settingsKey,
                                                CacheItem.CacheState.STREAMING);

                                        anyChanges = true;
                                    } else {

                                        activity.audioCacheService.setItemStatus(settingsKey,
                                                CacheItem.CacheState.PLAYING);
                                        anyChanges = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(settingsKey,
                                            CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }

                        }
                    }
                } else {

                    // Without a bound player, only the completeness check runs, using the same
                    // rule as above.
                    int count = activity.playlist.size();
                    anyChanges = false;
                    for (int n = 0; n < count && !isCancelled(); ++n) {

                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String settingsKey = item.uri;
                            if (activity.audioCacheService.contains(settingsKey)
                                    && activity.audioCacheService.getItem(settingsKey).complete
                                    && !(cacheAutoDelete && activity.isCachedFileAvailable(settingsKey))) {
                                activity.audioCacheService.setItemComplete(settingsKey, false);
                                anyChanges = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                anyChanges = false;
            }
            // The Boolean result tells onPostExecute whether any entry changed.
            return new Boolean(anyChanges);
        }
        protected final void onPostExecute(Object obj) {
            Boolean anyChanges = (Boolean)obj;

            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && anyChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        protected final void onCancelled() {
        }
    }
}
