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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control bar buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back for each row.
 */
public class Audio210697 extends AndromoActivity
            implements View.OnClickListener,
                       PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the cache data file that is selected on the cache service as soon as its connection
     * arrives.
     */
    private static final String CACHE_FILENAME = "Audio210697_cache.dat";
    /**
     * Keys in the activity's private preferences written by savePlaybackPosition;
     * refreshPlaylistView reads LIST_INDEX back to scroll the list to where it was.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Bundle keys under which onSaveInstanceState stores the track info dialog's text fields so
     * onCreate can rebuild the dialog after recreation.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * One file name is used for the manager's LOAD, EXPAND and SAVE requests, so all three work on
     * the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio210697_playlist.json";
    /**
     * Id given to every playlist built in this activity, both the one built from resources and the
     * empty one handed to the manager before expansion.
     */
    private static final String STORED_PLAYLIST_NAME = "Audio210697/playlist_686443_341420_210697";
    /**
     * Bundle key for pendingTrackItem; when it is present after recreation onCreate treats track
     * info as in progress and asks for a fresh playlist load.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key under which lastTrackInfoHtml is carried across recreation.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle keys for progressStarted, needRefreshAction and playlistExpandable, which decide
     * whether the refresh action and its progress show after recreation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Shared preferences file, separate from getPreferences, holding the shuffle and repeat modes
     * as enum names.
     */
    private static final String AUDIO_PREFS_NAME = "com.obmelix.nada.adzan.kids.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, passed as the maximum age of the stored
     * playlist file when loading it.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;             // milliseconds

    /**
     * Ids for the legacy showDialog API; onCreateDialog builds the dialog and onPrepareDialog
     * fills or starts it on each show.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Permission request codes, one per sound type.
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Each code is also stored in pendingSoundType and is mapped back to a RingtoneManager type in
     * both saveWithStoragePermission and onRequestPermissionsResult, so the three must stay
     * distinct.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    // Context menu group ids.
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Context menu group ids: the group selects the action and the item id carries the playlist
     * index. onCreateItemContextMenu adds only the ringtone, notification, alarm, share and
     * track-info groups; the others are dispatched in onContextItemSelected when a menu item
     * carries them.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_BACKGROUND = 12;
    private static final int CONTEXT_MENU_CANCEL_BACKGROUND = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_CACHED = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE_BACKGROUND = 19;

    private static boolean firstRun = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created in onCreate; savePlaybackPosition reads the first fully visible row from it and
     * refreshPlaylistView scrolls it back.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The control views are looked up lazily with findViewById and cached; onStop clears titleView
     * and seekBar so they are fetched again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected RecyclerView recyclerView;
    /**
     * Background colour taken from the toolbar swatch and applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 marks the theme colour as not yet fetched; onCreate loads it once, and it is passed to
     * AppInfo.getAppName when building fallback share text.
     */
    int themeColor = -1;
    /**
     * Defaults used until applyThemeColors replaces them: textColor tints the active controls and
     * highlighted indicators, tintColor the inactive indicators.
     */
    private int textColor = -536870913;                             // Main text color in Toolbar
    private int tintColor = -536870913;                             // Tint color in Toolbar
    /**
     * Found only when the refresh action is kept in the menu; expanding its action view shows
     * refresh progress, and it stays null otherwise.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * Last text put into the title view; it is saved across recreation and compared with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * True when the track resources describe a playlist that must be expanded by the playlist
     * manager rather than built directly.
     */
    private boolean playlistExpandable;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, the next service connection or refreshPlaylistView starts playback at index 0 and
     * then clears the flag.
     */
    private boolean needsRefresh;
    /**
     * -1 means no sound request is pending; otherwise these carry the request code and playlist
     * index across the permission dialog and the system settings screen.
     */
    private int pendingSoundType = -1;
    private int pendingPosition = -1;
    /**
     * One Toast is reused so that a new message replaces the text of the one already showing
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Set when the activity is being recreated for a configuration change and reset on each pause.
     */
    private boolean retainingInstance;
    /**
     * Set as soon as a bind is requested, so onStart and playTrackAt do not bind a second time
     * while the first connection is still pending.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Toggled on each blink tick to alternate the current-time label between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the UI thread; track info results are
     * posted through it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Set in onServiceConnected and cleared in onDestroy; most actions check it for null because
     * the bind can still be pending.
     */
    private AudioService service;
    /**
     * The activity's playlist; when the service already holds the same playlist, the service's
     * instance replaces it so both share one object.
     */
    private Playlist playlist;
    private boolean serviceBound = false;
    private AudioCacheService cacheService;

    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio210697.PlaylistCacheSyncTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection pendingLoader;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Track info dialog content.
    int trackInfoScrollY;
    /**
     * Text for the track info dialog: showTrackInfo fills these, onPrepareDialog displays them,
     * and the instance state bundle preserves them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; non-null from the context menu choice until a result,
     * error or cancel clears it.
     */
    AudioItem pendingTrackItem;
    /**
     * Background fetch of track details, kept so that cancelling the progress dialog or destroying
     * the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isTitleChanged against a track uri; volatile gives writes from other threads
     * visibility here.
     */
    volatile String lastTrackInfoHtml;

    /**
     * Records that refresh progress was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean progressStarted;                // Refresh progress spinner should be started
    private boolean needRefreshAction;              // Refresh action button should be in menu
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;

    /**
     * Connection to the player service; once connected, it reconciles the activity's playlist with
     * whatever the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            PlaylistAdapter adapter;
            // The binder carries a reference to the service object, which is unwrapped here so its
            // methods can be called directly.
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar can only show real progress once the service is known.
            updateSeekBar();

            // A track left paused before the activity bound shows as a blinking time straight
            // away.
            if (service.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            Playlist currentPlaylist;

            // If the service has no tracks, it takes this playlist with autoplay off, so binding
            // alone never starts playback.
            if (playlist != null && service != null) {
                currentPlaylist = service.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                    adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A pending refresh starts the first track now that the service exists to play it.
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }

            // Indicators are set from the persisted modes, not from the service, so they match
            // what the menus show.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; the cache file for this screen is selected as soon as it
     * connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to load the stored playlist file, accepting it only if it is no
     * older than maxAge milliseconds. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver expand the
     * playlist from resources.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent loadIntent = new Intent("com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.action.LOAD", null, this,
                                       Audio210697_PlaylistManager.class);
        loadIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Builds "title (artist, album, year)" with absent parts left out, plus the uri for remote
     * items, then wraps it in the listening_to string. Example: title "Song", artist "A", no
     * album, year "2000", remote uri "u" gives "Song (A, 2000) u". An item without a title falls
     * back to its uri with no parenthetical, and a null item gives an empty label.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        // Flags held as ints, where nonzero means the matching field is non-empty.
        int hasArtist = 0;
        int hasAlbum = 0;
        int hasYear = 0;
        String artist;
        String album;
        String year;
        String uri;

        if (item != null) {
            label = item.title;
            if (label == null || label.length() <= 0) {
                uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
                else {
                    label = "";
                }
            }
            else {
                artist = item.artist;
                album = item.album;
                year = item.year;
                if (artist != null && artist.length() > 0) {
                    hasArtist = 1;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                }
                if (year != null && year.length() > 0) {
                    hasYear = 1;
                }
                // The parenthesis is added only when at least one of artist, album or year is
                // present, and commas go only between parts that exist.
                if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                    label += " (";
                    if (hasArtist != 0) {
                        label += artist;
                        if (hasAlbum != 0) {
                            label += ", " + album;
                        }
                        if (hasYear != 0) {
                            label += ", " + year;
                        }
                    }
                    else if (hasAlbum != 0) {
                        label += album;
                        if (hasYear != 0) {
                            label += ", " + year;
                        }
                    }
                    else if (hasYear != 0) {
                        label += year;
                    }
                    label += ")";
                }
                // The remote uri is appended only in the titled branch; an untitled item already
                // used its uri as the whole label.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
        }

        // The label is passed as the argument of the listening_to format string.
        return getString(R.string.listening_to, label);
    }

    /**
     * Saves the first fully visible list row and, when there is a playlist, its player state and
     * current index; it runs from onPause and before a refresh, and does nothing before the layout
     * manager exists.
     */
    private void savePlaybackPosition() {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        int position;

        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so 0 is stored
            // instead.
            if (position == -1) {
                position = 0;
            }

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, persists the mode and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist currentPlaylist = null;
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (service != null) {
            currentPlaylist = service.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // The service's copy is reshuffled only if hasSameOrder says it does not already match
            // the local order, so a shared or identical list is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !currentPlaylist.hasSameOrder(playlist))) {
                currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Persisting the mode makes loadShuffleMode, which the menu and indicator clicks use,
        // return it later.
        preferences = getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The pause button shows only when the player is playing and holds this activity's playlist;
     * in every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean forService = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (forService) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (forService) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and can be
     * compared later.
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

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Puts the progress at zero and the time label at "0:00", used when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Makes the label visible after stopping, so a blink cannot leave the time hidden.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Refreshes the seek bar from the service. It is enabled only when the service holds this
     * playlist, and while playing it schedules progressUpdater one second later. The view is
     * looked up again on every call because onStop clears the cached reference.
     */
    private void updateSeekBar() {
        int position;
        int duration;

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) return;

        if (service != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (service.hasTrack()) {
                // The max is taken from the new track each time, so progress values from the
                // service map onto the bar's full width.
                seekBar.setMax(service.getDuration());         // reset to full extent of new track

                // A null titleView means playTrackAt or onStop has just cleared it, so the title
                // is taken from the service's now-playing text.
                if (titleView == null) {
                    setTrackTitle(service.getNowPlayingText());
                }

                position = service.getPosition();
                // A position of -1 means the service has none to report, so the bar and label go
                // back to zero.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                duration = service.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                }
                else {
                    setTotalTime("0:00");
                }

                // Only a playing track starts the one-second update chain; paused or stopped
                // tracks leave the bar where it is.
                if (service.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // If user is dragging thumb, respond to it
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        if (b && service != null) {
                            if (isPlayingCurrentPlaylist()) {
                                service.seekTo(i);
                            }
                            setCurrentTime(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
            );

            updatePlayPauseButtons(service.isPlaying());
        }
        else {
            // Without the service or with another playlist playing, the bar is disabled and its
            // progress is left unchanged.
            seekBar.setEnabled(false);
        }
    }

    /**
     * Ticks once a second while the service plays, setting the bar and time label from the current
     * position and posting itself again. The chain stops on the first tick after playback stops
     * and is restarted by updateSeekBar.
     */
    private Runnable progressUpdater =
        new Runnable() {
            @Override
            public void run() {
                int duration;
                if (service != null) {
                    if (seekBar != null) {
                        duration = service.getPosition();
                        // A -1 position shows "0:00"; the progress bar keeps its value within its
                        // own range.
                        if (duration != -1) {
                            seekBar.setProgress(duration);
                            setCurrentTime(TimeFormatter.format(duration));
                        } else {
                            seekBar.setProgress(duration);
                            setCurrentTime("0:00");
                        }
                        if (service.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                        }
                    }
                }
            }
        };

    /**
     * Makes the given row current and asks the service to play it. The item is read through the
     * adapter, and nothing is sent when the adapter has no item there or the service is not bound.
     * The whole playlist is handed over with the TRACK_INDEX extra, and titleView is cleared so
     * the next updateSeekBar loads the new title.
     */
    private void playTrackAt(int position) {
        AudioItem itemToPlay = null;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            itemToPlay = (AudioItem) adapter.getItem(position);
        }

        if (itemToPlay != null && service != null) {
            service.setPlaylist(playlist);
            service.startIndex = 0;
            service.setAutoPlay(false);
            Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
            playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", position);
            startService(playIntent);

            titleView = null;

            // If the service is not bound yet, binding with the same intent lets
            // onServiceConnected refresh the bar later; otherwise it is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * True when the argument is non-null and differs from lastTrackInfoHtml. A null argument gives
     * false, and a uri "x" with nothing stored gives true.
     */
    private boolean isTitleChanged(String before) {
        return (before != null && !before.equals(lastTrackInfoHtml));
    }

    /**
     * A uri counts as cached only if the cache service is bound and the file at the path it
     * reports exists on disk.
     */
    private static boolean isCachedFile(Audio210697 activity, String uri) {
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getPath(uri)).exists();
    }

    /**
     * Static entry points that take the activity explicitly, so classes holding an Audio210697 can
     * reach its private state. Each clearing helper returns the value it just stored.
     */
    static void showTrackInfo(Audio210697 activity, AudioItem item, ShoutcastInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    static int resetTrackInfoScrollY(Audio210697 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfo(Audio210697 activity) {
        activity.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio210697 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Shows the track info dialog for an item. The running task and pending item are cleared at
     * once, so a recreation that follows does not fetch again. The dialog work is posted to the UI
     * thread through the handler because results can arrive from background tasks.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo ti2) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String lineSeparator;

                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds a fresh one.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // This is a reference comparison, so only the exact object returned by
                    // ShoutcastInfo.empty() counts as no stream info.
                    if (ti2 != null && ti2 != ShoutcastInfo.empty()) {
                        lineSeparator = System.getProperty("line.separator");

                        // With a song title the dialog title becomes the track title, a blank
                        // line, then the song. For example, "Radio" and "Tune" give "Radio", an
                        // empty line, "Tune".
                        if (ti2.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + ti2.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status shows as online. The listener counts, peak, maximum
                        // and bitrate follow, one per line.
                        trackInfoShoutcast = (ti2.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, ti2.currentListeners, ti2.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, ti2.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, ti2.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, ti2.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so that onPrepareDialog fills the views and
                    // onSaveInstanceState records that the dialog is open.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isTitleChanged(item.uri);
                }
            });
        }
    }

    /**
     * Background task that brings cache entries in line with the playlist and the player's state.
     * Its activity field must be set before execute, since doInBackground reads it without a null
     * check.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio210697 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsRefresh = false;
            boolean currentTrack;
            boolean currentPlaylist;
            boolean checkAllAfterLoad;
            boolean resumeWhenAppStarts;
            AudioItem currentItem;
            AudioItem playlistEntry;
            CacheItem.CacheState state;
            CacheItem cacheItem;
            String uri;
            int count;
            int index;

            // With no playlist or no bound cache service there is nothing to compare, so the
            // result stays false.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.cacheService;
                }
            }
            else {
                // Auto-delete and auto-download settings decide which of the corrections below
                // apply.
                checkAllAfterLoad = CacheSettings.isAutoDeleteEnabled();
                resumeWhenAppStarts = CacheSettings.isAutoDownloadEnabled();
                if (activity.service != null) {
                    // The current item is matched only when the service holds this same playlist;
                    // otherwise the empty item keeps every row from counting as current.
                    currentPlaylist = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
                    if (currentPlaylist) {
                        currentItem = activity.service.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    count = activity.playlist.size();
                    for (index = 0; index < count && !isCancelled(); ++index) {
                        playlistEntry = activity.playlist.getItem(index);
                        if (playlistEntry != null) {
                            uri = playlistEntry.uri;
                            currentTrack = playlistEntry.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                // A complete entry keeps that flag only when auto-delete checking
                                // is on and its file exists. Every other complete entry is reset
                                // to incomplete and marks the list for a redraw.
                                if (cacheItem.complete && !(checkAllAfterLoad && Audio210697.isCachedFile(activity, uri))) {
                                    activity.cacheService.setItemComplete(uri, false);
                                    needsRefresh = true;
                                }
                                state = cacheItem.state;
                                // Queued downloads resume only when auto-download is on, and only
                                // for downloadable tracks that are not live streams.
                                if (resumeWhenAppStarts && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistEntry.isDownloadable() && !playlistEntry.type.isLiveStream()) {
                                        activity.cacheService.download(playlistEntry.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!currentPlaylist || !currentTrack) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }
                            // The current track's cache status mirrors the player: streaming,
                            // playing from file, or paused.
                            if (currentPlaylist && currentTrack) {
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        needsRefresh = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        needsRefresh = true;
                                    }
                                }
                                else if (activity.service.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the completeness check runs, since current-track
                    // state cannot be known.
                    count = activity.playlist.size();
                    for (index = 0; index < count && !isCancelled(); ++index) {
                        playlistEntry = activity.playlist.getItem(index);
                        if (playlistEntry != null) {
                            uri = playlistEntry.uri;
                            if (activity.cacheService.contains(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete && !(checkAllAfterLoad && Audio210697.isCachedFile(activity, uri))) {
                                    activity.cacheService.setItemComplete(uri, false);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean needsRefresh = (Boolean)object;
            RecyclerView.Adapter adapter;

            if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Collapses the refresh item's action view and clears the flag, so a deferred spinner does not
     * reappear when the menu is rebuilt.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * If the menu item does not exist yet, the request is remembered in progressStarted and
     * carried out by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        }
        else {
            progressStarted = true;
        }
    }

    /**
     * Negative indices are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(int index) {
        // From PlaylistAdapter.OnItemClickListener interface.
        if (index >= 0) {
            playTrackAt(index);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row, with the playlist index as each item's id so
     * onContextItemSelected can find the track. An invalid index gives an empty menu, and a
     * missing item drops the track-info entry and uses a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // From PlaylistAdapter.OnCreateItemContextMenuListener interface
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a device that has telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Devices whose phone type is PHONE_TYPE_NONE report false; if no TelephonyManager is
     * returned, telephony is assumed.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            telephony = false;
        }

        return telephony;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. An empty
     * playlist carrying this screen's id, saved modes and class name is stored in the manager
     * first. The result arrives as a PLAYLIST_EXPANDED broadcast, and SAVE_AFTER_EXPANDING asks
     * the manager to write the file afterwards.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.action.EXPAND", null,
                                       getApplicationContext(), Audio210697_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = STORED_PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = this.getClass().getName();

        Audio210697_PlaylistManager.setCurrentPlaylist(builder.build());

        loadIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio210697_track_files);
        loadIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio210697_track_titles);
        loadIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio210697_track_descriptions);
        loadIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio210697_track_types);
        loadIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);

        // Refresh progress stays up until the EXPANDED or ERROR_EXPANDING broadcast hides it.
        showRefreshAction();
    }

    /**
     * Shows the current playlist in the list: the adapter is created on the first call and later
     * calls only swap its playlist. It then scrolls to the saved row and handles a pending
     * refresh.
     */
    private void refreshPlaylistView() {
        SharedPreferences prefs;
        PlaylistAdapter adapter;
        int position;

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist,
                                              R.layout.audio_list_row_audio210697);
                recyclerView.setAdapter(adapter);
            }
            else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                position = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (needsRefresh && playlist != null && service != null) {
                Playlist currentPlaylist = service.getPlaylist();
                boolean sameAsCurrent = playlist.isSamePlaylist(currentPlaylist);

                // A pending refresh plays the first track only when the player is stopped, or
                // paused on another playlist; it never interrupts a track that is playing.
                if (service.isStopped() || (service.isPaused() && !sameAsCurrent)) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Reads the persisted shuffle mode, which defaults to SEQUENTIAL when nothing was stored.
     * valueOf throws IllegalArgumentException for an unknown stored name, and the fallback chain
     * runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode mode = null;

        prefs = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (service != null) {
                mode = service.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same rules as loadShuffleMode for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode mode = null;

        prefs = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (service != null) {
                mode = service.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * SHUFFLE highlights the icon with textColor and keeps its current image; SEQUENTIAL and any
     * other value reset the shuffle image and dim it with tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator;

        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF and any unknown value show the plain repeat icon dimmed with tintColor. ONE_TRACK
     * switches to the repeat-one icon, and ALL_TRACKS to the plain icon; both are highlighted with
     * textColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator;

        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator and
     * persists the mode, then shows the toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        preferences = getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast takes the new text and is
     * shown again.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Shows a message with OK and Cancel buttons that both go to one listener, which tells them
     * apart by the which argument; back or an outside touch goes to cancelListener.
     */
    private void showChoiceDialog(String message,
                                  final DialogInterface.OnClickListener choiceListener,
                                  final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder;
        Dialog dialog;

        builder = new android.support.v7.app.AlertDialog.Builder(this);
        dialog = builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, choiceListener)
                        .setNegativeButton(android.R.string.cancel, choiceListener)
                        .setOnCancelListener(cancelListener)
                        .create();

        dialog.show();
    }

    /**
     * Second step of a sound request: it makes sure storage can be written, then copies the track.
     * The pending fields are stored first so that the dialog, onRequestPermissionsResult and
     * onActivityResult can all resume with them. When permission is already granted, the sound is
     * set at once and the pending state is cleared.
     */
    private void saveWithStoragePermission(int requestCode, int position) {
        pendingSoundType = requestCode;
        pendingPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted yet.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingSoundType holds the same value as requestCode, so the
                                    // permission result is routed to the right sound type.
                                    ActivityCompat.requestPermissions(Audio210697.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingSoundType = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingSoundType = -1;
                            pendingPosition = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission has already been granted.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // This should not occur.
                    break;
            }

            pendingSoundType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * First step for sound requests where the app cannot write system settings. After confirmation
     * it opens the system screen for this package, and onActivityResult continues to the storage
     * step if access was then granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingSoundType = requestCode;
        pendingPosition = position;

        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Intent settingsIntent;

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.obmelix.nada.adzan.kids"));
                                startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingSoundType = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Maps each sound request code to its RingtoneManager type and sets the sound only if the
     * first result is granted; a cancelled request gives empty arrays. The pending fields are
     * cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // We only request WRITE_EXTERNAL_STORAGE permission for saving ringtones.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // reset
        pendingSoundType = -1;
        pendingPosition = -1;
    }


    /**
     * Copies a playlist track into the system sounds by starting SetRingtoneService with the item,
     * playlist folder and sound type. External storage must be mounted and the index valid. Live
     * streams are refused, as are ringtones on devices without telephony; each failure shows a
     * long toast.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem selectedItem;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtoneIntent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Localised name of a sound type for messages; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundName;
    }

    /**
     * Chooses control colours and applies them. A toolbarBackground of -1 derives textColor from
     * the toolbar_theme attribute, or keeps the current value when that attribute is unset; any
     * other value is used directly as the text colour. tintColor is the theme's secondary text
     * colour, or equals textColor without a theme. Buttons, title and times get textColor; the
     * shuffle and repeat indicators get tintColor.
     */
    private void applyThemeColors(int toolbarBackground) {
        int style;

        if (toolbarBackground == -1) {
            style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
            }
        }
        else {
            textColor = toolbarBackground;
        }
        tintColor = textColor;
        style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, style), textColor);
        }

        ImageView iplay = (ImageView) findViewById(R.id.play);
        if (iplay != null) {
            iplay.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView ipause = (ImageView) findViewById(R.id.pause);
        if (ipause != null) {
            ipause.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }

        ImageView iprev = (ImageView) findViewById(R.id.prev);
        if (iprev != null) {
            iprev.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView inext = (ImageView) findViewById(R.id.next);
        if (inext != null) {
            inext.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(textColor);
        }
    }

    // From AndromoActivity
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // From AndromoActivity
    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // From AndromoActivity
    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker with the "material" argument.
        return parentChecker.isParentReachable(this,
            "material");
    }

    // From AndromoActivity
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio210697_activity_title);
    }

    // From AndromoActivity
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // From AndromoActivity
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // From AndromoActivity
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // From AndromoActivity
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: it inflates the control bar, wires listeners, sets up the list and
     * restores dialog state, then obtains a playlist. The stub must be inflated before the control
     * views are looked up, since they live in the inflated layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showTrackInfo = false;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio210697_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // being given a new one.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton iprev = (ImageButton) findViewById(R.id.prev);
        if (iprev != null) {
            iprev.setOnClickListener(this);
        }

        ImageButton inext = (ImageButton) findViewById(R.id.next);
        if (inext != null) {
            inext.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        // After recreation, dialog and refresh state is restored but no dialog is shown here; an
        // open or pending track info dialog only sets a local flag.
        if (savedInstanceState != null) {
            // Set up track info dialog but do not show.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastTrackInfoHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null || showingTrackInfo) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Any pending refresh from before is dropped; this activity instance starts without one.
        needsRefresh = false;

        // When the manager is idle, an expandable playlist is loaded from its stored file,
        // accepted only if at most one day old, or immediately if track info is involved since the
        // max age is then 0. A non-expandable playlist is built from the resource arrays right
        // away and shown.
        if (!Audio210697_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio210697_track_types,
                R.array.Audio210697_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFile(showingTrackInfo || showTrackInfo ? 0 : ONE_DAY);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = STORED_PLAYLIST_NAME;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio210697_track_files,
                        R.array.Audio210697_track_titles,
                        R.array.Audio210697_track_descriptions,
                        R.array.Audio210697_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // While the manager is still busy, the restored flags are kept; only a fresh start
            // recomputes expandability, and an ongoing expansion shows the refresh spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio210697_track_types,
                    R.array.Audio210697_track_files);
            }

            if (Audio210697_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Initial colours come from the theme; onToolbarSwatchReady can override them later.
        applyThemeColors(-1);
    }

    /**
     * Inflates the options menu. Share is shown as an always-visible action or removed. The
     * refresh item is kept only when needRefreshAction is set, in which case a spinner deferred by
     * showRefreshAction is started.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp); // Share
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu opens, so they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        MenuItem menuItem;
        SubMenu subMenu;
        int itemId;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                shuffleMode = loadShuffleMode();
                itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:       itemId = R.id.repeat_mode_off;      break;
                    case ONE_TRACK: itemId = R.id.repeat_mode_single;   break;
                    case ALL_TRACKS:itemId = R.id.repeat_mode_all;      break;
                    default:        itemId = R.id.repeat_mode_off;      break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // From AndromoActivity
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    /**
     * Handles the options menu. Share text comes from the service's now-playing text when it has a
     * track, with the no_track text treated as empty and a remote track's uri appended. Otherwise
     * it comes from the playlist's current item through buildTrackLabel, and with no text at all
     * the app name is used.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent shareIntent;
        String currentText;
        String shareText;
        AudioItem currentTrack;

        switch (item.getItemId()) {
            case R.id.stop:
                if (service != null) {
                    Intent playIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;
            case R.id.share:
                currentText = "";
                if (service != null && service.hasTrack()) {
                    currentText = service.getNowPlayingText();
                    if (currentText == null || currentText.length() <= 0
                            || currentText.equals(getString(R.string.no_track))) {
                        currentText = "";
                    }
                    else {
                        currentText = getString(R.string.listening_to, currentText);
                    }
                    currentTrack = service.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (currentText.length() > 0) {
                            currentText += " ";
                        }
                        currentText += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentTrack = playlist.getCurrentItem();
                    currentText = buildTrackLabel(currentTrack);
                }

                if (currentText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }
                else {
                    shareText = currentText;
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // The shuffle cases leave handled false, so the superclass also receives these items.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The scroll position is saved before the playlist is rebuilt, so refreshPlaylistView
            // can restore it once the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs the action picked from a row's long-press menu: the item id is the playlist index and
     * the group id selects the action. Sound types need write-settings access first (checked on
     * Android 6.0 and later), then storage permission. Unknown groups go straight to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        AudioItem selectedItem;
        boolean list;
        boolean eventHandled;
        Intent shareIntent;
        Intent loadIntent;
        String shareText = "";

        int index = item.getItemId();
        int groupId = item.getGroupId();

        if (index != -1) {
            switch (groupId) {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(PERMISSION_REQUEST_ALARM, index);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                shareText = buildTrackLabel(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                shareIntent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            shareIntent = null;
                            Toast.makeText(this, R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only the progress dialog is shown here; onPrepareDialog sees pendingTrackItem
                // and starts the fetch.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingTrackItem = selectedItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY:
                    playTrackAt(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PLAY_CACHED:
                    playTrackAt(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Stop and pause act only when the service holds this playlist and the row is its
                // current track.
                case CONTEXT_MENU_STOP:
                    if (service != null && playlist != null) {
                        list = playlist.isSamePlaylist(service.getPlaylist());
                        if (list && playlist.isCurrentIndex(index)) {
                            service.startIndex = 0;
                            service.setAutoPlay(false);
                            Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_PAUSE:
                    if (service != null && playlist != null) {
                        list = playlist.isSamePlaylist(service.getPlaylist());
                        if (list && playlist.isCurrentIndex(index)) {
                            service.startIndex = 0;
                            service.setAutoPlay(false);
                            Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                // On the current track, reset seeks the player to the start and zeroes the cached
                // progress; on any other track it only zeroes the cached progress. The list
                // redraws whenever either happened.
                case CONTEXT_MENU_RESET:
                    eventHandled = false;
                    if (service != null && playlist != null) {
                        list = playlist.isSamePlaylist(service.getPlaylist());
                        if (list && playlist.isCurrentIndex(index)) {
                            service.startIndex = 0;
                            service.setAutoPlay(false);
                            service.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            eventHandled = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            eventHandled = true;
                        }
                        if (eventHandled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Downloads through the bound cache service when available, and otherwise starts
                // the service with a DOWNLOAD intent; live streams and non-downloadable items are
                // skipped. The third download argument and the AUTOPLAY extra are false here and
                // true for cache-and-play.
                case CONTEXT_MENU_CACHE_BACKGROUND:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, false);
                                }
                                else {
                                    Intent cacheIntent = new Intent(
                                        "com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE_AND_PLAY:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true);
                                }
                                else {
                                    Intent cacheIntent = new Intent(
                                        "com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL_BACKGROUND:
                    if (playlist != null && cacheService != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Deletes the cached copy directly or through a DELETE intent when the cache
                // service is not bound.
                case CONTEXT_MENU_DELETE_BACKGROUND:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            }
                            else {
                                loadIntent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DELETE", null,
                                                        getApplicationContext(), AudioCacheService.class);
                                loadIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", selectedItem.uri);
                                startService(loadIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Builds the two track info dialogs. The info dialog's view is kept in trackInfoView so that
     * onPrepareDialog and onSaveInstanceState can reach its fields. Cancelling the progress dialog
     * cancels the fetch and removes the dialog; if no task is running, the cancel changes nothing.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Create dialogs used on the app.
        // See also onPrepareDialog
        Dialog dialog = null;
        ProgressDialog progressDialog;

        switch (dialogId) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        }
                    }
                );

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Runs each time a dialog is shown. The info dialog fills title, artist, album, year, stream
     * and description, hiding the heading, divider and text of any empty section. The progress
     * dialog starts the fetch for pendingTrackItem, choosing the task by item kind.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        View heading;
        View line;
        TextView contentView;

        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                contentView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (contentView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        contentView.setText(trackInfoTitle);
                    } else {
                        // A missing title still shows a placeholder, while every other empty
                        // section is hidden.
                        contentView.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (contentView != null) {
                        contentView.setText(trackInfoArtist);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (contentView != null) contentView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (contentView != null) {
                        contentView.setText(trackInfoAlbum);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (contentView != null) contentView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (contentView != null) {
                        contentView.setText(trackInfoYear);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (contentView != null) contentView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (contentView != null) {
                        contentView.setText(trackInfoShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (contentView != null) contentView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (contentView != null) {
                        contentView.setText(trackInfoDescription);
                        contentView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted because the new text has not been laid out yet,
                            // and scrolling now would be clamped to the old content height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (contentView != null) contentView.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == DIALOG_TRACK_INFO_PROGRESS) {
            AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A live stream is fetched only when isTitleChanged accepts its uri; otherwise
                    // the dialog opens at once with empty stream info.
                    if (isTitleChanged(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        Audio210697StreamInfoCallback listener = new Audio210697StreamInfoCallback(this, trackItem);

                        RemoteTrackInfoTask htmlFetchTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{trackItem.uri});
                    }
                    else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = trackItem;
                    Audio210697TrackInfoReadyListener listener = new Audio210697TrackInfoReadyListener(this, trackItem);

                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetFile = trackItem.uri;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty; for example, folder "audio" and uri "a.mp3" open
                            // "audio/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetFile = playlist.folder + "/" + assetFile;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio210697TrackInfoFallback(this, trackItem));
                            }
                        }
                    }
                    else {
                        FileInfoTask metadataTask = new FileInfoTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Audio210697TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return to this screen, an expandable playlist is refreshed from the manager's last
     * status: EXPANDED expands again and SAVED reloads the file with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio210697_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(ONE_DAY);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Scroll position and player state are saved on every pause, so they survive even if the
     * process is later killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves dialog and refresh state for recreation. The pending item is written only when
     * non-null, and the scroll offset is read from the live view only while the info dialog is
     * open; otherwise the stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastTrackInfoHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressStarted);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Set only when the activity is being recreated for a configuration change; the flag is reset
     * on each pause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Back from the write-settings screen: if access is now granted and a request is pending, it
     * moves on to the storage step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingPosition != -1) {
                    saveWithStoragePermission(pendingSoundType, pendingPosition);
                }
            }
            else {
                pendingSoundType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android 6.0 (API 23) apps need no runtime grant to write settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read anew each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Each bind is requested only if no connection or pending request exists, so repeated
        // starts do not stack connections.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the player Service (may already be started) and bind to it.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // This START intent is used only for binding; BIND_AUTO_CREATE creates the player
            // service if it is not running.
            Intent playIntent = new Intent("com.obmelix.nada.adzan.kids.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start and nulled in onStop, which makes the null
        // checks the guard against double registration.
        if (serviceReceiver == null) {
            final IntentFilter playerFilter = new IntentFilter("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerAppReceiver(serviceReceiver, playerFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter(
                "com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The bar is refreshed now in case the service was already bound.
        updateSeekBar();
    }

    /**
     * Undoes onStart. An expandable playlist is saved first unless the manager is already saving
     * or expanding it. The cache task is cancelled, both services unbound, all receivers
     * unregistered and cached views cleared. Clearing serviceBindRequested lets the next onStart
     * bind again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio210697_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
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

        hideRefreshAction();
    }

    /**
     * The manager reads the playlist from its static current playlist, so it is set before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.action.SAVE", null, this,
                                       Audio210697_PlaylistManager.class);
        saveIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio210697_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the given playlist to the service, keeping the current track in sync.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the rows show the right
                // status.
                newPlaylist.playerState = service.getState();
            }
            service.setPlaylist(newPlaylist);
            service.startIndex = 0;
        }
    }

    /**
     * A running track info fetch is cancelled and the service reference dropped, so nothing late
     * touches this activity through them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        service = null;
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and starts the current
     * index, or 0 with no playlist. Previous and next go through the service when it holds this
     * playlist; otherwise they only move the local cursor and redraw the list. The shuffle
     * indicator toggles the mode, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (service != null) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                        Intent playIntent = new Intent(service.getPlayAction(), null, this,
                                                       service.getClass());
                        playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", playlist != null ?
                                            playlist.getCurrentIndex(): 0);
                        playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (service != null) {
                        Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter listAdapter;
                        listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(service.getNextAction(), null, this, service.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter listAdapter;
                        listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.stop:
                    if (service != null) {
                        Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode;
                    mode = loadShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode;
                    repeatMode = loadRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * True when the service is bound and holds this activity's playlist, whether or not it is
     * actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()));
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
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
     * Receives playlist manager results. LOADED and EXPANDED adopt the manager's playlist and
     * reapply the persisted modes over the ones it carries, then sync it with the service and
     * redraw. NOT_LOADED falls back to expanding from resources, and an ERROR with status
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean useForService = true;
            String action = intent.getAction();

            if ("com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The new list is handed straight to the service only if the service exists and
                // either holds no playlist or holds this same one, so another screen's playback is
                // not replaced.
                if (service == null
                        || service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist)) {
                    useForService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio210697_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A loaded playlist is saved back through the manager; the expanded case skips
                    // this because expansion was already asked to save.
                    savePlaylist();
                    if (useForService) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                    updateSeekBar();
                    if (service != null && isPlayingCurrentPlaylist()
                            && service.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            }
            else if ("com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (service == null
                        || service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist)) {
                    useForService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio210697_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (useForService) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status string names no
                    // PlaylistStatus.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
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
     * Updates the control bar from player broadcasts, ignoring all of them unless the service
     * holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            RecyclerView.Adapter listAdapter;
            AudioService.PlaybackState state;
            String action;
            String text;
            int position;

            action = broadcastIntent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = broadcastIntent.getStringExtra("com.obmelix.nada.adzan.kids.extra.STATE");
                    broadcastIntent.getIntExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                    state = AudioService.PlaybackState.valueOf(stateName);
                    // Preparing shows the new title and the pause button with the time at zero.
                    // Stopped resets the bar and shows play. Playing restarts the one-second
                    // updates, and Paused starts the blink.
                    switch (state) {
                        case Preparing:
                            if (service != null) {
                                setTrackTitle(service.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stopped player blanks the title unless it already reads the
                            // no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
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

                    // Rows are redrawn after every state change so each row's status icon follows
                    // the player.
                    listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else if ("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        position = broadcastIntent.getIntExtra("com.obmelix.nada.adzan.kids.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                        setCurrentTime(text);
                    }
                }
                else if ("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = broadcastIntent.getStringExtra("com.obmelix.nada.adzan.kids.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text shows the no_track string. Non-empty text arriving
                    // while stopped blanks the title unless it already reads no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        if (service != null &&
                            service.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                }
                else if (!"com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED".equals(action)
                        && "com.obmelix.nada.adzan.kids.broadcast.ERROR".equals(action)) {
                    // A player error replaces the title with its message when one is supplied.
                    text = broadcastIntent.getStringExtra("com.obmelix.nada.adzan.kids.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }
}
