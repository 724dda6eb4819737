/*
 * Runs an audio playlist screen: it lists a fixed set of tracks, plays them through a bound
 * AudioService, and lets the user share a track, set it as a ringtone, notification or alarm
 * sound, or open a track-details dialog. The playlist is either built at once from resource arrays
 * or, when Playlist.isExpandable says so, requested from Audio209671_PlaylistManager, whose
 * broadcasts later install it through applyPlaylist and setupPlaylistAdapter. onStart binds the
 * audio and cache services and registers the broadcast receivers, and onStop saves, unbinds and
 * unregisters, so the bindings and receivers exist only between those calls. Shuffle and repeat
 * modes live in a private preferences file and are pushed to both this screen's playlist and the
 * service's. Track details take two steps: a progress dialog starts a background task, and that
 * task's callback reaches showTrackInfo, which fills the info fields and shows the details dialog.
 */
package com.obmelix.nada.adzan.kids;

import android.Manifest;
import android.app.Activity;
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
 * Acts as click listener for the transport buttons and as row-click and context-menu listener for
 * PlaylistAdapter. Each user action on the screen therefore lands in a method of this class, which
 * turns it into a service intent, a playlist change or a dialog.
 */
public class Audio209671 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    /**
     * Ids for the managed-dialog API. showDialog and removeDialog take them, and onCreateDialog
     * and onPrepareDialog switch on them to build either the details dialog or the progress dialog
     * shown while details are fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission prompt. setSoundWithPermission and
     * onRequestPermissionsResult both map 1, 2 and 3 to the ringtone, notification and alarm
     * types, so the three must stay distinct from each other.
     */
    private static final int PERMISSION_REQUEST_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * pending sound request, and it is kept apart from the permission codes 1 to 3.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id because each entry's
     * item id carries the row position, so the group is the only thing that tells the actions
     * apart.
     */
    private static final int MENU_CONTEXT_GROUP_RINGTONE = 1;
    private static final int MENU_CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int MENU_CONTEXT_GROUP_SHARE = 4;
    private static final int MENU_CONTEXT_GROUP_INFO = 6;
    private static final int MENU_CONTEXT_GROUP_DOWNLOAD = 11;
    private static final int MENU_CONTEXT_GROUP_CACHE = 12;
    private static final int MENU_CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CONTEXT_GROUP_PLAY = 14;
    private static final int MENU_CONTEXT_GROUP_RESUME = 15;
    private static final int MENU_CONTEXT_GROUP_PAUSE = 16;
    private static final int MENU_CONTEXT_GROUP_STOP = 17;
    private static final int MENU_CONTEXT_GROUP_SEEK_TO_START = 18;
    private static final int MENU_CONTEXT_GROUP_DELETE = 19;

    /**
     * Name of the preferences file that holds the shuffle and repeat mode names. It differs from
     * the activity's own getPreferences file, which holds the list keys below.
     */
    private static final String PREFS_FILE_DEFAULT = "com.obmelix.nada.adzan.kids.AudioActivity";
    private static final String SHUFFLE_MODE_PREF_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";
    /**
     * Keys in the activity's getPreferences file. savePlaylistState writes all three, and
     * setupPlaylistAdapter reads the list index back to restore the scroll position, defaulting to
     * row 0.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * File names handed to the playlist manager for saving and loading, and to the cache service
     * through selectCache when it connects.
     */
    private static final String AUDIO_PLAYLIST_FILE = "Audio209671_playlist.json";
    private static final String AUDIO_CACHE_FILE = "Audio209671_cache.dat";

    /**
     * Keys in the saved instance state. onSaveInstanceState writes them and onCreate reads them
     * back, so the details dialog, a pending lookup, the title and the refresh state survive
     * recreation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Broadcasts from Audio209671_PlaylistManager, all registered in onStart and dispatched by
     * PlaylistManagerReceiver.
     */
    private static final String PLAYLIST_LOADED_ACTION =
            "com.obmelix.nada.adzan.kids.Audio209671.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION =
            "com.obmelix.nada.adzan.kids.Audio209671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION =
            "com.obmelix.nada.adzan.kids.Audio209671.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION =
            "com.obmelix.nada.adzan.kids.Audio209671.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION =
            "com.obmelix.nada.adzan.kids.Audio209671.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcasts from the audio service, dispatched by AudioServiceReceiver, which updates the
     * title, seek bar and buttons from them.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.obmelix.nada.adzan.kids.broadcast.ERROR";

    /**
     * Results from SetRingtoneService, registered in onStart for SetRingtoneReceiver.
     */
    private static final String RINGTONE_SET_ACTION = "com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_SET_ERROR_ACTION = "com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the refresh animation is asked for before the options menu exists.
     * onCreateOptionsMenu then starts the animation once the refresh item is found, and the flag
     * is saved in the instance state.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. Only a playlist that is loaded
     * or expanded by the manager sets it.
     */
    private boolean needRefresh;
    /**
     * True when the track list must be built by the playlist manager. It controls saving in onStop
     * and reloading in onRestart, and it is saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * -1 means the value is not yet known. onCreate fills it from AppInfo, and share messages use
     * it to get the app name.
     */
    int themeColor = -1;
    /**
     * Starting tints for the transport controls and mode indicators. They stay in use until
     * applyTheme computes the real ones from the toolbar theme or the swatch color.
     */
    private int activeColor = -536870913;
    private int toolbarColor;
    private int inactiveColor = -536870913;
    /**
     * Toolbar refresh item. It is null until the menu is created and stays null when the playlist
     * cannot be refreshed; the animation helpers check it before expanding or collapsing its
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the track-details dialog is meant to be visible. The dialog's OK and cancel clear
     * it, onPrepareDialog only fills fields when it is set, and it survives recreation through the
     * bundle.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the details dialog. onCreateDialog creates it, and onPrepareDialog and
     * onSaveInstanceState search it.
     */
    private View infoDialogView;
    /**
     * Details dialog contents. fillTrackInfo sets them, onPrepareDialog copies them into the view,
     * and the bundle carries them and the description scroll offset across recreation.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * One checker shared by all instances, used to decide whether the parent screen can be
     * reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Last text given to setTrackTitle. It is saved and restored so a recreated screen shows the
     * same title, and the receiver compares it with the no-track text before blanking it.
     */
    private String statusText;
    /**
     * Track whose details are being looked up. It is set before the progress dialog is shown and
     * cleared once the result is shown or the lookup is cancelled. A non-null value is parcelled
     * into the bundle so a recreated screen runs the lookup again.
     */
    AudioItem pendingItem;
    /**
     * Background lookup now running. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * A live-stream uri equal to this value is not queried again; onPrepareDialog shows an empty
     * details dialog for it instead. The value travels through the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Sound request waiting on a permission prompt or the write-settings screen: the type's
     * request code and the row. -1 in both means nothing is pending, and a finished or abandoned
     * request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    //Operating variables
    private boolean refreshPending;
    private boolean retainingInstance;
    private static boolean firstLaunch = true;
    /**
     * Visibility flag that each blink tick toggles while playback is paused.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch dialogs and
     * views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Null whenever not registered. onStart registers only null receivers and onStop unregisters
     * and nulls them, so each is registered at most once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    //Configuration
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the shown one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection cacheTask;
    /**
     * Cache reconciliation task, cancelled and dropped in onStop.
     */
    private CacheStatusTask metadataTask;

    /**
     * Service reference read from the binder on connect and dropped in onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBound tracks a live connection. serviceStarted is set once a bind has been requested,
     * even before it connects, so onStart does not bind a second time; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Connects this screen to the audio service and reconciles the two playlists once the binding
     * arrives.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder only carries a reference to the service object, which is read here. The
            // seek bar is refreshed at once, and a paused service restarts the blinking clock.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null)
            if (audioService != null)
            {
				// If the service holds no tracks, it receives this screen's playlist without
				// auto-play. If it already holds the same playlist, this screen adopts the
				// service's object, so both sides and the adapter share one instance and one
				// current index.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// If playback was deferred until connection, the first row starts now that the
				// service exists.
				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

		    // Repaints the shuffle and repeat indicators from the saved preferences now that the
		    // service is available.
		    updateModeIndicators();
        }

	    @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; the service reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Points the cache service at this screen's own cache file before any cache calls are
            // made.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache(AUDIO_CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
			// Cache work tied to the lost service is forgotten.
			cacheTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // currentTimeView may still be null before the first time label is set, and the tick
            // then does nothing. Each tick flips the label, so it shows on one tick and hides on
            // the next.
            if (currentTimeView != null)
            {
                if (timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reposts itself every 1000 ms only while the service reports playing. It therefore
            // stops by itself after a pause or stop, and updateSeekBar starts it again.
            if (audioService != null)
                if (seekBar != null)
                {
                    // getPosition returns -1 when there is no position, and the time label then
                    // shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                }
        }
    };

    //Settings variables
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled, these flags choose which context menu entries
     * onCreateItemContextMenu adds, and they are checked again when an entry is chosen.
     * shareMenuVisible keeps or removes the toolbar share item.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    //View references
    private TextView trackTitleView;
    /**
     * View references looked up lazily by their setters. onStop and playTrack null some of them so
     * the next update looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private int lastRotation = -1;

    /**
     * Static entry points that let helper objects holding an Audio209671 update its lookup state.
     * Each setter returns the value it stored.
     */
    static void showTrackInfo(Audio209671 audio, AudioItem item, ShoutcastInfo info)
    {
        audio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScrollY(Audio209671 audio)
    {
        audio.infoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfo(Audio209671 audio)
    {
        audio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio209671 audio)
    {
        audio.pendingTask = null;
        return null;
    }

    /**
     * Builds the share text for a track. For title Song, artist A, no album and year 1999, it
     * yields Song (A, 1999) before formatting with the listening_to string. A null item formats an
     * empty string.
     */
    private String describeItem(AudioItem item)
    {
        String working = "";
        if (item != null)
        {
            working = item.title;
            // A missing title falls back to the uri, and then no artist, album, year or uri suffix
            // is added.
            if (working == null || working.length() == 0)
                if (item.uri != null && item.uri.length() > 0)
                    working = item.uri;
                else
                    working = "";
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Artist, album and year join with commas inside one pair of parentheses, in that
                // order, and only when at least one of them is present.
                if (hasArtist || hasAlbum || hasYear)
                {
                    working = working + " (";
                    if (hasArtist)
                    {
                        working = working + artist;
                        if (hasAlbum)
                            working = working + ", " + album;
                        if (hasYear)
                            working = working + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        working = working + album;
                        if (hasYear)
                            working = working + ", " + year;
                    }
                    else if (hasYear)
                        working = working + year;

                    working = working + ")";
                }

                // For remote items, the uri follows the text after one space.
                if (item.isRemote())
                {
                    if (working.length() > 0)
                        working += " ";
                    working += item.uri;
                }
            }
        }

        working = getString(R.string.listening_to, working);
        return working;
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back; the group
     * id picks the action.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    // The info entry needs a real item, so a row without one only gets the generic
                    // header.
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_CONTEXT_GROUP_INFO, position, 0,
                            R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                // Ringtone is offered only where the device reports telephony. Notification, alarm
                // and share need only their flags.
                if (ringtoneEnabled)
                    if (hasTelephony())
                        menu.add(MENU_CONTEXT_GROUP_RINGTONE, position, 0,
                                R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(MENU_CONTEXT_GROUP_NOTIFICATION_SOUND, position, 0,
                            R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(MENU_CONTEXT_GROUP_ALARM_SOUND, position, 0,
                            R.string.audio_context_menu_alarm_sound);

                if (shareEnabled)
                    menu.add(MENU_CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
     * With the permission, the sound is set at once and the pending values are cleared. Without
     * it, a rationale dialog or the system prompt follows, and onRequestPermissionsResult finishes
     * the job using pendingTrackIndex.
     */
    private void setSoundWithPermission(int requestCode, int playlistIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = playlistIndex;

        int permissionCheck = android.support.v4.content.ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK asks for the permission under the saved request code; any
                                // other button drops the pending request.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio209671.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface arg0)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            else
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        else
        {
            // Request codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
            // types; other codes do nothing.
            switch (requestCode)
            {
                case PERMISSION_REQUEST_FOR_RINGTONE:
                    setAsSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND:
                    setAsSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_FOR_ALARM_SOUND:
                    setAsSound(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing a maximum age in
     * milliseconds. The answer arrives as a loaded or not-loaded broadcast.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209671.PlaylistManager.action.LOAD", null, this,
                Audio209671_PlaylistManager.class);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Prepares the details dialog text. With stream info that is not the empty instance, the song
     * title is added after two line breaks, and a status block lists the online or offline state,
     * current and unique listeners, peak, maximum and bitrate, one per line. Otherwise only the
     * item title is used and the stream block is empty.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String lineBreak = System.getProperty("line.separator");

        String title, artist, album, year, shoutcast, description;

        if (info != null)
            if (info != ShoutcastInfo.empty())
            {
                if (info.getSongTitle().length() > 0)
                    title = item.title + lineBreak + lineBreak + info.getSongTitle();
                else
                    title = item.title;

                shoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) :
                        getString(R.string.metadata_status_offline)) + lineBreak +
                        getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + lineBreak +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                        getString(R.string.metadata_bitrate, info.bitrate);
            }
            else
            {
                title = item.title;
                shoutcast = "";
            }
        else
        {
            title = item.title;
            shoutcast = "";
        }

        // Artist, album and year are always empty here, so onPrepareDialog hides those rows.
        artist = "";
        album = "";
        year = "";
        description = item.description;

        infoTitle = title;
        infoAlbum = album;
        infoArtist = artist;
        infoYear = year;
        infoShoutcast = shoutcast;
        infoDescription = description;
    }

    /**
     * Called by lookup callbacks. The dialog work is posted to the handler so it runs on the main
     * thread. The pending task and item are cleared first, so a later cancel of the progress
     * dialog finds nothing to cancel.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the details dialog is shown, and the
                    // scroll offset starts at the top for the new track.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            // Shuffle keeps whatever icon is shown and only takes the active tint. Sequential and
            // any other mode restore the plain icon with the inactive tint.
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists, repaints the indicator, stores the mode name and
     * shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        final Playlist currentAdapterPlaylist = playlist;
        if (currentAdapterPlaylist != null)
        {
            currentAdapterPlaylist.shuffleMode = shuffleMode;
            // Switching to shuffle reorders this screen's playlist right away.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                currentAdapterPlaylist.shuffle();
        }

        Playlist currentServicePlaylist = null;
        if (audioService != null)
            currentServicePlaylist = audioService.getPlaylist();

        if (currentServicePlaylist != null)
        {
            currentServicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when its order differs from this screen's
            // list, or when there is no local list. When both already share one order, a second
            // shuffle is skipped.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if ((currentAdapterPlaylist != null) ?
                        !currentServicePlaylist.hasSameOrder(currentAdapterPlaylist) : true)
                    currentServicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_DEFAULT, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                editor.putString(SHUFFLE_MODE_PREF_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            // OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one
            // icon with the active tint, and ALL_TRACKS the plain icon with the active tint.
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the repeat mode to the service and the local playlist, repaints the indicator, and
     * stores the mode name in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_DEFAULT, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_PREF_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument, so each
     * caller's switch handles both OK and Cancel. The cancel listener covers back presses and
     * outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this screen's playlist; play shows in every other case.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean onScreen = false;
        if (playing)
            if (isPlayingCurrentPlaylist())
            	onScreen = true;

	    if (playButton == null)
		    playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (onScreen)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

	    if (pauseButton == null)
		    pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (onScreen)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * False when the cache service is not bound or the uri is null or empty; otherwise, whether
     * the file at the cache path exists.
     */
    private boolean cachedFileExists(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null gives false.
     */
    private boolean isNewHtml(String html)
    {
        boolean result =  html != null && !html.equals(lastBadHtml);
        return result;
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * Empty or null text shows nothing. The toast is created once and only its text is replaced.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Opens the system screen where the user lets this package change system settings. The request
     * and row wait in the pending fields until onActivityResult sees code 50.
     */
    private void requestWriteSettings(int requestCode, int playlistIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = playlistIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obmelix.nada.adzan.kids"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface arg0)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track
     * selected in it. With no service or no new list, nothing happens; when the service holds no
     * playlist, the new one is given as is.
     */
    private void applyPlaylist(Playlist from)
    {
        Playlist to;

        if (audioService != null)
            if (from != null)
            {
                to = audioService.getPlaylist();
                if (to != null)
                {
                    Playlist.prepare();
                    // If the service's list matches neither the screen's list nor the new one, the
                    // service is playing another playlist and is left alone.
                    if (!to.matches((Object) playlist))
                    {
                        if (!to.isSamePlaylist(from))
                            return;

                        // Keep the track the service is playing selected in the new playlist
                        int indexInNew = to.getCurrentIndex();
                        // The service's index is trusted only when it names the same item the
                        // service reports. Otherwise the new list is searched first by item and
                        // then by uri, which finds a track that now sits at another row.
                        if (indexInNew == -1 ||
                                !AudioItem.areSame(to.getItem(indexInNew), audioService.getCurrentItem()))
                        {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null)
                            {
                                indexInNew = from.indexOf(serviceItem);
                                if (indexInNew == -1)
                                    indexInNew = from.indexOfUri(serviceItem.uri);
                            }
                            else
                                indexInNew = -1;
                        }

                        // An index that was not found stays -1 and leaves the new list's own
                        // current index unchanged.
                        if (from.isValidIndex(indexInNew))
                            from.setCurrentIndex(indexInNew);
                    }

                    // Set the player state of the new playlist to the old one.
                    from.playerState = audioService.getState();
                }

                // Apply the new playlist
                audioService.setPlaylist(from);
                // The start index is reset to 0 with every playlist hand-over, as elsewhere in
                // this class.
                audioService.startIndex = 0;
            }
    }

	@Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private void setTotalTimeText(String totalTimeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(totalTimeText);
    }

    /**
     * -1 asks for the toolbar theme's text color as the active tint; any other value is used as
     * is. The inactive tint is the toolbar theme's secondary text color derived from the active
     * one, or equals the active tint when no toolbar theme is set.
     */
    private void applyTheme(int color)
    {
        if (color == -1)
        {
            int toolBarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolBarTheme != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolBarTheme));
        }
        else
	        activeColor = color;

	    inactiveColor = activeColor;
	    int toolBarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolBarTheme != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolBarTheme), activeColor);

        // Transport buttons and time labels take the active tint. The mode indicators start
        // inactive and are repainted by their update methods.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    /**
     * Starts SetRingtoneService for the row after a series of checks, each of which shows a toast
     * when it fails. Checked in turn: external storage is mounted, a playlist is present, the row
     * is valid, the item is not a live stream, and telephony is present when the type is 1, the
     * ringtone type.
     */
    private void setAsSound(int playlistIndex, int ringtoneType)
    {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status))
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(playlistIndex))
                    item = playlist.getItem(playlistIndex);

                if (item != null)
                {
                    boolean isInternet = item.type.isLiveStream();

                    if (isInternet)
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    else
                        if (!hasTelephony() && ringtoneType == 1)
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        else
                        {
                            // The service gets the item, the playlist folder and the
                            // RingtoneManager type, and its result comes back as a broadcast.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

    }

    /**
     * Selects a row and asks the service to play it. The item is read from the adapter, so nothing
     * plays when there is no adapter, no item or no service, although the local current index
     * still moves.
     */
    private void playTrack(int playlistIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(playlistIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(playlistIndex) : null;

        if (item != null)
            if (audioService != null)
            {
                // The service gets this playlist, start index 0 and no auto-play, and then the
                // play intent names the row.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playTrackIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", playlistIndex);

                startService(playTrackIntent);
                // Nulling the title view makes the next updateSeekBar look it up and fill it with
                // the service's now-playing text.
                trackTitleView = null;

                // Without a connection, the play intent also serves to bind; with one, the seek
                // bar is refreshed at once.
                if (!serviceBound)
                {
                    serviceStarted = true;
                    bindService(playTrackIntent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else
                    updateSeekBar();
            }
    }

    private void setCurrentTimeText(String currentTimeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(currentTimeText);
    }

    /**
     * Yields audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Cases 1, 2 and 4 are RingtoneManager's ringtone, notification and alarm types. Any other
     * value throws IllegalArgumentException, so callers must pass one of those constants.
     */
    private String getTypeName(int ringtoneType)
    {
        String description;

        switch (ringtoneType)
        {
            case 1:
                description = getString(R.string.ringtone);
                break;

            case 2:
                description = getString(R.string.notification_sound);
                break;

            case 4:
                description = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }

        return description;
    }

    /**
     * Stores the text in statusText before showing it, so the text is saved even when the title
     * view is missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A shell
     * playlist with this screen's id, modes and class name is registered first, and the manager is
     * told to save the result afterwards. The refresh animation runs until an expanded or error
     * broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209671.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio209671_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Audio209671/playlist_686443_341420_209671";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio209671_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio209671_track_files);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio209671_track_titles);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio209671_track_descriptions);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio209671_track_types);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist, then
     * restores the saved scroll row.
     */
    private void setupPlaylistAdapter()
    {
        if (recyclerView != null)
        {
	        // Attach to the adapter
			if (recyclerView.getAdapter() == null)
			        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
			                R.layout.audio_list_row_audio209671));
				else
				{
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);
				}

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // Deferred playback starts the first row when the service is stopped, or when it is
            // paused on another playlist. Because && binds tighter than ||, a stopped service
            // always restarts. The flag is then cleared.
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean occurring = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !occurring)
                    playTrack(0);
                refreshPending = false;
            }
        }
    }

    /**
     * The saved preference always wins, and the default is OFF when the key is absent. The stored
     * string must be an exact constant name, because valueOf throws for anything else.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE_DEFAULT, MODE_PRIVATE);
        if (preferences != null)
            mode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREF_KEY,
                    Playlist.RepeatMode.OFF.name()));

        if (mode == null)
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;

        return mode;
    }

    /**
     * The same rule applies to shuffle, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE_DEFAULT, MODE_PRIVATE);
        if (preferences != null)
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(SHUFFLE_MODE_PREF_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null)
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;

        return mode;
    }

    /**
     * Saves the first fully visible row (0 when none is), plus the playlist's player state and
     * current index, into the activity's own preferences.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int list_index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (list_index == RecyclerView.NO_POSITION)
                list_index = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, list_index);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean equals = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return equals;
    }

    /**
     * Before Android M no grant is needed, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;

        return result;
    }

    /**
     * Ends the pause blink and leaves the time label visible.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing telephony manager counts as telephony present; otherwise any phone type other than
     * NONE does.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean has = manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return has;
    }

    /**
     * If the menu item is not ready, progressActive records the request for onCreateOptionsMenu.
     * If it is ready, the action view expands and the flag is cleared.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
        else
            progressActive = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActive = false;
    }

    /**
     * Zeroes the seek bar and the time label; used when playback stops.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Syncs the seek bar with the service. It is enabled only when the service holds this screen's
     * playlist. In that case its maximum is the duration, progress and labels follow the service,
     * the per-second updater is scheduled while playing, and the buttons are updated.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled only when the view has not been looked up yet, which
                    // playTrack and onStop arrange by nulling it.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total time.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when the service is playing this list;
                        // the time label follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Registers the current playlist with the manager before asking it to write the playlist file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209671.PlaylistManager.action.SAVE", null, this,
                Audio209671_PlaylistManager.class);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE);
        Audio209671_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Reads both modes from preferences, so the indicators match what was saved.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio209671_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes the material style name to the shared checker.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches transport and mode button taps by view id.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service and starts at its current index, or
                    // at row 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this list, previous and next go to the service. Otherwise
                // only the local selection moves and the list is redrawn.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, judged from the saved mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode)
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

    /**
     * The menu item id is the row position and the group id is the action. A NO_POSITION id or an
     * unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;
        final int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION)
        {
            handled = true;

            switch (item.getGroupId())
            {
                case MENU_CONTEXT_GROUP_PLAY:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause, stop and seek act on the service only when the chosen row is the current
                // row of the service's playlist.
                case MENU_CONTEXT_GROUP_PAUSE:
                    if (audioService != null && playlist != null)
                    {
                        boolean itemOnServiceList =
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (itemOnServiceList)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case MENU_CONTEXT_GROUP_RESUME:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_CONTEXT_GROUP_STOP:
                    if (audioService != null && playlist != null)
                    {
                        boolean itemOnServiceList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (itemOnServiceList)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case MENU_CONTEXT_GROUP_SEEK_TO_START:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;
                        boolean itemOnServiceList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (itemOnServiceList)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            // Seeking to the start also zeroes the cache's stored progress for the
                            // row. For a row the service is not playing, only that cache reset
                            // happens. The list is redrawn when either change was made.
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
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

                // Downloads with auto-play on. A bound cache service is called directly; otherwise
                // a DOWNLOAD intent starts it. Live streams and items that are not downloadable
                // are skipped.
                case MENU_CONTEXT_GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(item1.uri, false, true);
                            else
                            {
                                Intent intent = new
                                        Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as download, but with auto-play off, so the file is only stored.
                case MENU_CONTEXT_GROUP_CACHE:
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(item1.uri, false, false);
                            else
                            {
                                Intent intent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_CONTEXT_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null)
                        if (audioCacheService != null)
                        {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null)
                                audioCacheService.cancelDownload(item1.uri);
                        }
                    break;

                // Keeps the row as pendingItem and shows the progress dialog; onPrepareDialog then
                // starts the lookup for it.
                case MENU_CONTEXT_GROUP_INFO:
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null)
                        {
                            item1.type.isLiveStream();
                            pendingItem = item1;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                case MENU_CONTEXT_GROUP_DELETE:
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null)
                            if (audioCacheService != null)
                                audioCacheService.deleteItem(item1.uri);
                            else
                            {
                                Intent intent = new Intent(
                                        "com.obmelix.nada.adzan.kids.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI",
                                        item1.uri);
                                startService(intent);
                            }
                    }
                    break;

                // Sound entries first need the write-settings grant and then the storage
                // permission. Either step can hold the request in the pending fields until the
                // user answers.
                case MENU_CONTEXT_GROUP_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(PERMISSION_REQUEST_FOR_RINGTONE, position);
                        else
                            requestWriteSettings(PERMISSION_REQUEST_FOR_RINGTONE, position);
                    }
                    break;

                case MENU_CONTEXT_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND, position);
                        else
                            requestWriteSettings(PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND, position);
                    }
                    break;

                case MENU_CONTEXT_GROUP_ALARM_SOUND:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(PERMISSION_REQUEST_FOR_ALARM_SOUND, position);
                        else
                            requestWriteSettings(PERMISSION_REQUEST_FOR_ALARM_SOUND, position);
                    }
                    break;

                case MENU_CONTEXT_GROUP_SHARE:
                    if (shareEnabled)
                    {
                        String message;
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null)
                            {
                                // describeItem returns formatted text; a zero length falls back to
                                // naming the app.
                                message = describeItem(item1);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeColor));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);

            }
        }
        else
            handled = super.onContextItemSelected(item);

        return handled;
    }

    /**
     * Builds the controls, restores saved state and chooses how the playlist arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio209671_activity_title);

        ViewStub musicControlsContainer = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsContainer != null)
        {
            musicControlsContainer.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id set in the inflated layout instead of replacing it.
            musicControlsContainer.setInflatedId(View.NO_ID);
            View musicControls = musicControlsContainer.inflate();
            if (musicControls == null)
                musicControlsContainer.setVisibility(View.GONE);
        }

	    if (playButton == null)
		    playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

	    if (pauseButton == null)
		    pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The adapter is attached later, by setupPlaylistAdapter.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppInfo.getThemeColor(this);

        boolean getTrackInfo = false;

        // A restored pending item means a lookup was running before recreation. Together with a
        // showing dialog, it makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null)
                getTrackInfo = true;

            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            infoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
                setTrackTitle(statusText);

            progressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        refreshPending = false;

        // When the manager is idle, a non-expandable list is built right away from resources. An
        // expandable one is requested with a maximum age of 0 while details are shown or pending,
        // and otherwise with 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        boolean expanded = Audio209671_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanded)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio209671_track_types,
                    R.array.Audio209671_track_files);
            if (!playlistExpandable)
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = "Audio209671/playlist_686443_341420_209671";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio209671_track_files,
                        R.array.Audio209671_track_titles, R.array.Audio209671_track_descriptions,
                        R.array.Audio209671_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

				setupPlaylistAdapter();
            }
            else
            {
		        long maxAge = 0;
                needRefresh = true;
                if (!showingTrackInfo && !getTrackInfo)
                    maxAge = 24 * 60 * 60 * 1000;
                requestPlaylistLoad(maxAge);
            }
        }
        else
        {
            // When the manager is already busy, the flags are recomputed only on a fresh start,
            // because a recreated screen restored them from the bundle. The refresh animation
            // resumes while the manager is expanding.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio209671_track_types,
                        R.array.Audio209671_track_files);

            expanded = Audio209671_PlaylistManager.isExpanding(this);
            if (expanded)
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adWrapper = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adWrapper);

        // The window manager's display gives the starting rotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 derives the tints from the toolbar theme until a swatch color arrives.
        applyTheme(-1);
    }

    /**
     * Creates the progress dialog, whose cancel aborts a running lookup, and the details dialog,
     * whose OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        final Activity activity = this;

        switch (id)
        {
            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(activity);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel only acts while a task runs. The dialog is removed so the next
                        // showDialog builds a fresh one.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            case DIALOG_TRACK_INFO:
            {
	            LayoutInflater inflater = LayoutInflater.from(activity);
	            infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

	            dialog = new
                        android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
	                    .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
	                    .setOnCancelListener(new DialogInterface.OnCancelListener()
	                    {
		                    @Override
		                    public final void onCancel(DialogInterface dialog)
		                    {
			                    showingTrackInfo = false;
		                    }
	                    })
                        .create();
                break;
	        }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the bar with its icon; without shareMenuVisible it is
        // removed.
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for a refreshable playlist, and an animation that was
        // requested earlier starts now.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int action = item.getItemId();
        boolean handled;

        switch (action)
        {
            // The share text comes from the service's now-playing text unless that is empty or the
            // no-track text, with the uri added for remote items. Without a track in the service,
            // it comes from the local current item, and as a last resort from the app name.
            case R.id.share:
            {
                String message = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += item1.uri;
                    }
                }
                else
                {
                    if (playlist != null)
                        if (playlist.getCurrentIndex() != -1)
                        {
                            AudioItem track = playlist.getCurrentItem();
                            message = describeItem(track);
                        }
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;

                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Saves the scroll row before rebuilding the list.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;

            // The shuffle menu items return unhandled, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	            handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	            handled = false;
                break;

            // Repeat items are handled here only when a playlist exists; otherwise the superclass
            // gets them.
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
                // Brings the current track into view; the toast when there is none
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) && layoutManager != null)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (handled)
            return handled;
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll row and playback state are saved each time the screen loses focus.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills the details dialog from the info fields, or starts a lookup for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo)
                if (infoDialogView != null)
                {
                    TextView textView;
                    View heading, line;

                    textView = (TextView)infoDialogView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if (infoTitle != null && infoTitle.length() > 0)
                            textView.setText(infoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    // Each section (artist, album, year, stream and description) shows its
                    // heading, rule and text only when its value is non-empty, and hides all three
                    // otherwise.
                    heading = infoDialogView.findViewById(R.id.artist_heading);
                    line = infoDialogView.findViewById(R.id.artist_line);
                    textView = (TextView)infoDialogView.findViewById(R.id.artist_text);

                    if (infoArtist != null && infoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = infoDialogView.findViewById(R.id.album_heading);
                    line = infoDialogView.findViewById(R.id.album_line);
                    textView = (TextView)infoDialogView.findViewById(R.id.album_text);

                    if (infoAlbum != null && infoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = infoDialogView.findViewById(R.id.year_heading);
                    line = infoDialogView.findViewById(R.id.year_line);
                    textView = (TextView)infoDialogView.findViewById(R.id.year_text);

                    if (infoYear != null && infoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                    line = infoDialogView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);

                    if (infoShoutcast != null && infoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = infoDialogView.findViewById(R.id.description_heading);
                    line = infoDialogView.findViewById(R.id.description_line);
                    textView = (TextView)infoDialogView.findViewById(R.id.description_text);

                    if (infoDescription != null && infoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)infoDialogView.findViewById
                                    (R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the view is laid out,
                                // restoring the saved offset.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, infoScrollY);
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
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
        }
        else
	        if (id == DIALOG_GET_TRACK_INFO)
            {
                // The lookup depends on the item. Live streams use RemoteTrackInfoTask with the
                // uri, assets open a file descriptor at folder/uri, and other items use
                // FileInfoTask with the uri.
                AudioItem item = pendingItem;
                if (item != null)
                {
                    boolean isInternet = item.type.isLiveStream();
                    if (isInternet)
                    {
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;

                            Audio209671StreamInfoCallback callBack = new Audio209671StreamInfoCallback(this, item);

                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callBack);

                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else
                            showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    else
                    {
                        pendingItem = item;

                        Audio209671TrackInfoReadyListener callBack = new Audio209671TrackInfoReadyListener(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callBack);
                            pendingTask = task;
                            try
                            {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // An empty or missing folder uses the uri alone; otherwise the
                                // folder and uri are joined with a slash.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the pending state is cleared
                                // and a fallback runnable is posted with the item.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Audio209671TrackInfoFallback(this, item));
                            }
                        }
                        else
                        {
                            FileInfoTask task = new FileInfoTask(callBack);
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                    if (handler != null)
                        handler.post(new Audio209671TrackInfoErrorToast(this));
            }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int button = 0;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        button = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        button = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        button = R.id.repeat_mode_all;
                        break;
                    default:
                        button = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(button);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a pending sound request when the first result is granted. The pending values are
     * then cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_FOR_RINGTONE:
                if (grantResults.length > 0)
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0)
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_FOR_ALARM_SOUND:
                if (grantResults.length > 0)
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the write-settings screen, a granted setting resumes the pending request through
     * the storage check, and a refused one drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On return to an expandable screen, an expanded status triggers a fresh expansion, and a
     * saved status reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
	        AdHelper.resume();
            PlaylistStatus status = Audio209671_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
		        long maxAge = 24 * 60 * 60 * 1000;
                requestPlaylistLoad(maxAge);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing. Otherwise its key
     * is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo)
            if (infoDialogView != null)
            {
                View scrollView = infoDialogView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, infoScrollY);
                }
            }

        outState.putString(TRACK_INFO_TITLE_KEY, infoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, infoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, infoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, infoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, infoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, infoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressActive);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);

	}

    /**
     * Binds the cache and audio services and registers the three receivers, each guarded so
     * repeated starts do not bind or register twice, then syncs the seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (!serviceBound)
		    if (!serviceStarted)
		    {
		        serviceStarted = true;

		        // Binding with BIND_AUTO_CREATE creates the service if needed; player type 0 is
		        // passed, as in play requests.
		        Intent intent = new Intent("com.obmelix.nada.adzan.kids.audio.action.START",
		                null, this, AudioService.class);
		        intent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
		        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		    }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerAppReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(RINGTONE_SET_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerAppReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerAppReceiver(playlistReceiver, filter);
        }

        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable)
	        if (!Audio209671_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();

		if (metadataTask != null)
		{
            metadataTask.cancel(true);
			metadataTask = null;
		}

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

    	// Unbinding clears both service flags, so the next onStart binds again.
    	if (serviceBound)
		{
	        unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
	    }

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

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch color other than -1 paints the controls bar, and the theme color then retints the
     * controls.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int themeColor)
    {
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyTheme(themeColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (RINGTONE_SET_ACTION.equals(action))
            {
            }
            else if (RINGTONE_SET_ERROR_ACTION.equals(action))
            {
            }
        }
    }

	/**
	 * Installs playlists that the manager loaded or expanded, falls back to expansion when nothing
	 * was loaded, and stops the refresh animation when expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (PLAYLIST_LOADED_ACTION.equals(action))
			{
					// Computed before playlist is replaced, so it compares the service's list with
					// the previous one; a service without a list also counts as the same.
					boolean sameAsService = audioService != null &&
						(audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist));

					// Get the repeat and shuffle modes
					Playlist.RepeatMode repeatMode = getRepeatMode();
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					// Use the loaded playlist
					Playlist loadedPlaylist = Audio209671_PlaylistManager.getCurrentPlaylist();

					if (loadedPlaylist != null)
					{
						// Before being applied, the loaded list takes the modes that were in
						// effect, read from preferences.
						playlist = loadedPlaylist;

						// Initialize the new playlist with the old repeat and shuffle mode
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						// Apply the playlist
							applyPlaylist(playlist);
							setupPlaylistAdapter();

							updateShuffleIndicator(getShuffleMode());
							updateRepeatIndicator(getRepeatMode());
							// Save the new playlist
							savePlaylist();

							// A service that was on the old list, or on no list, is switched to
							// the new one.
							if (sameAsService)
							{
								audioService.setPlaylist(playlist);
								audioService.startIndex = 0;
							}

							updateSeekBar();
							// Restarts the blink when the service is paused on this list.
							if (audioService != null && isPlayingCurrentPlaylist())
								if (audioService.getState() == AudioService.PlaybackState.Paused)
									startBlinking();
					}
				}
			else if (PLAYLIST_NOT_LOADED_ACTION.equals(action))
			{
				// No saved list was usable, so the list is built from resources instead.
				expandPlaylist();
			}
			else if (PLAYLIST_EXPANDED_ACTION.equals(action))
			{
					// Same flow as a load, except that savePlaylist is not called, because
					// expandPlaylist asked the manager to save after expanding. The refresh
					// animation is stopped even when no list arrived.
					boolean sameAsService = audioService != null &&
						(audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist));

					// Get the repeat and shuffle modes
					Playlist.RepeatMode repeatMode = getRepeatMode();
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					// Use the loaded playlist
					Playlist loadedPlaylist = Audio209671_PlaylistManager.getCurrentPlaylist();

					if (loadedPlaylist != null)
					{
						playlist = loadedPlaylist;

						// Initialize the new playlist with the old repeat and shuffle mode
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						applyPlaylist(playlist);
						setupPlaylistAdapter();

						updateShuffleIndicator(getShuffleMode());
						updateRepeatIndicator(getRepeatMode());

						if (sameAsService)
						{
							// Apply the playlist - this is a refresh
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
					}

					// Stop the refresh button animation
					stopRefreshAnimation();
			}
			else if (PLAYLIST_SAVED_ACTION.equals(action))
			{
			}
			else if (PLAYLIST_ERROR_ACTION.equals(action))
			{
				String statusString = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status string must name a PlaylistStatus constant, since valueOf throws
					// otherwise; only ERROR_EXPANDING needs action.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							// Stop the refresh button animation
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}

			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist. Otherwise it
     * mirrors the state, position, now-playing text and errors on screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
                if (BROADCAST_STATE_CHANGED.equals(action))
                {
                    String playbackStateString = intent.getStringExtra
                            ("com.obmelix.nada.adzan.kids.extra.STATE");
                    intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState playbackState = AudioService.PlaybackState
                            .valueOf(playbackStateString);

                    // Preparing and Playing show pause and stop the blink. Stopped zeroes progress
                    // and blanks the title unless it already shows the no-track text. Paused shows
                    // play and starts the blink. Every state change redraws the list.
                    switch (playbackState)
                    {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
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

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if (BROADCAST_POSITION_CHANGED.equals(action))
                {
					if (seekBar != null)
					{
					    int currentPosition = intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.SEEK_POSITION", 0);

			            seekBar.setProgress(currentPosition);
	                    setCurrentTimeText(formatTime(currentPosition));
					}
                }
                else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
                {
                    String text = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track message. While the service is stopped, any
                    // other text is blanked unless the title already shows the no-track text.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else if (audioService != null)
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                                text = "";
                    setTrackTitle(text);
                }
                else if (BROADCAST_TRACK_CHANGED.equals(action))
                {
                }
                else if (BROADCAST_ERROR.equals(action))
                {
                    // A service error message replaces the title.
                    String errorMessage = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
        }
    }

    /**
     * Reconciles the cache records with the playlist in the background and reports whether any
     * record changed, so onPostExecute can redraw the list.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio209671 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;
            if (activity.playlist != null)
            {
                if (activity.audioCacheService != null)
                {
                    // The auto-download setting makes rows still queued start downloading again.
                    boolean checkOrphans = CacheSettings.isAutoDeleteEnabled();
                    boolean checkQueued = CacheSettings.isAutoDownloadEnabled();

                    if (activity.audioService != null)
                    {
                        boolean equalsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        // When the service is playing another list, the empty item stands in, so
                        // no row counts as current.
                        AudioItem current = equalsCurrent ?
                                activity.audioService.getCurrentItem() :
                                AudioItem.empty();
                        int size = activity.playlist.size();
                        for (int i = 0; i < size; i++)
                        {
                            if (isCancelled())
                                break;

                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null)
                            {
                                String parseUri = item.uri;

                                boolean isCurrent = item.isSameAs(current);

                                boolean inCache = activity.audioCacheService.contains(parseUri);
                                if (inCache)
                                {
                                    CacheItem cacheItem = activity.audioCacheService
                                            .getItem(parseUri);
                                    if (cacheItem.complete)
                                    {
                                        boolean fileExists = checkOrphans &&
                                                activity.cachedFileExists(parseUri);
                                        if (!fileExists)
                                        {
                                            activity.audioCacheService.setItemComplete(parseUri,
                                                    false);
                                            result = true;
                                        }
                                    }

                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // Queued rows are downloaded again when auto-download is on.
                                    // Rows marked playing or streaming that are not the service's
                                    // current row go back to STOPPED.
                                    if (checkQueued && cacheState == CacheItem.CacheState.QUEUED)
                                    {
                                        if (item.isDownloadable() && !item.type.isLiveStream())
                                            activity.audioCacheService.download(item.uri,
                                                    false, false);
                                    }
                                    else
                                        if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) &&
                                            (!equalsCurrent || !isCurrent))
                                        {
                                            activity.audioCacheService.setItemStatus(parseUri,
                                                    CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                }
                                // The current row takes its state from the service: streaming or
                                // playing while it plays, paused while it is paused.
                                if (equalsCurrent && isCurrent)
                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming())
                                        {
                                            activity.audioCacheService.setItemStatus(parseUri,
                                                    CacheItem.CacheState.STREAMING);
                                            result = true;
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(parseUri,
                                                    CacheItem.CacheState.PLAYING);
                                            result = true;
                                        }
                                    }
                                    else
                                        if (activity.audioService.isPaused())
                                        {
                                            activity.audioCacheService.setItemStatus(parseUri,
                                                    CacheItem.CacheState.PAUSED);
                                            result = true;
                                        }
                            }
                        }
                    }
                    else
                    {
                        int size = activity.playlist.size();
                        for (int i = 0; i < size; i++)
                        {
                            // isCancelled is checked on every row, so cancelling in onStop ends
                            // the loop early.
                            if (isCancelled())
                                break;

                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null)
                            {
                                String parseUri = item.uri;
                                if (activity.audioCacheService.contains(parseUri) &&
                                        activity.audioCacheService.getItem(parseUri).complete &&
                                        !(checkOrphans && activity.cachedFileExists(parseUri)))
                                {
                                    activity.audioCacheService.setItemComplete(parseUri,
                                            false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            Boolean changed = new Boolean(result);
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task leaves the list as it is; otherwise the list is redrawn only when a
            // record changed.
            if (!isCancelled())
            {
                if (changed)
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
            }
        }
    }
}
