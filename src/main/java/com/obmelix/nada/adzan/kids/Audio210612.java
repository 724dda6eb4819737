/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls. Playback goes
 * through a bound AudioService, and downloads go through a bound AudioCacheService. The playlist
 * is either built straight from resource arrays, or loaded and expanded by the
 * Audio210612_PlaylistManager service, whose broadcasts land in PlaylistManagerReceiver.
 * syncServicePlaylist then hands each new playlist to the audio service. Shuffle and repeat modes
 * are saved in SharedPreferences and copied onto both the local and the service playlist. Row
 * context menus set a track as ringtone, notification or alarm through a write-settings then
 * storage permission chain, share it, or open a track-info dialog filled by background tasks.
 * Services are bound and receivers registered in onStart, and both are released in onStop.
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
import android.content.res.Resources;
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

public class Audio210612 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen opened by requestSettingsPermission;
     * onActivityResult matches on it to resume the pending ringtone, notification or alarm request
     * once the user returns.
     */
    private static final int CONFIRM_WRITE_SETTINGS = 50;

    // Permission request types
    private static final int TYPE_RINGTONE = 1;
    /**
     * These type values do two jobs: they are stored in pendingRequestType and they are passed as
     * the request code to requestPermissions. That lets onRequestPermissionsResult switch on the
     * code alone to know which sound kind to set, so they must stay distinct from any request code
     * the base class handles.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * A context menu item's group id selects the action in onContextItemSelected, while its item
     * id carries the playlist row position; these values are unrelated to the TYPE_ constants even
     * where the numbers coincide.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 11;
    private static final int MENU_GROUP_RESTART_QUEUE = 12;
    private static final int MENU_GROUP_CANCEL_QUEUE = 13;
    private static final int MENU_GROUP_PLAY_AFTER_CURRENT = 14;
    private static final int MENU_GROUP_PLAY_IN_QUEUE = 15;
    private static final int MENU_GROUP_PAUSE_QUEUE = 16;
    private static final int MENU_GROUP_STOP_QUEUE = 17;
    private static final int MENU_GROUP_CLEAR_FROM_QUEUE = 18;
    private static final int MENU_GROUP_DELETE_ITEM = 19;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the track info dialog shows
     * the cached trackInfo texts, and preparing the progress dialog is what launches the
     * background lookup.
     */
    private static final int TRACK_INFO_HTML_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Bundle key under which statusText survives recreation; onCreate reads it back and reapplies
     * it to the title view.
     */
    private static final String STATUS_STRING_ID = "StatusText";
    /**
     * Name of the SharedPreferences file holding the shuffle and repeat modes; list scroll
     * position and player state go to the separate getPreferences store instead.
     */
    private static final String AUDIO_ACTIVITY_PREFERENCES = "com.obmelix.nada.adzan.kids.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String CURRENT_TRACK = "currentTrack";

    private static boolean firstRun = true;
    /**
     * Shared across all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private CacheConnection pendingRequest;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last toolbar background colour reported by onToolbarSwatchReady, also painted onto the music
     * controls strip.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share paths pass it to
     * AppInfo.getAppName for the fallback text.
     */
    int themeId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Mirrors the text last written by setTrackTitle; it is saved across recreation, and the
     * Stopped and now-playing handlers compare it against the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    private Playlist playlist;
    private Toast statusToast = null;
    /**
     * Set when refresh progress is asked for before the options menu exists; onCreateOptionsMenu
     * starts the progress as soon as the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it from whether the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources describe a playlist that the manager service must expand; it
     * drives loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheSyncTask;
    /**
     * When true, the next refreshList or service connection starts playback at track 0 and then
     * clears the flag, so playback is started only once.
     */
    private boolean playlistRefreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configurationRetained;

    // The audio service
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested stops a second bindService call while the first connection is still pending;
     * onStop resets both so onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Once connected, the activity refreshes the seek bar and restarts blinking if the service is
     * paused. It then reconciles playlists: an empty service list receives ours, and an equal one
     * replaces ours because the service copy carries the live track state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Needs audioService set just above, since updateSeekBar reads position, duration and
            // title from it.
            updateSeekBar();
            AudioService.PlaybackState playbackState = audioService.getState();
            // A paused service makes the elapsed time flash, matching what the Paused broadcast
            // does.
            if (playbackState == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service has nothing to keep, so our playlist is handed over without
                // starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Send our playlist to Audio Service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Either we are out of sync or track info has changed
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Show updated information
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Consumes a deferred start request that arrived before the service was bound.
                if (playlistRefreshPending) {
                    playTrackAt(0);
                    playlistRefreshPending = false;
                }
            }

            // Indicators are redrawn here because the fallback in getShuffleMode and getRepeatMode
            // can read the now-bound service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Compared by isNewHtml against a stream URI and saved in the instance state bundle.
     */
    volatile String lastBadHtml;

    // The audio cache service
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * On connect, the cache service is pointed at this activity's own cache file, so later
     * deleteItem, download and cancelDownload calls act on that cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("Audio210612_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Dropped with the connection so nothing waits on a service that is gone.
            pendingRequest = null;
        }
    };
    /**
     * -1 in either field means no pending request. Both are set before a permission dialog or
     * settings screen opens, because the answer comes back asynchronously, and every refusal,
     * cancel or completion path resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState for
     * the description scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and it
     * is saved so the dialog reappears after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched while the progress dialog shows; it is saved as a
     * parcelable so onCreate can mark the lookup as pending after recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup; the progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    // Used to cache texts for track information dialog
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * These views are looked up lazily through findViewById. onStop nulls trackTitleView and
     * seekBar so they are found again, and updateSeekBar only refreshes the title while
     * trackTitleView is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Default tints used until applyThemeColors replaces both from the toolbar theme or the
     * toolbar swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int mutedColor = 0xDFFFFFFF;
    /**
     * Feature switches for the context and options menus; each is checked both when entries are
     * added and again when they are handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkOn = false;
    /**
     * Each tick toggles the elapsed time view's visibility so the time flashes during a pause. The
     * receiver starts it on Paused, and stops it on Preparing, Playing and Stopped while forcing
     * the view back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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
     * A no-argument Handler binds to the looper of the thread that creates the activity, so posted
     * dialog and toast work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second. It reschedules itself only while the service
     * reports playing, so the loop ends by itself on pause or stop, and a position of -1 shows as
     * 0:00.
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * These static helpers reach private state of a given activity instance; each clearing helper
     * writes the field and returns the value it stored, so it can be used inside an expression.
     */
    static void showTrackInfo(Audio210612 activity, AudioItem audioItem, ShoutcastInfo trackInfo) {
        activity.showTrackInfo(audioItem, trackInfo);
    }

    static int resetTrackInfoScrollY(Audio210612 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfo(Audio210612 activity) {
        activity.gettingTrackInfo = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio210612 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Before API 23 (Marshmallow) no runtime grant is needed to change system settings, so the
     * check only applies from M upward.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    /**
     * Builds the share text for one track. A titled item becomes the title plus a bracket of
     * whichever of artist, album and year are non-empty, comma separated, with the URI appended
     * for remote items. An untitled item falls back to its URI alone. For example, title Track, no
     * artist, album Live and a year gives Track (Live, year). A null item or no URI still goes
     * through the listening_to format with an empty description.
     */
    private String getTrackDescription(AudioItem audioItem) {
        String trackDescription = "";

        if (audioItem != null) {
            trackDescription = audioItem.title;

            if (trackDescription != null && trackDescription.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    trackDescription += " (";
                    if (haveArtist) {
                        trackDescription += artist;
                        if (haveAlbum) {
                            trackDescription += ", " + album;
                        }
                        if (haveYear) {
                            trackDescription += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            trackDescription += album;
                            if (haveYear) {
                                trackDescription += ", " + year;
                            }
                        } else if (haveYear) {
                            trackDescription += year;
                        }
                    }
                    trackDescription += ")";
                }
                // Remote items get their URI appended so a recipient can open the stream; a space
                // separates it from any text before it.
                if (audioItem.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = audioItem.uri;
                } else {
                    trackDescription = "";
                }
            }
        }

        String listeningTo = getString(R.string.listening_to, trackDescription);
        return listeningTo;
    }

    /**
     * Second step of setting a sound; the caller has already checked write-settings access. The
     * pending fields are stored first because both the rationale dialog and the system permission
     * prompt answer later. With storage permission already granted, the type is mapped to its
     * RingtoneManager constant and applied at once.
     */
    private void setSoundWithPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String requestText = getString(R.string.file_save_permission_request);
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is the request code, so
                                // onRequestPermissionsResult can tell which sound kind to set.
                                ActivityCompat.requestPermissions(Audio210612.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            // A refusal, or any other button, clears the pending request so a
                            // later permission result cannot act on a stale row.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(requestText, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission has already been granted
            switch (requestType) {
                case TYPE_RINGTONE:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case TYPE_NOTIFICATION:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case TYPE_ALARM:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the LOAD action of the playlist manager service on the saved JSON file, passing
     * maxAgeMillis as its max-age extra. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand the playlist from
     * resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.action.LOAD", null, this,
                Audio210612_PlaylistManager.class);
        serviceIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio210612_playlist.json");
        serviceIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Completion path of a track info lookup. It clears the task and pending item right away, then
     * posts to the handler so dialog work runs on the UI thread. The handler removes the progress
     * dialog, fills the cached texts and shows the info dialog. ShoutcastInfo.empty() is compared
     * by reference, so only that exact value counts as no stream data.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo trackInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream song title is shown under the track title after a
                        // blank line.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator
                                    + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Builds the stream status block: online when status is non-zero,
                        // otherwise offline, followed by lines for current and unique listeners,
                        // peak, maximum and bitrate, each separated by the platform line
                        // separator.
                        trackInfoShoutcast = (trackInfo.status != 0 ? getString(R.string.metadata_status_online):getString(R.string.metadata_status_offline)) + lineSeparator
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set to empty so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    // A freshly opened dialog starts scrolled to the top; only a restored dialog
                    // reuses a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_HTML_DIALOG);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it when shuffle is chosen, and to the
     * service's playlist. The service list is only shuffled when it does not already have the
     * local list's order, so one list is not reshuffled after it already matches. The mode name is
     * then saved with commit, which writes synchronously, and a non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String userMessage) {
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
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    /**
     * Shuffle on keeps the current icon with the accent tint; sequential and any other mode reset
     * the icon and use the muted tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon
     * and differ only by muted versus accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (repeatMode) {
            case OFF:
                repeatImageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatImageView.setColorFilter(mutedColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatImageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                repeatImageView.setColorFilter(accentColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatImageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatImageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatImageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Tells the service first, then the local playlist, then redraws and saves the mode name.
     * Unlike setShuffleMode, it goes through the service's setRepeatMode rather than editing the
     * service's playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String userMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        // Update preferences
        SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    /**
     * The same listener serves both OK and Cancel, so callers must switch on the button code; back
     * or outside-touch dismissal goes only to cancelListener.
     */
    private void showConfirmDialog(String confirmText, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(confirmText).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. A service playing some other playlist still shows
     * the play button here, because the flag is combined with isPlayingCurrentPlaylist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only true if playing and it is current playlist
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; null gives false. The progress
     * dialog uses this to decide between starting a remote stream lookup and showing the info
     * dialog with empty stream data.
     */
    private boolean isNewHtml(String badHtml) {
        boolean isNew = false;
        if (badHtml != null && !badHtml.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Reuses a single Toast, so quick successive messages replace the shown text instead of
     * queueing; null or empty text is ignored.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(toastText);
                statusToast.show();
            }
        }
    }

    /**
     * First step of setting a sound when system settings cannot be written. After confirmation it
     * opens the system manage-write-settings screen for this app's package. onActivityResult then
     * resumes with setSoundWithPermission, which may still ask for storage permission.
     */
    private void requestSettingsPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        String requestText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    settingsIntent.setData(Uri.parse("package:com.obmelix.nada.adzan.kids"));
                    startActivityForResult(settingsIntent, CONFIRM_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(requestText, listener, cancelListener);
    }

    /**
     * Looks the view up lazily and silently does nothing when the layout has no total time view.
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
     * A themeColor of -1 means derive the accent from the toolbar theme's text colour; any other
     * value is used directly. If the theme attribute is missing (id 0), the accent keeps its
     * previous value. The muted colour starts as the accent and becomes the theme's secondary text
     * colour when a theme exists. Transport buttons and time texts get the accent; the shuffle and
     * repeat indicators get the muted tint until their update methods retint an active mode.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            accentColor = themeColor;
        }

        mutedColor = accentColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            mutedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index with an item,
     * not a live stream, and telephony present for a ringtone. Each failed check shows a long
     * toast and stops. On success, SetRingtoneService receives the item, the playlist folder and
     * the RingtoneManager type, and it answers through the broadcasts SetRingtoneReceiver listens
     * to.
     */
    private void setAudioAs(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony; only the ringtone is refused.
                        if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the local cursor and then asks the service to play that row. The item is read from the
     * adapter at the same index, so nothing is sent when there is no adapter or no item there.
     * With no connected service, the call only moves the local index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // Playback is started with startService as well as binding, so the service keeps
                // running after onStop unbinds it.
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Cleared so the next updateSeekBar reloads the title from the service's
                // now-playing text.
                trackTitleView = null;
                // When not yet bound, binding with the same intent is enough, because
                // onServiceConnected calls updateSeekBar.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Lower-casing Audio and adding the suffix gives audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio210612_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Only the three RingtoneManager constants have names; any other value throws
     * IllegalArgumentException. All callers in this class pass one of the three.
     */
    private String getTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Also records statusText so the title survives recreation through onSaveInstanceState.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Sets up a bare playlist shell as the manager's current playlist: its id, automatic source,
     * the saved shuffle and repeat modes, and this class name. It then starts the EXPAND action
     * with the resource arrays and the JSON file name, asking for a save afterwards. Refresh
     * progress shows until PLAYLIST_EXPANDED, an ERROR_EXPANDING error or onStop hides it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio210612_PlaylistManager.class);

        // Set current playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist built from resources in onCreate.
        builder.id = "Audio210612/playlist_686443_341420_210612";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio210612_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set activity-specific params
        serviceIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio210612_track_files);
        serviceIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio210612_track_titles);
        serviceIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio210612_track_descriptions);
        serviceIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio210612_track_types);
        serviceIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio210612_playlist.json");
        serviceIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as item-click and context-menu
     * listener; later calls swap in the current playlist. The list then scrolls back to the row
     * saved by savePlaylistState. A pending start request is consumed here: playback begins at row
     * 0 when the service is stopped, or when it is paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio210612));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scroll list back to saved position
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlistRefreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                playlistRefreshPending = false;
            }
        }
    }

    // Brings the service's playlist in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Every caller has already assigned the new list to the playlist field, so
        // matches(playlist) compares the service list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            // Sync State
            if (audioPlaylist != null) {
                // Static preparation step run before the playlist comparisons below.
                Playlist.prepare();
                if (!audioPlaylist.matches(playlist)) {
                    // A service busy with an unrelated playlist keeps it; the new list is not
                    // handed over.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while the item at that index is the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by URI. For example, service index 3 holding
                    // a different item, with the current item found at row 5 of the new list,
                    // gives a current index of 5. Nothing found leaves -1, and the new list's
                    // index is then left unchanged.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(audioPlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state, and the service receives
                // the new list even when the indexes already matched.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads the saved mode with OFF as the default, so when a preferences object exists the result
     * is never null and the later fallbacks run only if getSharedPreferences returned null. A
     * stored name that is not an enum constant makes valueOf throw IllegalArgumentException. The
     * fallback order is local playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        //
        // First look in preferences
        //
        SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            // Use play list mode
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
     * Same scheme as getRepeatMode: saved name first with SEQUENTIAL as default, then local
     * playlist, service, and SEQUENTIAL; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        // First look in preferences
        SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            // Use play list mode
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
     * Stores the first fully visible row (0 when none is fully visible) plus, when a playlist
     * exists, its player state name and current index, in the activity's own getPreferences file.
     * It writes nothing when the layout manager is not set up yet. refreshList reads listIndex
     * back to restore the scroll.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the bound service holds the same playlist as this screen, whether or not
     * anything is playing; the play state is checked separately where it matters.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Assumes telephony when the telephony service is unavailable
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (manager != null) {
            hasTelephony = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * The progress is shown by expanding the refresh item's action view; without the item yet, the
     * request is parked in startProgressWhenReady.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a later menu creation does not restart progress that was
     * already hidden.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call and enables it only when the service holds this
     * playlist. With a loaded track it sets max to the duration, fills the title only while
     * trackTitleView is null, shows position and total time (or 0:00 for -1), and starts the
     * one-second poll if playing. The seek listener and the play/pause buttons are refreshed every
     * time.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // fromUser separates drags from the programmatic setProgress calls made by
                        // the poller and the receiver, so those updates never seek the player.
                        if (fromUser) {
                            if (audioService != null) {
                                // Dragging while another playlist plays only moves the time label;
                                // the player is not moved.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The local playlist must be published to the manager before SAVE starts, since the service
     * writes whatever playlist is current there to the JSON file; the PLAYLIST_SAVED reply needs
     * no action.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.action.SAVE", null, this,
                Audio210612_PlaylistManager.class);
        serviceIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio210612_playlist.json");
        Audio210612_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the recycler's NO_POSITION value of -1, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the action as its group id and the row position as its item id, which
     * onContextItemSelected decodes. Track info is offered only when the row has an item. The
     * ringtone entry is hidden without telephony, matching the refusal in setAudioAs.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker using the material style name.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return path from the write-settings screen. If settings can now be written and a request is
     * pending, it re-enters setSoundWithPermission, which goes on to the storage permission step;
     * otherwise the pending request is dropped. super still receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CONFIRM_WRITE_SETTINGS) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Pushes the local playlist to the service and sends the play action for the local
            // current index (0 without a playlist) with player type 0; nothing happens before the
            // service is bound.
            if (id == R.id.play) {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        // This gets it started
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                    if (audioService != null) {
                        // This is what actually pauses it
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                }
            } else if (id == R.id.stop) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                }
            } else if (id == R.id.prev) {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(intent);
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
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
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
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
            }
        }
    }

    /**
     * An item id of -1 means the entry did not come from a row menu; otherwise the id is the row
     * position and the group picks the action. Unknown groups and -1 ids go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
            case MENU_GROUP_SHARE:
                if (shareContextEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Uses the listening_to text built by getTrackDescription, falling
                            // back to the app name only when that text is empty.
                            String trackDescription = getTrackDescription(audioItem);
                            String title = (trackDescription.length() > 0) ? trackDescription
                                    : getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Setting a sound needs system-settings write access first and storage permission
            // second; without settings access the settings screen is requested, and its result
            // later re-enters this chain.
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(TYPE_RINGTONE, id);
                    } else {
                        requestSettingsPermission(TYPE_RINGTONE, id);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(TYPE_NOTIFICATION, id);
                    } else {
                        requestSettingsPermission(TYPE_NOTIFICATION, id);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(TYPE_ALARM, id);
                    } else {
                        requestSettingsPermission(TYPE_ALARM, id);
                    }
                }
                break;
            case MENU_GROUP_DELETE_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // A bound cache service is called directly; otherwise an intent starts it,
                        // so the action still works while binding is pending. The download groups
                        // below follow the same pattern.
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case MENU_GROUP_RESTART_QUEUE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Only downloadable, non-live items are queued; live streams have no
                        // finite file to cache.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
            break;
            // Only records the item and shows the progress dialog; preparing that dialog in
            // onPrepareDialog is what starts the lookup.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            break;
            case MENU_GROUP_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // Stop and pause act only on the row that is the current index of the playlist the
            // service holds.
            case MENU_GROUP_STOP_QUEUE:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
            break;
            case MENU_GROUP_PAUSE_QUEUE:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
            break;
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case MENU_GROUP_CANCEL_QUEUE:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            break;
            case MENU_GROUP_PLAY_AFTER_CURRENT:
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PLAY_IN_QUEUE:
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // On the playing row it rewinds the service to 0 and, with a bound cache, resets the
            // saved progress. On any other row it resets the saved progress only when the cache is
            // bound. The list is redrawn only if something changed.
            case MENU_GROUP_CLEAR_FROM_QUEUE:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        updated = true;
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(id), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores saved state, then picks
     * a playlist source. If the manager is idle, an expandable playlist is loaded from its saved
     * file, and any other playlist is built from resource arrays and shown at once. If the manager
     * is already busy, its result arrives through the receiver registered in onStart. Volume keys
     * are set to the music stream, and theme colours are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio210612_activity_title);

        boolean trackInfoPending = false;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id given in its own layout file.
            stub.setInflatedId(View.NO_ID);
            View viewStub = stub.inflate();
            if (viewStub == null) {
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, since it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Declares that adapter changes do not alter the recycler's own size, so content updates
        // skip a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeColor(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress or an open dialog at save time both count as pending track
            // info, which changes the max age used for loading below.
            trackInfoPending = gettingTrackInfo != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_STRING_ID);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Always cleared here, so any deferred start from a previous instance is dropped.
        playlistRefreshPending = false;
        if (!Audio210612_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio210612_track_types,
                    R.array.Audio210612_track_files);
            if (playlistExpandable) {
                // Need to show refresh progress bar
                needRefreshAction = true;
                // 86400000 ms is 24 hours; while track info is being restored, 0 is passed as the
                // max age instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio210612/playlist_686443_341420_210612";
                builder = builder.fromResources(this, R.array.Audio210612_track_files, R.array.Audio210612_track_titles,
                        R.array.Audio210612_track_descriptions, R.array.Audio210612_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On recreation the restored flags are kept; only a fresh start recomputes
            // expandability while the manager is busy.
            if (savedInstanceState == null) {
                // Figure out if it is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio210612_track_types,
                        R.array.Audio210612_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is mid-expansion, the refresh progress is shown again, or deferred
            // until the menu exists.
            if (Audio210612_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set the audio manager control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded only when a default display is available.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set colors for theme
        applyThemeColors(-1);

    }

    /**
     * The track info dialog is built once around an inflated view; OK and cancel both clear
     * showingTrackInfo so it is not reopened after recreation. The progress dialog's cancel stops
     * the running lookup and removes the dialog, so the next showDialog builds and prepares it
     * fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case TRACK_INFO_HTML_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder.setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case GETTING_TRACK_INFO_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    /**
     * Pins share to the action bar with the share icon, or removes it. The refresh item is kept
     * only when needed, and any progress request made before the menu existed is started now. The
     * base overload receives the inflater with false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup and drops the service reference so late callbacks find nothing to
     * act on.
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

    /**
     * handled stays false for the shuffle items, and for repeat items without a playlist, so those
     * also reach super. The share path prefers the service's now-playing text unless it equals the
     * no_track string, appending the URI for remote items. Without a loaded track it uses the
     * local current item, and the app name as a last resort.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        String message = null;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            handled = true;
            // The index comes from the service's playlist, since only it knows what is actually
            // playing; the row is scrolled to the top with no offset.
            int current = isPlayingCurrentPlaylist() ? audioService.getPlaylist().getCurrentIndex() : -1;
            if (current != -1 && layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(current, 0);
                break;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            handled = true;
            // Saving the scroll and player state first lets refreshList restore the position once
            // the expanded playlist arrives.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.stop:
            handled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, message);
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, message);
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, message);
            }
            break;
        case R.id.share:
            handled = true;
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item2.uri;
                }
            } else {
                // Use playlist
                if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = getTrackDescription(playlist.getCurrentItem());
                    }
                }
            }
            String textToShare = (shareText.length() != 0) ? shareText :
                getString(R.string.listening_to, AppInfo.getAppName(this, themeId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
            startActivity(intent);
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves list position and player state every time the screen leaves the foreground, and clears
     * configurationRetained.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        configurationRetained = false;
    }

    /**
     * Called on every showDialog. For track info, the title falls back to a placeholder, and each
     * optional section (artist, album, year, stream status, description) shows its heading,
     * divider and text only when its text is non-empty. For the progress dialog, this is where the
     * lookup starts: a remote task for live streams, an asset task for bundled files, otherwise a
     * file task, each reporting to a listener holding this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_HTML_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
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
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling straight away would use the old content height.
                            scrollView.post(new Runnable() {

                                @Override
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
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            if (gettingTrackInfo != null) {
                AudioItem audioItem = gettingTrackInfo;
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose URI does not pass isNewHtml skips the network lookup and
                    // shows the dialog with empty stream data straight away.
                    if (isNewHtml(audioItem.uri)) {
                        gettingTrackInfo = audioItem;
                        Audio210612StreamInfoCallback onRemoteTaskCompletedListener =
                                new Audio210612StreamInfoCallback(this, audioItem);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(onRemoteTaskCompletedListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfo = audioItem;
                    Audio210612TrackInfoReadyListener onTaskCompletedListener =
                            new Audio210612TrackInfoReadyListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(onTaskCompletedListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty folder is prefixed, so folder audio with file a.mp3
                            // opens audio/a.mp3; a null or empty folder uses the URI alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio210612TrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(onTaskCompletedListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Preparing the progress dialog with no pending item posts an error toast.
                if (handler != null) {
                    handler.post(new Audio210612TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Checks the radio entries that match the saved shuffle and repeat modes each time the menu is
     * shown; an unexpected repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * For the three sound codes, a sound is set only if the first result is granted, using the row
     * stored in pendingTrackIndex. An empty result array, as after an interrupted request, sets
     * nothing. Other codes go to super, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
        case TYPE_RINGTONE:
        case TYPE_NOTIFICATION:
        case TYPE_ALARM:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case TYPE_RINGTONE:
                        setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case TYPE_NOTIFICATION:
                        setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case TYPE_ALARM:
                        setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                        break;
                }
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists need work here: ads resume, an EXPANDED manager status triggers a
     * fresh expansion, and a SAVED status reloads the file with a 24-hour max age; other states do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio210612_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back, under the same keys, so the info dialog and a pending
     * lookup survive recreation. The description scroll offset is captured only while the dialog
     * is showing; otherwise no offset is written and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString(STATUS_STRING_ID, statusText);
    }

    /**
     * Binds the cache service and, unless already bound or requested, the audio service with the
     * START action and player type 0. The three receivers are registered only when their fields
     * are null; onStop unregisters and nulls them, so each start registers exactly one of each.
     * The seek bar is refreshed last.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Set up player type
        playerType = PodcastPreferences.getPlayerType(this);

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // bindRequested stops a second bind when playTrackAt or an earlier start has already asked
        // for one.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Bind to local service
            Intent intent = new Intent("com.obmelix.nada.adzan.kids.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then cancels the cache
     * sync task. It unbinds both services and clears their flags so onStart binds again, and
     * unregisters all three receivers. Cached views are dropped and refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio210612_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (serviceBound) {
            unbindService(audioConnection);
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A background of -1 means no swatch colour and leaves the controls strip as it is; the
     * foreground goes to applyThemeColors, where -1 means derive the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so playback of another
     * playlist never changes this screen. STATE_CHANGED maps the state name onto the buttons, time
     * display, blinking and title, then redraws the list so row states follow. POSITION_CHANGED
     * moves the seek bar and label. NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows
     * its message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED".equals(action)) {
                    // The state has changed, set the play/pause button visibility
                    String statusString = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.STATE");
                    intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(statusString)) {
                    // Preparing shows the pause button, stops blinking and rewinds the display to
                    // 0:00 before the new track reports a position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updateSeekBar also restarts the one-second progress poll, which stopped
                        // itself when playback paused.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Change in position, update the seekbar and the text
                        int seekPosition = intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes the no_track string; a stopped player
                    // blanks a real title instead, consistent with the Stopped case.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() ==
                                AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.obmelix.nada.adzan.kids.broadcast.ERROR".equals(action)) {
                    String userMessage = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.ERROR_MESSAGE");
                    if (userMessage != null) {
                        setTrackTitle(userMessage);
                    }
                }
            }
        }

    }

    /**
     * Background pass that reconciles cache entries with playback for every playlist row. Its
     * activity field must be set before execute. The loop checks isCancelled on every row, so
     * onStop's cancel ends it early. It returns whether any entry changed, and onPostExecute
     * redraws the list only for a changed, uncancelled run.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio210612 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean deleteUnused = CacheSettings.isAutoDeleteEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With another playlist in the service, AudioItem.empty() stands in for the
                    // current item, so no row counts as current.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            // If it is in the cache, update it
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Complete entries whose local file check fails are marked
                                // incomplete.
                                if (cacheItem.complete) {
                                    boolean fileExists = (deleteUnused && activity.cacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(activity.cacheService.getPath(uri)).exists());
                                    if (!fileExists) {
                                        // Mark it as incomplete, local file is gone
                                        activity.cacheService.setItemComplete(uri, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live entries are
                                // resumed. A PLAYING or STREAMING status left on any row that is
                                // not the live current item is reset to STOPPED.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        !(samePlaylist && isCurrentItem)) {
                                    // Reset state to stopped
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item's cache status follows the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED when
                            // paused.
                            if (samePlaylist && isCurrentItem) {
                                // Its the current item
                                if (activity.audioService.isPlaying()) {
                                    // We are playing or streaming it
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the completeness check runs, since
                    // playing state cannot be known.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            // If it is in the cache, check to see if it has changed
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    boolean fileExists = (deleteUnused && activity.cacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(activity.cacheService.getPath(uri)).exists());
                                    if (!fileExists) {
                                        // Mark it as incomplete, local file is gone
                                        activity.cacheService.setItemComplete(uri, false);
                                        updated = true;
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
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
     * Handles the manager's broadcasts. LOADED and EXPANDED both adopt the manager's current
     * playlist, reapply the saved modes, sync it into the service and redraw. NOT_LOADED falls
     * back to expanding from resources. ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before the playlist field is replaced: it is true when the
                // service has no playlist or holds the old local one.
                boolean updateService = (audioService != null &&
                        (audioService.getPlaylist() == null ? true :
                                (audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio210612_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh list
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again at once; the expanded path below skips this
                    // because the expand request already asked the manager to save.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After loading, the seek bar is refreshed and blinking restarts if the
                    // service is paused on this playlist.
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null &&
                        (audioService.getPlaylist() == null ? true :
                                (audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio210612_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh list
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when the manager has no playlist to hand over.
                hideRefreshProgress();
            } else if ("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Registered in onStart for the ringtone-set and error broadcasts; both branches take no
     * action.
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

}
