/*
 * Shows one audio playlist, controls playback by sending start-service intents to a bound playback
 * service, and binds a cache service that tracks downloaded copies of tracks. onStart binds both
 * services and registers receivers for playback, ringtone and playlist-manager broadcasts; onStop
 * saves an expandable playlist, unbinds both services and unregisters the three receivers. The
 * playlist is built straight from resource arrays, or, when those arrays make it expandable, it
 * comes from a playlist manager service that loads a saved file or expands the resources and
 * reports back by broadcast. When the service already holds a matching playlist, the activity
 * adopts that object, so index and mode changes made here reach playback. Track-info dialogs,
 * setting a track as ringtone, notification or alarm sound behind two permission steps, sharing,
 * and shuffle and repeat modes kept in shared preferences are reached through the context menu and
 * the options menu.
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
 * Receives clicks from the control bar, and row clicks and context-menu requests from the playlist
 * adapter. Most playback actions become intents to the service's own class, built from the action
 * names the bound service reports.
 */
public class Audio209693 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // NUMBERS
    int accentColor = -1;

    /**
     * Set as the id of each playlist this screen builds, both from resources in onCreate and as
     * the expansion target in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio209693/playlist_686443_341420_209693";
    /**
     * Handed to parentChecker by isParentReachable.
     */
    private static final String PROPERTY_TYPE = "material";

    /**
     * File name the playlist manager uses for load, save and expand requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio209693_playlist.json";
    /**
     * Selected on the cache service as soon as it connects, so that cache lookups from this screen
     * use this file.
     */
    private static final String CACHE_FILENAME = "Audio209693_cache.dat";
    /**
     * Shared preferences file that holds the shuffle and repeat mode names; list position and
     * current track go to the activity-private preferences instead, in savePreferences.
     */
    private static final String PREFS_NAME = "com.obmelix.nada.adzan.kids.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog; the
     * fetch dialog runs the fetch, and the info dialog shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean autoPlayEnabled = true;
    // OBJECTS
    private AudioService audioService;
    /**
     * Created and registered in onStart, unregistered and set to null in onStop; the null check in
     * onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects and cleared on disconnect or unbind; onStart binds again
     * only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Reference obtained through the binder; many actions call it directly when it is non-null and
     * fall back to a start-service intent otherwise.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track-info dialog; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list; after binding it may be replaced by the service's own object,
     * and after a load or expansion by the manager's result.
     */
    private Playlist playlist;
    private CacheConnection cacheLoadTask;
    /**
     * Looked up again on every updateSeekBar call and set to null in onStop, so progress updates
     * stop touching it until the next bind.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Looked up lazily; updatePlayPauseButtons keeps exactly one of play and pause visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    // COLORS
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Last toolbar background reported to onToolbarSwatchReady, also painted behind the control
     * bar.
     */
    private int toolbarColor;
    // TEXT
    private String statusText;
    // FIELDS
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * -1 means no request is waiting; otherwise 1, 2 or 3 for ringtone, notification or alarm,
     * with the row index in pendingTrackIndex, carried across the permission dialogs and result
     * callbacks.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * When true, the next service connection or list refresh starts track 0 and then clears it.
     */
    private boolean refreshPending;
    /**
     * True when the resource arrays describe a playlist that the manager must load or expand
     * instead of building it here.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track-info dialog is meant to be open; saved and restored with the instance
     * state.
     */
    boolean showingTrackInfo;
    /**
     * These flags gate the matching context-menu entries and share action; the ringtone entry also
     * needs telephony.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One toast is reused by showToast so that a new message replaces the old one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Toggled by each blink tick to alternate the current-time text between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Remembers a refresh animation asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Refresh item kept from the last options menu, or null when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * For saving track info while the activity is being changed
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * For saving track info while the activity is being changed
     */
    int trackInfoScrollY;
    /**
     * The AudioItem we are currently getting the HTML source or metadata for.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Task used to get metadata or HTML source.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track's URI by isNewHtml() to decide whether to fetch again.
     */
    volatile String lastHtml;

    /**
     * Connection to the playback service; on connect it captures the service, syncs the seek bar
     * and playlist, and refreshes the mode icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object itself, so the service must run
            // in this process for the cast to work.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Fills in the seek bar and title now that the service can report position and
            // duration.
            updateSeekBar();
            // A paused service makes the current time blink from the moment the screen reconnects.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Share our playlist with the service, or adopt the service's one if it matches
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no tracks yet, so it receives this playlist at start index 0
                // with autoplay off, and nothing starts until the user asks.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                } else {
                    // For the same playlist, the service's object replaces ours, so current index
                    // and player state come from playback and the adapter is rebound to that
                    // object.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh asked for before binding now starts the first track.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Icons are read from the stored modes, not from the service's playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it stores the service and points it at this
     * screen's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drops the load task, which depends on the bound service.
            cacheLoadTask = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; startBlinking runs it
     * while paused and stopBlinking ends it with the view visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying means the first tick hides the view, since blinkVisible
                // starts false.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text and reposts itself every 1000 ms
     * while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows the time as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The chain stops once the service is not playing; updateSeekBar and the
                        // Playing state broadcast start it again.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio209693_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, which takes this activity and the material property
        // type.
        return parentChecker.isParentReachable(this, PROPERTY_TYPE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses to open the system
        // write-settings screen. If the permission is now granted, the stored request continues to
        // the storage check; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSave(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control-bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service at start index 0 and asks it to play
                    // the playlist's current index, or 0 without a playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, Audio209693.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                // Pause and stop act only through a bound service; without one the click has no
                // effect.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Audio209693.this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio209693.this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous goes to the service; otherwise
                // only the selection moves here and the rows redraw, and nothing plays.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            Audio209693.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Move the selection to the previous track
                    if (playlist != null) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio209693.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it holds this playlist,
                // otherwise only the local selection moves, marked as a manual advance.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, Audio209693.this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    // Move the selection to the next track
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio209693.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and shows the matching message.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF;
                // for example a press while repeating one track switches to repeating all tracks.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            // Positions outside the playlist get an empty menu, and no menu is built without a
            // playlist.
            if (!playlist.isValidIndex(position)) {
                return;
            }
            // Only a row with an item gets the track-info entry and its title as header; the sound
            // and share entries are added either way.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        com.obmelix.nada.adzan.kids.R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony; notification and alarm entries do not.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0,
                        com.obmelix.nada.adzan.kids.R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0,
                        com.obmelix.nada.adzan.kids.R.string
                                .audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0,
                        com.obmelix.nada.adzan.kids.R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0,
                        com.obmelix.nada.adzan.kids.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneOption) {
                        // Changing system sounds needs write-settings access first and then
                        // storage access; without write access the user is asked through a dialog
                        // that opens the system settings screen.
                        if (canWriteSettings()) {
                            requestStorageThenSave(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStorageThenSave(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStorageThenSave(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (showShareOption) {
                        Intent sendIntent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String songText = buildListeningText(audioItem);
                                // An empty built text is replaced by the listening message naming
                                // the app.
                                String shareText = songText.length() == 0
                                        ? getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor)) : songText;
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The item is stashed and the progress dialog opened; onPrepareDialog
                            // reads pendingTrackInfoItem and starts the fetch.
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Group 11 downloads only downloadable, non-live items with autoplay on,
                        // directly through the bound cache service or else through a download
                        // intent to it.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Group 12 is the same download with autoplay off.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the row.
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause, and stop in group 17, apply only when the service holds this playlist
                    // and the row is its current track; autoplay is switched off first.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case 18:
                    // Group 18 restarts a row: the current track seeks to 0 and its stored
                    // progress is reset, another row only has its stored progress reset, and rows
                    // redraw only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Group 19 deletes the cached copy, through the bound service or a
                            // delete intent.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Returning here skips setting handled, so the base class decides.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio209693_activity_title);

        // setInflatedId(View.NO_ID) leaves the inflated root with whatever id the layout gives it;
        // a failed inflation hides the stub.
        ViewStub sc = (ViewStub) findViewById(R.id.music_controls);
        if (sc != null) {
            sc.setLayoutResource(R.layout.music_controls);
            sc.setInflatedId(View.NO_ID);
            if (sc.inflate() == null) {
                sc.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolves the accent color only once, while it still holds the -1 placeholder.
        if (accentColor == -1) {
            accentColor = AppInfo.getThemeColor(this);
        }

        boolean viewingTrackInfo = false;
        boolean gettingTrackInfo = false;
        // Restores the track-info fields, fetch state and menu flags so that dialogs and the
        // refresh item come back after recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A saved pending item means a track-info fetch was running when the old instance went
            // away.
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_POSITION, 0);
            if (showingTrackInfo) {
                viewingTrackInfo = true;
            }
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored title is shown again right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Cleared on every create, so no automatic first-track start carries over from an earlier
        // instance.
        refreshPending = false;

        // Only when the manager is idle is the playlist decided here: expandable arrays go through
        // the manager, the others are built directly.
        if (!Audio209693_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio209693_track_types,
                    R.array.Audio209693_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, is the maximum age passed for the
                // saved playlist file; it becomes 0 while track info is showing or being fetched.
                long expiresMilliseconds = (1000L * 60 * 60 * 24);
                if (showingTrackInfo || viewingTrackInfo || gettingTrackInfo) {
                    expiresMilliseconds = 0;
                }
                loadPlaylistFile(expiresMilliseconds);
            } else {
                // Build the playlist directly from the track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio209693_track_files, R.array.Audio209693_track_titles,
                        R.array.Audio209693_track_descriptions, R.array.Audio209693_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes expandability; a restored
            // instance keeps its saved flags. A running expansion also restarts the refresh
            // animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio209693_track_types,
                        R.array.Audio209693_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio209693_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream on this screen
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // Stores the rotation when the display is available; lastRotation keeps -1 otherwise.
            lastRotation = display.getRotation();
        }

        // -1 means the control colors come from the toolbar theme, not from a swatch.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the saved state stops
                                // reporting the dialog as open.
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

            case DIALOG_GET_TRACK_INFO:
                dialog = new ProgressDialog(this);

                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch, forgets the
                        // pending item and removes the dialog so it is rebuilt next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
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

        if (needRefreshAction) {
            // The refresh item is kept for the animation helpers; an animation requested before
            // the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.share) {
            String songText = "";
            // With a track loaded in the service, the share text is the listening message around
            // the now-playing text, skipped when that text equals the no-track string, followed by
            // the item's URI for a remote item.
            if (audioService != null && audioService.hasTrack()) {
                String track = audioService.getNowPlayingText();
                if (track != null && track.length() > 0
                        && !track.equals(getString(R.string.no_track))) {
                    songText = getString(R.string.listening_to, track);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (songText.length() > 0) {
                        songText += " ";
                    }
                    songText += audioItem.uri;
                }
            } else if (playlist != null) {
                int trackIndex = playlist.getCurrentIndex();
                if (trackIndex != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    songText = buildListeningText(item1);
                }
            }
            // If nothing was found, the message names the app instead of a track.
            if (songText.length() == 0) {
                songText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, accentColor));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, songText);
            startActivity(sendIntent);
            handled = true;

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, Audio209693.this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;

        } else if (id == R.id.refresh) {
            // Saves list position and track state before the manager rebuilds the playlist from
            // resources.
            savePreferences();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;

        } else if (id == R.id.shuffle_mode_on) {
            // Handled stays false for the two shuffle items, so the base class also receives them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (id == R.id.repeat_mode_off) {
            // Repeat items change the mode only when a playlist exists; otherwise they fall
            // through to the base class.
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

        } else if (id == R.id.goto_current_track) {
            // Scrolls to the current track when its index is valid, or shows a message when there
            // is no current track.
            if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the flag is set and the dialog view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title shows the no-title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream metadata and description follow one pattern:
                // heading, divider and text are shown together when the value is non-empty, and
                // all three hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until after the layout pass, when the
                            // description has a height; the stored offset, reset to 0 for new
                            // info, then returns the reader to where they were.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GET_TRACK_INFO) {
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {

                // For a live stream, a URI that differs from lastHtml starts a remote fetch;
                // otherwise the dialog opens with empty metadata.
                if (item.type.isLiveStream()) {

                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        Audio209693StreamInfoCallback callback = new Audio209693StreamInfoCallback(this, item);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }

                } else {
                    pendingTrackInfoItem = item;
                    Audio209693TrackInfoReadyListener callback = new Audio209693TrackInfoReadyListener(this, item);
                    // A bundled asset is opened through the asset manager and read by the asset
                    // task; any other URI goes to the file task.
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is put in front of the URI, so folder
                            // sounds and URI a.mp3 open sounds/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio209693TrackInfoFallback(this, item));
                            }
                        }

                    } else {
                        final FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }

            } else if (handler != null) {
                handler.post(new Audio209693TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu subShuffleModeMenu = shuffleModeMenu.getSubMenu();
            if (subShuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = subShuffleModeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subRepeatModeMenu = repeatModeMenu.getSubMenu();
            if (subRepeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    // Any other mode value falls through to the OFF item.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subRepeatModeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the listening message for an item, for example title Song, album Best and artist Kid
     * give Song (Best, Kid), with the URI added after a space for remote items.
     */
    private String buildListeningText(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            itemTitle = item.title;
            // Without a title, the URI or an empty string is used, and the album, artist, year and
            // URI details are skipped.
            if (itemTitle == null || itemTitle.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    itemTitle = item.uri;
                } else {
                    itemTitle = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the non-empty parts go inside the parentheses, comma separated, in album,
                // artist, year order; with none of them there are no parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasArtist) {
                            itemTitle += ", " + artist;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        itemTitle += artist;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemTitle);
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio209693_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // The playback bind uses a START action intent with player type 0.
            Intent intent = new Intent("com.obmelix.nada.adzan.kids.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, intentFilter);
            }
        }

        // Syncs the seek bar in case the service is already bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio209693_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Clearing the request flag lets the next onStart bind again.
            serviceStartRequested = false;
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

        // Clearing these views makes the next updateSeekBar look them up again and reset the title
        // from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(foregroundColor);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Picks the active color from the argument or, for -1, from the toolbar theme's text color,
     * derives the inactive color from the theme's secondary text color, and tints every control.
     */
    private void applyColorTheme(int controlsColor) {
        if (controlsColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = controlsColor;
        }
        // Without a toolbar theme attribute the inactive color equals the active one.
        inactiveColor = activeColor;
        int overlayTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (overlayTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, overlayTheme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone has telephony, then hands item, folder and type to
     * SetRingtoneService; each failed check shows its own toast.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {

                        Toast.makeText(Audio209693.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(Audio209693.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_ITEM",
                                item);
                        setRingtoneIntent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra(
                                "com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }

                } else {

                    Toast.makeText(Audio209693.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(Audio209693.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }

        } else {

            Toast.makeText(Audio209693.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * The time views are found lazily and updates are skipped while they are missing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String titleText) {
        // The text is recorded first, so it is kept for saved state even when the view is not
        // available.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age; the
     * outcome comes back as a loaded or not-loaded broadcast.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.action.LOAD",
                null, this, Audio209693_PlaylistManager.class);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and, when available, the stream metadata.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        // With real metadata, the title becomes the item title, two line separators and the song
        // title, and the metadata section lists status, listener counts and bitrate on separate
        // lines.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status reads as online, zero as offline.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so those sections stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Static entry points that take the activity as an argument, so code outside this class can
     * reach its private state; the setters return 0 or null.
     */
    static void showTrackInfo(Audio209693 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScrollY(Audio209693 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfo(Audio209693 audio) {
        audio.pendingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio209693 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * Clears fetch state at once, then on the UI thread closes the progress dialog, stores the
     * info, resets the scroll, raises the flag and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog because onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands the given playlist to the service, keeping the current track when it is the same list.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match ours, the new one is handed over only
                // if the service's playlist is the same list, and the playing track keeps its
                // place.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int oldIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is kept when it still points at the service's
                    // current item; otherwise that item is looked up in the new list, first as an
                    // item and then by URI.
                    if (oldIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldIndex),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            oldIndex = newPlaylist.indexOf(current);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The new list takes over the service's playback state whenever the service
                // already had a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the cache
     * path.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Marks the index current, reads the item from the adapter and asks the service to play that
     * index; the service gets our playlist with autoplay off.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the title view makes updateSeekBar set the title from the service
                // again.
                trackTitleView = null; // force refresh

                // Binds now if the service is not bound yet; otherwise the seek bar is synced
                // immediately.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * True only when the service is known and holds a playlist judged the same as ours.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The playlist is handed to the manager through its static setter before the save request
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.action.SAVE",
                null, this, Audio209693_PlaylistManager.class);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio209693_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty target playlist with this screen's id, modes and class, passes the four
     * resource array ids, and asks the manager to save after expanding; the refresh animation runs
     * until the expanded or error broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio209693_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Playlist targetPlaylist = builder.build();
        Audio209693_PlaylistManager.setCurrentPlaylist(targetPlaylist);

        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio209693_track_files);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio209693_track_titles);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio209693_track_descriptions);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio209693_track_types);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Writes the first fully visible row, 0 when none is, and the playlist's player state and
     * current index to the activity-private preferences with a blocking commit.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the URL is non-null and differs from lastHtml; a null URL always gives false.
     */
    private boolean isNewHtml(String url) {
        boolean newHtml = false;
        if (url != null && !url.equals(lastHtml)) {
            newHtml = true;
        }
        return newHtml;
    }

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls back to the saved row, and
     * handles a pending refresh.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio209693));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending refresh starts track 0 when the service is stopped, or paused on a
                // different playlist; a paused service on this playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode name from the shared preferences, defaulting to OFF; a stored
     * name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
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
     * Same as getRepeatMode for shuffle, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences audioActivityPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (audioActivityPrefs != null) {
            mode = Playlist.ShuffleMode.valueOf(audioActivityPrefs.getString(PREF_PLAYLIST_MODE,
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
     * Applies the mode to our playlist and the service's, shuffling ours and, unless it already
     * has the same order as ours, the service's; then updates the icon, stores the mode and shows
     * any message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences audioActivityPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (audioActivityPrefs != null) {
            SharedPreferences.Editor editor = audioActivityPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the icon, stores the mode
     * name and shows any message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences audioActivityPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (audioActivityPrefs != null) {
            SharedPreferences.Editor editor = audioActivityPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets both indicators from the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Shuffle on keeps the current icon tinted active; off and any other mode restore the plain
     * icon tinted inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * One-track repeat uses the repeat-one icon, all-tracks repeat the plain icon, both tinted
     * active; off and other modes use the plain icon tinted inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * Reuses a single short toast, so rapid mode changes replace the text instead of stacking new
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Write-settings access is checked only from API 23 on; older releases report true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Stores the request, then asks for storage access, with an explanation dialog first when the
     * system suggests one; the sound type doubles as the request code. With access already
     * granted, the sound is applied and the request cleared.
     */
    private void requestStorageThenSave(final int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio209693.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            switch (permissionType) {
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves OK and cancel and tells them apart by the button argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener canceledListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(canceledListener)
                .create()
                .show();
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen for this
     * package; the result returns to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obmelix.nada.adzan.kids"));
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A missing telephony manager counts as having telephony; otherwise any phone type other than
     * none does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Expands the refresh item's action view when it exists; otherwise progressWhenReady is set so
     * onCreateOptionsMenu starts it later.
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
     * Collapses the action view if present and always clears the deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops only when the time view exists, and leaves it visible.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and current time back to zero, finding the seek bar if needed.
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
     * Gives audio_event, the lower-cased type name plus a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Updates the controls from playback broadcasts, ignoring them unless the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.STATE");
                    intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                    // The state extra must be an exact PlaybackState name, since valueOf throws
                    // otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the new title and a zeroed position, Stopped clears
                        // progress and the title, Playing syncs the seek bar, Paused starts
                        // blinking; all four fix the play and pause buttons.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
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
                    // Rows redraw after every state change.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }


                } else if ("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }


                } else if ("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no-track string; while the service is stopped, other
                    // text is blanked unless the title already shows no track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);


                } else if (!"com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED".equals(action)
                        && "com.obmelix.nada.adzan.kids.broadcast.ERROR".equals(action)) {
                    String text = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces ours, a missing
     * file triggers expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlaying = false;
            String action = intent.getAction();
            if ("com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Checked before the playlist is replaced, so it compares the service with our
                // previous playlist; a service with no playlist also counts.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist targetPlaylist = Audio209693_PlaylistManager.getCurrentPlaylist();

                // The manager's playlist takes the stored modes, goes to the service and the list,
                // and is saved back; the seek bar and blinking are then synced.
                if (targetPlaylist != null) {
                    playlist = targetPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved file, the playlist is rebuilt from resources.
                expandPlaylist();

            } else if ("com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist targetPlaylist = Audio209693_PlaylistManager.getCurrentPlaylist();

                // Same as the loaded case without a save, since the expansion request already asks
                // the manager to save.
                if (targetPlaylist != null) {
                    playlist = targetPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if (!"com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks the playlist in the background to bring cache entry states in line with playback,
     * returning true if any entry changed so that onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio209693 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheUpdated;

            if (activity.playlist != null && activity.cacheService != null) {
                // Auto-delete and auto-download settings are read once per pass.
                boolean enforceHours = CacheSettings.isAutoDeleteEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());

                    // The playing item is the service's current item only when the service holds
                    // this playlist; otherwise an empty item is the comparison target.
                    AudioItem playingAudioItem =
                            isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = activity.playlist.size();
                    cacheUpdated = false;

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            boolean isPlayingAudioItem = item.isSameAs(playingAudioItem);

                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                // Forget downloads whose file is no longer usable
                                if (cacheItem.complete
                                        && !(enforceHours && activity.isCachedFileAvailable(fromUri))) {
                                    activity.cacheService.setItemComplete(fromUri, false);
                                    cacheUpdated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded when auto-download is on and the
                                // item is downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(
                                                item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isPlayingAudioItem)) {
                                    activity.cacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }

                            // The playing item gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused.
                            if (isSamePlaylist && isPlayingAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                        cacheUpdated = true;
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the completeness check runs.
                    int listSize = activity.playlist.size();
                    cacheUpdated = false;

                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.cacheService.contains(fromUri)
                                    && activity.cacheService.getItem(fromUri).complete
                                    && !(enforceHours && activity.isCachedFileAvailable(fromUri))) {
                                activity.cacheService.setItemComplete(fromUri, false);
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                cacheUpdated = false;
            }

            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;

            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set the seek bar range and listener.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the cached title view was
                    // cleared.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // Unknown position and duration, reported as -1, show 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // Only user drags seek, and only while the service still holds
                                // this playlist; the time text follows the thumb either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Pause is shown only when playing and the service holds this playlist; play is shown in every
     * other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean hasThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hasThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hasThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
