/*
 * Runs a music-player screen with a track list, transport controls, a seek bar and shuffle and
 * repeat indicators, handing playback to a bound AudioService and download state to a bound
 * AudioCacheService. The playlist is built from resource arrays or, when expandable, loaded,
 * expanded and saved as JSON by Audio209699_PlaylistManager, which answers with broadcasts and
 * passes playlists through its static current-playlist slot. onStart binds both services and
 * registers the receivers, and onStop releases them. Service broadcasts touch the controls only
 * while the service plays this activity's playlist. Row context menus set system sounds through a
 * permission chain, share, manage downloads or show track metadata.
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
 * Acts as its own click listener for the control buttons and as both the row-click and
 * row-context-menu listener for PlaylistAdapter, so every control and row event lands in a method
 * of this class.
 */
public class Audio209699 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Lowercases "Audio" on each call and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean autoStartEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the "material" tag.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Takes the AudioCacheService instance from the ServiceBinder's serviceRef and, as soon as the
     * binding completes, points it at this screen's own cache file, Audio209699_cache.dat. A
     * disconnect only clears the bound flag and the pending cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("Audio209699_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheSession = null;
        }
    };
    /**
     * Synchronizes with the playback service once the binding completes: refresh the seek bar,
     * restart the paused-time blink if playback is paused, then reconcile playlists and redraw the
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Decides which playlist object is authoritative. When the service already holds a
            // non-empty playlist that isSamePlaylist reports as this one, the activity adopts the
            // service's instance, so its cursor and state reflect what is playing, and pushes it
            // into the adapter. When the service holds none or an empty one, the activity hands
            // over its own. A different non-empty playlist on the service is left alone. In both
            // adopting branches startIndex goes back to 0 and auto-play is turned off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
                // refreshPending asks for the first track to start once a service is available;
                // clearing it right after keeps the request to a single play.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from the stored preferences, which getPlaylistMode and
            // getRepeatMode read before falling back to the playlist or service.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Last text given to setTrackTitle; saved across recreation and compared against the no_track
     * string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Root of the inflated track-info layout; set when dialog 2 is created and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;

    // toggles the visibility of the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkOn and then flips it, so the time label alternates between
            // visible and invisible; while the label has not been found yet the flag does not
            // change.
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
     * The activity's own playlist. It may be replaced by the service's instance or by the playlist
     * manager's result, and stays null until an expandable playlist finishes loading, so callers
     * check it for null.
     */
    private Playlist playlist;
    /**
     * seekBar and trackTitleView are nulled in onStop and looked up again on demand, so a later
     * start finds them afresh.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created once and reused by showToast, so repeated messages update one toast object instead
     * of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Tint for active controls; overwritten by applyThemeColors, which onCreate calls and
     * onToolbarSwatchReady calls again.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons while their mode is off; applyThemeColors derives it
     * from activeColor.
     */
    private int inactiveColor = -536870913;

    protected LinearLayoutManager layoutManager;

    private boolean blinkOn = false;
    private boolean cacheServiceBound;
    /**
     * Each of these flags gates both adding its context-menu entry and acting on that entry in
     * onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the toolbar share action is kept and shown as an always-visible icon, or
     * removed from the menu.
     */
    private boolean shareMenuShown = true;
    private boolean serviceBound = false;
    /**
     * Set while a bindService call to the player is outstanding so onStart does not bind twice;
     * onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers that the refresh spinner should appear when the refresh menu item does not exist
     * yet; onCreateOptionsMenu applies it once the item is created. Saved across recreation.
     */
    private boolean showRefreshProgress;
    /**
     * Whether the options menu keeps the refresh item; set from playlistExpandable on a fresh
     * start and restored from saved state otherwise.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and a service are available; consumed by the
     * player connection or by refreshPlaylistAdapter.
     */
    private boolean refreshPending;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Track whose metadata is being fetched for the info dialog; saved as a parcelable so a
     * recreated activity can prepare the progress dialog for it again.
     */
    AudioItem pendingTrackItem;
    private CacheConnection pendingCacheSession;
    /**
     * Request code of the sound action waiting on a permission (1 ringtone, 2 notification, 3
     * alarm), or -1 when nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position of the row that pending action applies to, or -1 when nothing is pending.
     */
    private int pendingPermissionType = -1;
    private MenuItem refreshMenuItem;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last primary color other than -1 from the toolbar swatch, used as the controls background.
     */
    private int toolbarColor;
    /**
     * Display rotation read in onCreate; stays -1 if no display is returned.
     */
    private int lastRotation = -1;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it, such as those from showTrackInfo, run there.
     */
    private final Handler handler = new Handler();
    /**
     * Compared by hasChangedBadHtml against a stream URI to decide whether to query remote stream
     * info; saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * These strings fill the track-info dialog; loadTrackInfo sets them, onSaveInstanceState saves
     * them and onCreate restores them.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is meant to be up; cleared by its OK button or a cancel, and used
     * to choose a zero max age when reloading the playlist.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the info dialog's text, captured in onSaveInstanceState and reapplied
     * after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * -1 means not resolved yet; onCreate fills it from the app theme color.
     */
    int accentColor = -1;

    /**
     * Package-private static entry point that reaches the private showTrackInfo of the given
     * activity.
     */
    static void showTrackInfo(Audio209699 activity, AudioItem item, ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    /**
     * Each of these static helpers clears one field on the given activity and returns the value it
     * just stored, 0 or null.
     */
    static int resetTrackInfoScrollY(Audio209699 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * With pendingTrackItem cleared, onSaveInstanceState no longer stores an item to fetch.
     */
    static AudioItem clearPendingTrackInfo(Audio209699 activity) {
        activity.pendingTrackItem = null;
        return null;
    }

    /**
     * Dropping the task means the progress dialog's cancel listener has nothing left to cancel.
     */
    static TrackInfoTask clearTrackInfoTask(Audio209699 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Formats an item for sharing. With a title, artist, album and year follow in parentheses in
     * that order, comma-separated among those present, and a remote item's URI follows after a
     * space; title "Dawn", artist "Choir" and album "Vol 1" give "Dawn (Choir, Vol 1)". Without a
     * title the URI alone is used, or an empty string. The result is always wrapped by the
     * listening_to format, so a null item still yields that text with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            result = item.title;
            if (result == null || result.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                } else {
                    result = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    result += " (";
                    if (haveArtist) {
                        result += artist;
                        if (haveAlbum) {
                            result += ", " + album;
                        }
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveAlbum) {
                        result += album;
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * True only for a non-null string that differs from lastBadHtml; a null argument gives false,
     * and while lastBadHtml is null any non-null argument counts as changed.
     */
    private boolean hasChangedBadHtml(String html) {
        boolean changed = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Below API 23 no runtime grant exists for writing system settings, so this is true; from API
     * 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Treats the device as able to ring unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE; a missing manager counts as telephony present.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * False without a bound cache service or with a null or empty path; otherwise checks whether a
     * file exists at the path the cache service maps the item to.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Storage step of the sound-setting chain. It records the request id and row, then ensures
     * WRITE_EXTERNAL_STORAGE. When missing, the id itself becomes the permission request code, so
     * onRequestPermissionsResult can map it back; when the system asks for a rationale, a
     * confirmation dialog comes first and declining or cancelling clears the pending pair.
     */
    private void requestStoragePermission(final int id, final int typeId) {
        pendingPermissionRequest = id;
        pendingPermissionType = typeId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio209699.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest
                                        );
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        id
                );
            }
        } else {
            // Already granted, so act now. Ids map to the sound types that setAsSound and
            // getSoundTypeName use: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4 (alarm); an
            // alarm request on row 5 calls setAsSound(5, 4).
            switch (id) {
                case 1: {
                    setAsSound(typeId, 1);
                    break;
                }
                case 2: {
                    setAsSound(typeId, 2);
                    break;
                }
                case 3: {
                    setAsSound(typeId, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            // Cleared after acting so a later permission result cannot replay this request.
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the user to open the system write-settings screen for this package, started with
     * request code 50; onActivityResult resumes the chain at the storage step if the right was
     * granted. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int id, final int typeId) {
        pendingPermissionRequest = id;
        pendingPermissionType = typeId;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obmelix.nada.adzan.kids"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE versus anything else); back presses and outside touches go to the cancel
     * listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Hands a freshly loaded playlist to the playback service while keeping the service's place in
     * it; with no service or a null playlist nothing happens.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the activity's current one but is the
                // same playlist as the new one, the position carries over. If the old cursor is
                // unset or no longer points at the service's current item, that item is looked up
                // in the new playlist, first as an item and then by URI; otherwise the old index
                // is reused. The index is applied only when valid, so a track absent from the new
                // list leaves the new cursor as built.
                if (!existingPlaylist.matches((Object) playlist)) {
                    if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
                        // the service is playing an unrelated playlist
                        return;
                    }
                    boolean serviceCurrentItemChanged = false;
                    int index = existingPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(existingPlaylist.getItem(index),
                                                     audioService.getCurrentItem())
                    ) {
                        serviceCurrentItemChanged = true;
                    }
                    if (serviceCurrentItemChanged) {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist and the
                // unrelated-playlist return did not fire.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, so the new playlist replaces whatever
            // the service held unless the early return fired.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Expands the refresh action view, or, if the menu is not built yet, sets showRefreshProgress
     * so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    /**
     * Clears the deferred flag in both branches so a menu rebuilt later does not bring the spinner
     * back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshProgress = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Fills the dialog strings. With real Shoutcast info (anything but the shared empty instance,
     * compared by identity) the title gains a blank line and the stream's song title, and a status
     * block lists online or offline state (status 0 means offline), current and unique listeners,
     * peak, maximum and bitrate, one per line. Artist, album and year are always cleared and the
     * description comes from the item.
     */
    private void loadTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String crlf = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + crlf + crlf + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = "";
            String status = getString(R.string.metadata_status_online);
            if (shoutcastInfo.status == 0) {
                status = getString(R.string.metadata_status_offline);
            }
            trackInfoShoutcast += status + crlf;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + crlf;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners) + crlf;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners) + crlf;
            trackInfoShoutcast += getString(R.string.metadata_bitrate,
                    shoutcastInfo.bitrate);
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
     * Called once metadata is ready. The fetch fields are cleared at once, while closing the
     * progress dialog and opening the info dialog are posted to the handler so they run on the
     * main thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Dialog 3 is the progress dialog; removing it discards the instance
                            // so a later fetch creates it anew.
                            removeDialog(3);
                            loadTrackInfo(item, shoutcastInfo);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            hasChangedBadHtml(item.uri);
                        }
                    }
            );
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio209699_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Wires the controls and the list, restores dialog and menu state, then gets a playlist either
     * from resources at once or asynchronously from the playlist manager; theme colors are applied
     * last, once all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio209699_activity_title);

        // The stub is replaced by the music_controls layout; if inflation returns nothing the stub
        // is hidden with GONE.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                // couldn't inflate
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached, matching the lookups in
        // updatePlayPauseButtons.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Content changes do not alter the RecyclerView's own size, which lets it skip relayouts
        // of itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getThemeColor(this);
        }

        int length;

        boolean haveTrackItem = false;
        // Restores the info-dialog state, status text and refresh-menu flags written by
        // onSaveInstanceState; the keys must stay identical to that method's.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                haveTrackItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showRefreshProgress = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady"
            );
            needRefreshAction = savedInstanceState.getBoolean (
                    "NeedRefreshAction"
            );
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any start request from before recreation is dropped.
        refreshPending = false;

        // If the manager is already loading or expanding, no new request is started; a fresh start
        // only works out whether the playlist is expandable, and an expansion in progress brings
        // the refresh spinner back.
        if (Audio209699_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio209699_track_types,
                        R.array.Audio209699_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio209699_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio209699_track_types,
                    R.array.Audio209699_track_files
            );

            // Expandable playlists load from the saved JSON. The max age is 0 when an info dialog
            // is showing or its fetch is pending, otherwise 86400000; the value reaches the
            // manager as its MAX_AGE_MILLISECS extra.
            if (playlistExpandable) {
                needRefreshAction = true;
                length = 0;
                if (!showingTrackInfo && !haveTrackItem) {
                    length = 86400000;
                }
                startPlaylistLoad(length);
            } else {
                // Fixed playlists are built synchronously from four parallel resource arrays
                // (files, titles, descriptions, types), take the stored shuffle and repeat modes,
                // and are shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio209699/playlist_686443_341420_209699";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(
                                this,
                                R.array.Audio209699_track_files,
                                R.array.Audio209699_track_titles,
                                R.array.Audio209699_track_descriptions,
                                R.array.Audio209699_track_types
                        );
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(
                this,(LinearLayout) findViewById(R.id.contentAdLayout)
        );

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the tints from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
     * fetched. Both the OK button and a cancel of dialog 2 clear showingTrackInfo, which
     * onPrepareDialog and onSaveInstanceState rely on.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        Dialog.OnClickListener dialogListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }
                ;
        Dialog.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }
                ;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, dialogListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch with interruption,
                // forgets the item and discards the dialog; with no task running the cancel does
                // nothing further.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs before each show. For dialog 2 it copies the stored strings into the layout; for dialog
     * 3 it starts the metadata fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title text instead of hiding the row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Same pattern for each section from here on: a null or empty string hides the
                // heading, divider line and text together with GONE, so no space is left for them.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, once the new text is tall
                        // enough to reach the saved offset.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem _pendingTrackItem = pendingTrackItem;
            if (_pendingTrackItem != null) {
                // For live streams remote info is requested only when hasChangedBadHtml reports
                // the URI differs from lastBadHtml; otherwise the dialog opens at once with empty
                // Shoutcast info.
                if (_pendingTrackItem.type.isLiveStream()) {
                    if (hasChangedBadHtml(_pendingTrackItem.uri)) {
                        pendingTrackItem = _pendingTrackItem;
                        Audio209699StreamInfoCallback listener = new Audio209699StreamInfoCallback(this, _pendingTrackItem);
                        RemoteTrackInfoTask remoteTrackInfoTask =
                                new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[]{_pendingTrackItem.uri});
                    } else {
                        showTrackInfo(_pendingTrackItem, ShoutcastInfo.empty());
                    }
                } else {
                    // not a stream
                    pendingTrackItem = _pendingTrackItem;
                    // Non-stream items: assets are opened through AssetManager, prefixed by the
                    // playlist's folder when one is set (folder "audio" and URI "a.mp3" give
                    // "audio/a.mp3"); other URIs go to FileInfoTask. A failed asset open clears
                    // the fetch state and posts the fallback runnable.
                    Audio209699TrackInfoReadyListener listener = new Audio209699TrackInfoReadyListener(this, _pendingTrackItem);
                    if (_pendingTrackItem.isAsset()) {
                        AssetInfoTask assetInfoTask =
                                new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = _pendingTrackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio209699TrackInfoFallback(this, _pendingTrackItem));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask =
                                new FileInfoTask(listener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{_pendingTrackItem.uri});
                    }
                }
            } else {
                // With no item to fetch for, an error toast is posted instead of starting a task.
                if (handler != null) {
                    handler.post(new Audio209699TrackInfoErrorToast(this));
                }
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Shown as an always-visible share icon when enabled, otherwise removed from the menu.
        if (shareMenuShown) {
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

        // The refresh item exists only when needRefreshAction is set; its reference is kept for
        // showRefreshAction and hideRefreshAction, and a spinner requested before the menu existed
        // is shown here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is prepared; any
     * shuffle mode other than SEQUENTIAL checks shuffle_mode_on, and an unknown repeat mode checks
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Actions not marked handled, including both shuffle items and the repeat items when no
     * playlist exists, are also passed to the base class after running.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled= false;
        switch (item.getItemId()) {
            case R.id.stop: {
                // Stop is delivered as an intent to the service class rather than as a direct
                // call.
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    ));
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text when it has a track (skipping the
                // no_track placeholder) plus a remote item's URI; otherwise formats the local
                // playlist's current item; if both give nothing, the app name is shared. The text
                // goes out through a plain-text ACTION_SEND chooser-less intent.
                String nowPlaying= "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this,accentColor)
                    );
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves scroll and cursor, then asks the manager to rebuild the playlist from
                // resources; the spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
                // status hides it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // Brings the playing track into view; says so when there is none
                if (isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled= true;
                break;
            }
            default: {
                break;
            }
        }
        // A handled item returns true; anything else lets the base class decide.
        return handled ? handled: super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service, then starts it at the playlist's
            // current index (0 without a playlist) with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass()
                    );
                    int playIndex = 0;
                    if (playlist != null) {
                        playIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    ));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    ));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it plays this playlist;
                // otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()
                        )
                    );
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass()
                            )
                    );
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new state.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other row starts playing at that position.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries carry the row position as item id and the action in the group id: 6 track info,
        // 1 ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected decodes the same
        // pair. The ringtone entry also requires telephony, and a missing item falls back to a
        // generic header without the info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            }
            if (notificationMenuEnabled) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmMenuEnabled) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareMenuEnabled) {
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * Final step of the sound chain. It needs mounted external storage, a playlist and a valid
     * row; live streams are refused, and type 1 (ringtone) also needs telephony.
     * SetRingtoneService does the work and receives the item, the playlist folder and the type;
     * each failure is reported with a long toast.
     */
    private void setAsSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item =
                        playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Names the sound type for messages; only 1, 2 and 4 are accepted, and anything else throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case 4: {
                name = getString(R.string.alarm_sound);
                break;
            }
            case 2: {
                name = getString(R.string.notification_sound);
                break;
            }
            case 1: {
                name = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }

        }
        return name;
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and a request
     * is pending, the chain continues at the storage permission; otherwise the request is dropped.
     * Other codes only reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Decodes the group id as the action and the item id as the row position, as set up in
     * onCreateItemContextMenu. Items with id -1 and unknown groups go to the base class; every
     * known group returns true even when its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Sound groups 1 to 3 start the chain at the write-settings step when that
                    // right is missing, otherwise directly at the storage step, passing the row
                    // along.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 4: {
                    // Share builds the same text as buildNowPlayingText for the chosen row; intent
                    // stays null on any failure, so nothing is launched then.
                    Intent intent = null;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = "";
                                nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppInfo.getAppName(this,accentColor)
                                    );
                                }
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }
                // Group 19 deletes the row's cached file, directly through the bound cache service
                // or, when unbound, by an explicit DELETE intent to AudioCacheService.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent();
                                intent.setAction(
                                        "com.obmelix.nada.adzan.kids.AudioCache.action.DELETE"
                                );
                                intent.setClass(
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Groups 11 and 12 download a downloadable, non-stream item; 11 passes true as the
                // last download argument and AUTOPLAY true in the intent fallback, while 12 passes
                // false for both.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setAction(
                                            "com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD"
                                    );
                                    intent.setClass(
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra(
                                            "com.obmelix.nada.adzan.kids.extra.FROM_URI",
                                            audioItem.uri
                                    );
                                    intent.putExtra(
                                            "com.obmelix.nada.adzan.kids.extra.AUTOPLAY",
                                            true
                                    );
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setAction(
                                            "com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD"
                                    );
                                    intent.setClass(
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra(
                                            "com.obmelix.nada.adzan.kids.extra.FROM_URI",
                                            audioItem.uri
                                    );
                                    intent.putExtra(
                                            "com.obmelix.nada.adzan.kids.extra.AUTOPLAY",
                                            false
                                    );
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Group 18 rewinds a row: for the row the service is on it seeks to 0 without
                // auto-play, and whenever the cache service is bound the stored progress for the
                // row's URI is reset to 0; the list is redrawn only when one of these ran.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean needSync = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)
                        ) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            needSync = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            needSync = true;
                        }
                        if (needSync) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Group 13 cancels the row's download; it needs the bound cache service and has no
                // intent fallback.
                case 13: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                audioCacheService.cancelDownload(item2.uri);
                            }
                        }
                    }
                    break;
                }
                // Groups 17 (stop) and 16 (pause) act only on the row the service is currently on
                // within this playlist.
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)
                        ) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            ));
                        }
                    }
                    break;
                }
                case 16: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)
                        ) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            ));
                        }
                    }
                    break;
                }
                // Group 6 opens the progress dialog; onPrepareDialog then starts the fetch for
                // pendingTrackItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            pendingTrackItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Cancels a running metadata fetch and drops the service reference; service bindings and
     * receivers are released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Persists scroll position and cursor every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4 as in requestStoragePermission, and
     * pendingPermissionType holds the row. A denial does nothing, and the pending pair is cleared
     * in every case, including unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(
                final int requestCode,
                String permissions[],
                int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(
                            pendingPermissionType,
                            1
                    );
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(
                            pendingPermissionType,
                            2
                    );
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(
                            pendingPermissionType,
                            4
                    );
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Only for expandable playlists: an EXPANDED status re-runs the expansion, a SAVED status
     * reloads the JSON with the same max age onCreate uses, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio209699_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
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

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here must stay identical to those read back in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // TrackInfoScrollY is not written and onCreate falls back to 0.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers three receivers, each guarded so repeated starts do not
     * bind or register twice; onStop reverses every step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The player is bound with an explicit START-action intent and player type 0, and
        // serviceBinding blocks a second bind while this one is in flight.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.obmelix.nada.adzan.kids.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

        }

        // Playback broadcasts: state, now-playing text, position, track and error.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerAppReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerAppReceiver(setRingtoneReceiver,intentFilter);
        }

        // Playlist manager outcomes for this screen's playlist: loaded, not loaded, saved,
        // expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            intentFilter.addAction(
                    "com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            intentFilter.addAction(
                    "com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            intentFilter.addAction(
                    "com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            intentFilter.addAction(
                    "com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.broadcast.ERROR"
            );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerAppReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refreshes the seek bar from whatever service state is available now.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases everything onStart acquired.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio209699_PlaylistManager.isSavingOrExpanding(this)) {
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
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Stores in this activity's private preferences the first fully visible row (0 when the layout
     * manager returns -1), plus, with a playlist, its player state name and current index;
     * refreshPlaylistAdapter scrolls back to listIndex. commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * The empty body means nothing runs when the user leaves the screen through Home.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * True only when both the service and the playlist exist and the service's playlist
     * isSamePlaylist as this one; gates the controls and the broadcast handling.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist current = audioService.getPlaylist();
            result = playlist.isSamePlaylist(current);
        }
        return result;
    }

    /**
     * Moves the local cursor, then uses the adapter's item at the same position to confirm a track
     * exists before sending anything. The whole playlist goes to the service and a play intent
     * carries the index; if the service is not bound yet the same intent is used to bind,
     * otherwise the seek bar refreshes now.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                intent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", position);
                startService(intent);
                // Forces setTrackTitle and updateSeekBar to look the title view up and refill it.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio209699_playlist.json; interval is passed as the maximum-age
     * extra.
     */
    private void startPlaylistLoad(long interval) {
        Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.action.LOAD", null, this, Audio209699_PlaylistManager.class);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio209699_playlist.json");
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);
        startService(intent);
    }

    /**
     * Seeds the manager's static slot with a playlist carrying this screen's id, modes and class
     * but built without fromResources, then asks it to fill it from the four resource arrays and
     * save the result to the same JSON file. The slot is set before the intent is sent, and the
     * spinner shows until an outcome arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio209699_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio209699/playlist_686443_341420_209699";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        Audio209699_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209699_track_files);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209699_track_titles);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209699_track_descriptions);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209699_track_types);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio209699_playlist.json");
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // The adapter is created once, with the activity as context and as both row listeners;
            // later playlists are swapped into the same adapter.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio209699
                        )
                );
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the scroll position saved by savePlaylistState.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending start plays track 0 if the service is stopped, or paused on a different
            // playlist; a pause within this playlist is left alone. The flag is cleared either way
            // once a playlist and service exist.
            if (refreshPending
                    && playlist != null
                    && audioService != null
            ) {
                Playlist _playlist = audioService.getPlaylist();
                boolean matchesExisting = playlist.isSamePlaylist(_playlist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchesExisting)
                ) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the stored mode, defaulting to OFF when none is saved. valueOf never returns null, so
     * the playlist, service and OFF fallbacks apply only when no preferences object is returned; a
     * stored name that is not a constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and persists
     * it under REPEAT_MODE in the shared AudioActivity preferences file, which getRepeatMode
     * reads; a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the local playlist when switching to SHUFFLE, then updates the service's playlist
     * object as well. Switching to SEQUENTIAL only changes the mode field on both; no reordering
     * happens here. The mode is persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // don't shuffle the same playlist twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Looks the view up once and caches it; does nothing if the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * With -1, the active tint becomes the toolbar theme's text color, left unchanged when there
     * is no toolbar theme; otherwise the given color is used. The inactive tint starts equal to it
     * and then becomes the theme's secondary text color derived from it. Transport buttons, title
     * and times get the active tint; shuffle and repeat start inactive until their indicator
     * updates.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int baseColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme)
                );
                activeColor = baseColor;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int baseColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), activeColor
            );
            inactiveColor = baseColor;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null ) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null ) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null ) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null ) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null ) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null ) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null ) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // A primary color of -1 leaves the controls background unchanged; the accent is passed on,
        // so an accent of -1 falls back to the theme-derived tint.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Looks the seek bar up on every call. It is enabled only while the service plays this
     * playlist; its range is then the track duration, a -1 position or duration shows 0:00, and
     * the play/pause buttons follow the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null after onStop or playTrackAt, which is when the title
                    // is pulled fresh from the service.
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
                        // Starts the once-per-second progressUpdater chain only while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromTouch) {
                                // Only user drags seek, and only within this playlist; progress
                                // set by code is ignored here.
                                if (fromTouch && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch (SeekBar seekBar){

                            }

                            @Override
                            public void onStopTrackingTouch (SeekBar seekBar){

                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keeps the controls in step with service broadcasts, ignoring every broadcast while the
     * service plays some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.STATE");
                    intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    // Preparing resets the position to 0:00 and shows the pause button; Playing
                    // restarts seek-bar updates; Paused starts the blink; Stopped resets position
                    // and buttons and blanks a real title. Every state but Paused stops the blink,
                    // and the list is redrawn after any state change.
                    switch (state) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track. While the service is stopped, a real title
                    // already on screen is blanked rather than replaced.
                    String value = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.NOW_PLAYING_TEXT");
                    if (value == null || value.length() == 0) {
                        value = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            value = "";
                        }
                    }
                    setTrackTitle(value);
                } else if ("com.obmelix.nada.adzan.kids.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.ERROR_MESSAGE");
                    // A null error message leaves the title as it is.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Adopts playlists the manager produces and ends the refresh spinner when an expansion
     * finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistMatch;
            if (
                    "com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
            ) {
                // playlistMatch is computed before playlist is replaced, so it compares the
                // service against the previous playlist; a service with no playlist also counts as
                // a match.
                playlistMatch = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist _playlist = Audio209699_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is sent straight back to the manager to be saved.
                    savePlaylist();
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading fails, the playlist is rebuilt by expansion from resources.
                expandPlaylist();
            } else if ("com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlistMatch = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist _playlist = Audio209699_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status has an effect, hiding the spinner; a status name
                // that is not a constant makes valueOf throw.
                String statusName =
                        intent.getStringExtra(
                                "com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {

                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-posts itself after 1000 ms only while the service is playing, so pausing or stopping ends
     * the chain; a null seek bar or service also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean play) {
        // The pause button shows only when playing is requested and the service plays this
        // playlist; otherwise the play button shows. When both exist exactly one is visible.
        boolean playing = play && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and only switches to the active tint; SEQUENTIAL and unknown
     * modes reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and differ
     * only by tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static slot before sending SAVE, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.action.SAVE", null, this, Audio209699_PlaylistManager.class);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio209699_playlist.json");
        Audio209699_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String title) {
        // Records the text in statusText even when the view is missing, so it is still saved
        // across recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Background reconciliation of the cache's per-item flags with what is playing. activity must
     * be assigned before execute, since doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio209699 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;
            if (activity.playlist != null
                    && activity.audioCacheService != null
                ) {
                    boolean removeFilesAfterPlaying = CacheSettings.isAutoDeleteEnabled();
                    boolean resumeDownloadsAfterAllErrors = CacheSettings.isAutoDownloadEnabled();
                    if (activity.audioService != null) {
                        // if we're the activity that's playing, remember which item is playing
                        boolean isPlayingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        // Without this playlist playing, currentItem is AudioItem.empty(), and the
                        // isPlayingThis checks below keep status updates off every row.
                        AudioItem currentItem = isPlayingThis
                                ? activity.audioService.getCurrentItem()
                                : AudioItem.empty();

                        int playlistLength = activity.playlist.size();
                        for (int i = 0; i < playlistLength && !isCancelled(); ++i) {
                            AudioItem audioItem = activity.playlist.getItem(i);
                            if (audioItem != null) {
                                String path = audioItem.uri;
                                boolean playingThisItem = audioItem.isSameAs(currentItem);
                                if (activity.audioCacheService.contains(path)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                    // A complete flag is cleared unless auto-delete is enabled and
                                    // the cached file still exists.
                                    if (cacheItem.complete
                                            && !(removeFilesAfterPlaying && activity.cacheFileExists(path))) {
                                        activity.audioCacheService.setItemComplete(path, false);
                                        needUpdate = true;
                                    }
                                    CacheItem.CacheState itemState = cacheItem.state;
                                    // With auto-download enabled, queued downloadable non-stream
                                    // items are downloaded again; PLAYING or STREAMING marks left
                                    // on any item other than the one now playing are reset to
                                    // STOPPED.
                                    if (resumeDownloadsAfterAllErrors && itemState == CacheItem.CacheState.QUEUED) {
                                        if (audioItem.isDownloadable()
                                                && !audioItem.type.isLiveStream()
                                        ) {
                                            activity.audioCacheService.download(
                                                    audioItem.uri,false, false
                                            );
                                        }
                                    } else if (itemState == CacheItem.CacheState.PLAYING ||
                                            itemState == CacheItem.CacheState.STREAMING) {
                                        if (!isPlayingThis || !playingThisItem) {
                                            activity.audioCacheService.setItemStatus(path,
                                                    CacheItem.CacheState.STOPPED);
                                            needUpdate = true;
                                        }
                                    }
                                }
                                // The playing item is then marked STREAMING, PLAYING or PAUSED
                                // from the service's current state.
                                if (isPlayingThis && playingThisItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(path,
                                                    CacheItem.CacheState.STREAMING);
                                            needUpdate = true;
                                        } else {
                                            activity.audioCacheService.setItemStatus(path,
                                                    CacheItem.CacheState.PLAYING);
                                            needUpdate = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(path,
                                                CacheItem.CacheState.PAUSED);
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a playback service only the complete flags are reconciled.
                        int playlistLength = activity.playlist.size();
                        for (int i = 0; i < playlistLength && !isCancelled(); ++i) {
                            AudioItem audioItem = activity.playlist.getItem(i);
                            if (audioItem != null) {
                                String path = audioItem.uri;
                                if (activity.audioCacheService.contains(path)
                                        && activity.audioCacheService.getItem(path).complete
                                        && !(removeFilesAfterPlaying && activity.cacheFileExists(path))) {
                                    activity.audioCacheService.setItemComplete(path, false);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean) result;
            // Redraws the list only when some flag changed and the task was not cancelled.
            if (!isCancelled()) {
                if (needUpdate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
