/*
 * Drives a playlist screen: it builds or loads a list of tracks, shows it in a RecyclerView, and
 * controls playback through a bound AudioService while a bound AudioCacheService tracks downloads.
 * Play, pause, next, previous, shuffle and repeat clicks become service intents or direct Playlist
 * changes. Broadcasts from the player and from Audio209678_PlaylistManager update the seek bar,
 * title and list. Shuffle and repeat choices live in shared preferences and are reapplied whenever
 * a playlist is built or loaded. Setting a track as a ringtone, notification or alarm sound first
 * passes a write-settings check and then a storage-permission check, carrying the request in
 * pendingRequestCode and pendingTrackIndex.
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
 * refreshList hands this activity to PlaylistAdapter for all three listener roles, so row taps
 * arrive in onItemClick and long-press menus are built in onCreateItemContextMenu. Button clicks
 * from the inflated music controls arrive in onClick.
 */
public class Audio209678 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate fills it from AppInfo.getThemeColor. It is later passed to
     * AppInfo.getAppName to build the fallback "listening to" text for sharing.
     */
    int appIndex = -1;
    private int toolbarColor;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs when the activity is being
     * recreated for a configuration change, and reset to false in onPause.
     */
    private boolean retainingInstance;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * The last text written to the track title. It is kept even when the title view is not found,
     * saved in instance state, and compared with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is available.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    /**
     * True only when the playlist is expandable. When false, onCreateOptionsMenu removes the
     * refresh item entirely.
     */
    private boolean needRefresh;
    /**
     * These four flags gate both the context-menu entries and their handlers in
     * onContextItemSelected. All start true, and nothing in this class changes them.
     */
    private boolean alarmAllowed = true;
    private boolean notificationAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * The trackInfo* fields hold the contents of track-info dialog 2. They are written by
     * showTrackInfo, read by onPrepareDialog, and carried across recreation through
     * onSaveInstanceState and onCreate.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for dialog 3. A non-null value in the saved state makes
     * onCreate treat the dialog as pending and load the playlist with a maximum age of zero.
     */
    AudioItem pendingTrackItem;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    /**
     * isDifferentFromLastHtml compares a live stream's uri against this value. When they are
     * equal, dialog 3 shows empty stream info instead of starting a remote fetch. The value is
     * carried across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private CacheSyncTask syncTask;
    private boolean refreshPending;
    /**
     * Holds the display rotation read in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * True when the track resources need expanding through Audio209678_PlaylistManager, rather
     * than being built directly from resource arrays. It drives loading in onCreate, reloading in
     * onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Both tints start as white with 0xDF alpha until applyThemeColors replaces them. The
     * indicators use themeTint when shuffle or repeat is on, and activeTint when it is off.
     */
    private int themeTint = 0xDFFFFFFF;
    private int activeTint = 0xDFFFFFFF;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect.
     * serviceBindRequested stops onStart and playTrack from issuing a second bind while one is
     * still pending; onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private CacheConnection playlistLoader;
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Toast toast = null;
    /**
     * -1 in either field means no sound-setting request is waiting. Values 1, 2 and 3 stand for
     * ringtone, notification and alarm, matching the context-menu groups and the permission
     * request codes.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each tick flips the current-time label between visible and invisible, so the clock blinks.
     * The timer is started when playback is paused and stopped, with the label forced visible, on
     * any other state.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio209678.this.currentTimeView != null) {
                if (Audio209678.this.blinkVisible) {
                    Audio209678.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio209678.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio209678.this.blinkVisible = !Audio209678.this.blinkVisible;
            }
        }
    });
    /**
     * On connect, the service's playlist and this screen's playlist are reconciled. An empty
     * service gets this playlist without autoplay; a service already holding the same playlist has
     * its instance adopted, so that both sides share one current index. A service playing some
     * other playlist is left untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            ServiceBinder rawBinder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef; the cast assumes the bound
            // service is an AudioService.
            Audio209678.this.audioService = (AudioService) rawBinder.serviceRef.get();
            Audio209678.this.serviceBound = true;
            // Runs before the playlist reconciliation below, so the seek bar reflects whatever the
            // service already holds.
            Audio209678.this.updateSeekBar();
            // A service that is already paused resumes the blinking clock as soon as the screen
            // reconnects.
            if (Audio209678.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio209678.this.blinkTimer != null) {
                    Audio209678.this.blinkTimer.start();
                }
            }
            if (Audio209678.this.playlist != null && Audio209678.this.audioService != null) {
                Playlist servicePlaylist = Audio209678.this.audioService.getPlaylist();
                // An empty or absent service playlist is replaced by ours, with startIndex reset
                // and autoplay off, so binding alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio209678.this.audioService.setPlaylist(Audio209678.this.playlist);
                    Audio209678.this.audioService.startIndex = 0;
                    Audio209678.this.audioService.setAutoPlay(false);
                } else {
                    // The service's playlist replaces ours, and it is pushed into the adapter so
                    // the rows show the service's current track and state.
                    if (Audio209678.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio209678.this.playlist = servicePlaylist;
                        Audio209678.this.audioService.startIndex = 0;
                        Audio209678.this.audioService.setAutoPlay(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) Audio209678.this.recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh requested before the service connected starts the first track now.
                if (Audio209678.this.refreshPending) {
                    Audio209678.this.playTrack(0);
                    Audio209678.this.refreshPending = false;
                }

            }
            // Indicators are redrawn from the saved preferences, not from either playlist object.
            Audio209678.this.updateShuffleIndicator(Audio209678.this.getShuffleMode());
            Audio209678.this.updateRepeatIndicator(Audio209678.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Audio209678.this.serviceBound = false;
        }
    };
    /**
     * On connect, the cache service is switched to this screen's own cache file,
     * "Audio209678_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            ServiceBinder rawBinder = (ServiceBinder) service;
            Audio209678.this.cacheService = (AudioCacheService) rawBinder.serviceRef.get();
            Audio209678.this.cacheBound = true;
            Audio209678.this.cacheService.selectCache("Audio209678_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Audio209678.this.cacheBound = false;
            // The loader tied to the cache connection is dropped when the cache service goes away.
            Audio209678.this.playlistLoader = null;
        }
    };
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Polls the playback position once a second. It reposts itself only while the service reports
     * playing, so a pause or stop ends the loop until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio209678.this.audioService != null) {
                if (Audio209678.this.seekBar != null) {
                    int pos = Audio209678.this.audioService.getPosition();
                    // -1 means the service has no position, so the clock shows 0:00.
                    if (pos != -1) {
                        Audio209678.this.seekBar.setProgress(pos);
                        Audio209678.this.setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        Audio209678.this.seekBar.setProgress(pos);
                        Audio209678.this.setCurrentTime("0:00");
                    }
                    if (Audio209678.this.audioService.isPlaying()) {
                        Audio209678.this.seekBar.postDelayed(Audio209678.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Static helpers acting on a given activity instance. Each clearing helper returns the value
     * it just stored (0 or null), so a caller can use it inline.
     */
    static void showTrackInfo(Audio209678 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScrollY(Audio209678 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfo(Audio209678 audio) {
        audio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio209678 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * Builds the share text for an item as title, then an optional "(artist, album, year)" list of
     * whichever parts are non-empty, then the uri for remote items; everything is wrapped in the
     * listening_to string. For example, title "Track", artist "Band" and album "Disc" with no year
     * give "Track (Band, Disc)". A remote item adds a space and its uri.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                result = title;
                String author = item.artist;
                String album = item.album;
                String dateString = item.year;
                boolean hasAuthor =
                        author != null && author.length() > 0;
                boolean hasAlbum =
                        album != null && album.length() > 0;
                boolean hasYear =
                        dateString != null && dateString.length() > 0;
                if (hasAuthor || hasAlbum || hasYear) {
                    result += " (";
                    if (hasAuthor) {
                        result += author;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + dateString;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + dateString;
                        }
                    } else if (hasYear) {
                        result += dateString;
                    }
                    result += ")";
                }

                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String itemPath = item.uri;
                if (itemPath != null && itemPath.length() > 0) {
                    result = item.uri;
                } else {
                    result = "";
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package. The screen returns through onActivityResult with code 50, which resumes the
     * chain with ensureStoragePermission. A negative click or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.obmelix.nada.adzan.kids"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Decides whether the ringtone menu entry is offered, and whether setAsSound accepts a
     * ringtone. Only a device reporting PHONE_TYPE_NONE is treated as having no phone.
     */
    private boolean isCellularNetwork() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Without a telephony manager the device is treated as a phone.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Runs only after write-settings access is known. With storage permission already granted it
     * sets the sound at once; otherwise the answer arrives in onRequestPermissionsResult with the
     * same request code. The pending fields are set first so every later path can resume or clear
     * them.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(Audio209678.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audio209678.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale is due, a dialog explains why first. The OK
                // button then requests the permission using pendingRequestCode as it stands when
                // clicked.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio209678.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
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
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio209678.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code does
            // nothing, but the pending request is still cleared.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio209678_PlaylistManager to load the saved playlist file, passing maxAge in
     * milliseconds. The outcome comes back as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * that PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent =
                new Intent("com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.action.LOAD",
                        null, this, Audio209678_PlaylistManager.class);
        loadIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio209678_playlist.json");
        loadIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Finishes a track-info fetch: the running task and pending item are cleared at once, and the
     * dialog work is posted to the handler. The posted code closes progress dialog 3, fills the
     * trackInfo* fields and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler
                    .post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);

                            // The sentinel is compared by reference, so only the exact
                            // ShoutcastInfo.empty() object counts as having no stream data.
                            if ((info != null) && (info != ShoutcastInfo.empty())) {
                                String newLine =
                                        System.getProperty("line.separator");
                                // A stream's current song is placed two line breaks below the item
                                // title. For example, an item titled "Radio" playing "Tune" gives
                                // "Radio", a blank line, then "Tune".
                                if (info.getSongTitle().length() > 0) {
                                    trackInfoTitle =
                                            item.title + newLine + newLine +
                                                    info.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }

                                // A non-zero status reads as online. The listener counts, peak,
                                // maximum and bitrate follow, one per line.
                                trackInfoShoutcast =
                                        ((info.status != 0) ?
                                                getString(
                                                        R.string.metadata_status_online) :
                                                getString(
                                                        R.string.metadata_status_offline)) +
                                                newLine +
                                                getString(
                                                        R.string.metadata_current_listeners,
                                                        info.currentListeners, info.uniqueListeners) +
                                                newLine +
                                                getString(
                                                        R.string.metadata_peak_listeners,
                                                        info.peakListeners) +
                                                newLine +
                                                getString(R.string.metadata_max_listeners,
                                                        info.maxListeners) +
                                                newLine +
                                                getString(
                                                        R.string.metadata_bitrate,
                                                        info.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }

                            // Artist, album and year are always blanked here, so onPrepareDialog
                            // hides those rows for tracks shown this way.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // onPrepareDialog fills the dialog from the fields set above each time
                            // it is shown.
                            showDialog(2);
                            isDifferentFromLastHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * The view is looked up only once per cached reference; a missing view makes the call a no-op.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and use activeTint. SHUFFLE keeps the
     * current icon and switches to themeTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Our playlist is shuffled first. The service's playlist is reshuffled only when its order now
     * differs from ours, which avoids shuffling the same order twice when both sides share one
     * playlist instance. The mode is then saved under "PLAYLIST_MODE" and the optional toast is
     * shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean regenerate = ((playlist == null) || (!servicePlaylist
                        .hasSameOrder(playlist)));
                if (regenerate) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings =
                getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the getShuffleMode calls that follow see the new
                // value.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in themeTint. ALL_TRACKS uses the plain icon in
     * themeTint, and OFF uses the plain icon in activeTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils
                            .getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is set on the service, then on our playlist, then on the indicator, and finally
     * saved under "REPEAT_MODE". Any of the first two is skipped when that object is null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings =
                getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons, so it must switch on the button constant it receives.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The view is found lazily and cached; onStop drops the seek bar but not this view.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The seek bar is looked up again on every call, because onStop drops the reference. It is
     * enabled only while the service plays this screen's playlist; then its range becomes the
     * track duration, the clocks are set, and the one-second poller starts if audio is playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // playTrack nulls titleView, so the first update after a new track fetches the
                    // now-playing text from the service.
                    if (titleView == null) {
                        statusText = audioService.getNowPlayingText();
                        setTrackTitle(statusText);
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 means the service does not know the length yet, so 0:00 is
                    // shown.
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }

                    // Only user drags seek, and only while our playlist is the one playing. The
                    // clock still follows the thumb otherwise.
                    @Override
                    public void onProgressChanged(SeekBar s, int pos,
                                                  boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(pos);
                            }
                            setCurrentTime(TimeFormatter.format(pos));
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
     * The pause button shows only when audio is playing and it is our playlist. For example,
     * playing=true while the service plays another playlist still shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = ((playing) && (isPlayingPlaylist()));

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when either side is missing. Otherwise the result is whatever isSamePlaylist reports
     * for the service's playlist.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;

        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(servicePlaylist);
        }

        return result;
    }

    /**
     * Needs a bound cache service and a non-empty uri. It checks that the file at the cache's path
     * for that uri exists on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track
     * selected. Callers assign the field playlist before calling, so the matches check compares
     * the service against the new list. If the service plays an unrelated playlist, it is left
     * alone. Otherwise the current item is found in the new list, first by identity and then by
     * uri, and its index is set when valid.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. For example, index 3 holding a different item
                    // than the one playing forces a lookup by item, then by uri.
                    if ((currentIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state, so rows render the right
                // playing or paused marker.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * -1 means no toolbar text color was supplied, so themeTint comes from the toolbar_theme
     * attribute's text color when that attribute exists. activeTint starts equal to themeTint and
     * is replaced by the theme's secondary text color. Controls and clocks get themeTint; the
     * shuffle and repeat indicators get activeTint.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int themeResId =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            themeTint = toolbarTextColor;
        }

        // If available, create a tint based on the highlight theme.
        activeTint = themeTint;

        int themeResId =
                ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), themeTint);
        }

        // Set up text and control colors.
        ImageView playImage =
                (ImageView) findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }


        ImageView pauseImage =
                (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeTint);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeTint);
        }

        ImageView prevImage =
                (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage =
                (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeTint);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and, for ringtones only, a phone-capable device. Each failure shows its own
     * long toast. On success SetRingtoneService receives the item, the playlist folder and the
     * type, and replies through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if ((!isCellularNetwork()) &&
                                (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra(
                                    "com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Saves into this activity's private preferences, not the shared mode file. The first fully
     * visible row is stored, falling back to 0 when none is fully visible, along with the playlist
     * state and current track. refreshList reads listIndex back to restore the scroll position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * The track is taken from the adapter, so recyclerView must already be set up (onCreate does
     * this). The service receives our playlist without autoplay and a play intent carrying the
     * index. When no bind exists yet, the same intent is used to bind, and onServiceConnected
     * later updates the seek bar; otherwise the seek bar updates now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentTrack = null;
        if (listAdapter != null) {
            currentTrack = (AudioItem) listAdapter.getItem(trackIndex);
        }
        if (currentTrack != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent =
                        new Intent(audioService.getPlayAction(),
                                null, this, audioService
                                .getClass());
                playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Clearing the cached title view makes the next updateSeekBar pull fresh
                // now-playing text.
                titleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Expanding the refresh action view shows the progress spinner. If the menu is not built yet,
     * the request is parked in progressPending.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * A null uri yields false. For example, "x" compared with a lastBadHtml of "x" gives false,
     * while any other value, including a null lastBadHtml, gives true.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        boolean result = false;

        if (uri != null) {
            result = !(uri.equals(lastBadHtml));
        }

        return result;
    }

    /**
     * One Toast is reused, so rapid messages replace the text shown instead of queueing new
     * toasts. Empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The adapter is created once and afterwards only receives the new playlist. The list scrolls
     * to the saved listIndex, or 0 if none was saved. A pending refresh autoplays track 0 when the
     * service is stopped, or when it is paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter =
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio209678);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter listAdapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean currentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!currentPlaylist))) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String typeName = "";

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw (new IllegalArgumentException("Invalid type: " +
                        soundType));
        }

        return typeName;
    }

    /**
     * The saved "REPEAT_MODE" name is parsed with valueOf, which never returns null and throws for
     * an unknown name. The playlist, service and OFF fallbacks are therefore reached only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings =
                getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        boolean useDefault = false;

        if (mode == null) {
            useDefault = true;
        }

        if (useDefault) {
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
     * Same lookup as getRepeatMode, using "PLAYLIST_MODE" with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings =
                getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode =
                    Playlist.ShuffleMode.valueOf(settings.getString(
                            "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        boolean useDefault = false;

        if (mode == null) {
            useDefault = true;
        }

        if (useDefault) {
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
     * Inflates the player controls, wires the buttons, sets up the list, restores saved dialog and
     * title state, then loads or builds the playlist before applying the initial colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio209678_activity_title);

        boolean showTrackInfoOnStart = false;

        ViewStub stub =
                (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking one from the stub.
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

        ImageButton buttonTemp = null;

        buttonTemp = (ImageButton) findViewById(R.id.prev);
        if (buttonTemp != null) {
            buttonTemp.setOnClickListener(this);
        }

        buttonTemp = (ImageButton) findViewById(R.id.next);
        if (buttonTemp != null) {
            buttonTemp.setOnClickListener(this);
        }

        buttonTemp = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonTemp != null) {
            buttonTemp.setOnClickListener(this);
        }

        buttonTemp = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonTemp != null) {
            buttonTemp.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; a null here would fail on the next call.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            appIndex = AppInfo.getThemeColor(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a fetch that was still running or an open info dialog counts as track info to
            // show again.
            showTrackInfoOnStart = (pendingTrackItem != null);
            showTrackInfoOnStart = (showTrackInfoOnStart || showingTrackInfo);
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending =
                    savedInstanceState
                            .getBoolean("StartProgressWhenActionReady");
            needRefresh =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create, so a restored instance never autoplays on its own.
        refreshPending = false;

        // When a load is already in progress from an earlier instance, a second one is not
        // started. An expandable playlist is loaded from the manager's saved file; a plain one is
        // built directly from resource arrays.
        if (!Audio209678_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio209678_track_types, R.array.Audio209678_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // 1000 × 60 × 60 × 24 = 86,400,000 ms, so a saved playlist up to a day old is
                // accepted.
                long oneDay = 1000L * 60L * 60L * 24L;
                long maxPlaylistAge = oneDay;

                if (showingTrackInfo || (showTrackInfoOnStart)) {
                    // With an age of zero, a screen restoring track info loads the playlist fresh
                    // instead of reusing the saved one.
                    maxPlaylistAge = 0;
                }

                loadPlaylist(maxPlaylistAge);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                // The same id is used in expandPlaylist, so both ways of building this playlist
                // produce the same identity.
                builder.id = "Audio209678/playlist_686443_341420_209678";
                Playlist.PlaylistBuilder loadedBuilder =
                        builder.fromResources(this, R.array.Audio209678_track_files, R.array.Audio209678_track_titles,
                                R.array.Audio209678_track_descriptions,
                                R.array.Audio209678_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.className = getClass().getName();
                playlist = loadedBuilder.build();

                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability here; a restored instance already read
            // it from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio209678_track_types,
                                R.array.Audio209678_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio209678_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // These starting colors come from the theme alone; onToolbarSwatchReady reapplies them
        // with the real toolbar text color later.
        applyThemeColors(-1);
    }

    /**
     * Share is pinned to the action bar when allowed. The refresh item is kept only for expandable
     * playlists, and a spinner that was requested earlier is shown as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater mi = getMenuInflater();

        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            MenuItem refresh = menu.findItem(R.id.refresh);
            refreshMenuItem = refresh;
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(mi, menu, false);

        return result;
    }

    /**
     * Checks the submenu entries that match the current saved shuffle and repeat modes each time
     * the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;
        SubMenu parentMenu = null;
        MenuItem subItem = null;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            parentMenu = item.getSubMenu();
            if (parentMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = parentMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = parentMenu.findItem(R.id.shuffle_mode_on);
                }

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            parentMenu = item.getSubMenu();
            if (parentMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int subItemID = R.id.repeat_mode_off;

                // OFF is already the default id, so an unknown mode still checks the "off" entry.
                switch (mode) {
                    case OFF:
                        subItemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemID = R.id.repeat_mode_all;
                        break;
                }

                subItem = parentMenu.findItem(subItemID);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {

            // The shuffle cases leave result false, so the superclass still sees these items after
            // the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat choices act only when a playlist exists; otherwise the item falls through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                // Brings the current track into view; the toast when there is none
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) && layoutManager != null)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The stop action is sent only when a service is bound, but the item is always
            // reported as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService
                                    .getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            // Uses the service's now-playing text unless it is empty or the no_track placeholder,
            // and appends the uri for remote items. Without a track in the service, the playlist's
            // current item is described instead; if that still yields nothing, the text names the
            // app.
            case R.id.share:
                String nowPlayingText = "";

                if ((audioService != null) &&
                        (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        nowPlayingText =
                                getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if ((current != null) && (current.isRemote())) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += current.uri;
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText =
                            buildNowPlayingText(playlist
                                    .getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                result = true;
                break;

            // The scroll position and state are saved first, so they can be restored once the
            // expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                result = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The menu item id carries the track index and the group id carries the action.
     * onCreateItemContextMenu adds groups 6, 1, 2, 3 and 4; an id of -1 or an unknown group goes
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            AudioItem currentItem = null;
            boolean refreshList = false;
            boolean isCurrentTrack = false;

            switch (item.getGroupId()) {

                // Records the item and opens progress dialog 3; its onPrepareDialog starts the
                // actual fetch.
                case 6:
                    if (playlist != null) {
                        currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            currentItem.type.isLiveStream();
                            pendingTrackItem = currentItem;
                            showDialog(3);
                        }
                    }
                    result = true;

                    break;

                case 14:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                case 15:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                // Pause is sent only if the chosen row is the current track of the playlist the
                // service is playing; otherwise nothing happens.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        isCurrentTrack =
                                ((playlist.isSamePlaylist(audioService
                                        .getPlaylist())) && (playlist
                                        .isCurrentIndex(trackIndex)));

                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent playIntent =
                                    new Intent(audioService.getPauseAction(),
                                            null, this, audioService
                                            .getClass());
                            startService(playIntent);
                        }
                    }
                    result = true;

                    break;

                // Same current-track test as the pause case, but sends the stop action.
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        isCurrentTrack =
                                ((playlist.isSamePlaylist(audioService
                                        .getPlaylist())) && (playlist
                                        .isCurrentIndex(trackIndex)));

                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent =
                                    new Intent(audioService.getStopAction(),
                                            null, this, audioService
                                            .getClass());
                            startService(stopIntent);
                        }
                    }
                    result = true;

                    break;

                // Only downloadable, non-live items qualify. The bound cache service is used when
                // present; otherwise a DOWNLOAD intent starts it, here with autoplay set to true.
                case 11:
                    if (playlist != null) {
                        currentItem = playlist.getItem(trackIndex);
                        if ((currentItem != null) &&
                                (currentItem.isDownloadable()) &&
                                (!currentItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri,
                                        false, true);
                            } else {
                                Intent cacheIntent =
                                        new Intent(
                                                "com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.obmelix.nada.adzan.kids.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra(
                                        "com.obmelix.nada.adzan.kids.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;

                // Same as the previous case, but the download is queued without autoplay.
                case 12:
                    if (playlist != null) {
                        currentItem = playlist.getItem(trackIndex);
                        if ((currentItem != null) &&
                                (currentItem.isDownloadable()) &&
                                (!currentItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri,
                                        false, false);
                            } else {
                                Intent cacheIntent =
                                        new Intent(
                                                "com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.obmelix.nada.adzan.kids.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra(
                                        "com.obmelix.nada.adzan.kids.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                // Resets the saved listening progress to 0. The current track is also rewound
                // through the service, and the list always redraws for it. Other rows redraw only
                // if the cache service was bound to clear them.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        isCurrentTrack =
                                ((playlist.isSamePlaylist(audioService
                                        .getPlaylist())) && (playlist
                                        .isCurrentIndex(trackIndex)));

                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(
                                        playlist.getUri(trackIndex), 0);
                            }

                            refreshList = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(
                                        playlist.getUri(trackIndex), 0);
                                refreshList = true;
                            }
                        }

                        if (refreshList) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;

                    break;

                // Removes the item from the cache, using the bound service or a DELETE intent when
                // unbound.
                case 19:
                    if (playlist != null) {
                        currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(currentItem.uri);
                            } else {
                                Intent cacheIntent =
                                        new Intent(
                                                "com.obmelix.nada.adzan.kids.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.obmelix.nada.adzan.kids.extra.FROM_URI", currentItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    result = true;

                    break;

                // Cancelling needs a bound cache service; when none is bound, nothing is sent.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    result = true;
                    break;

                // Sound setting first checks write-settings access, then storage permission.
                // Groups 1, 2 and 3 pass their own number as the request code.
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    result = true;

                    break;

                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    result = true;

                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    result = true;
                    break;

                // Shares a description of the chosen row, which need not be the playing track,
                // with toasts for a missing playlist or item.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                String nowPlayingText =
                                        buildNowPlayingText(currentItem);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText =
                                            getString(R.string.listening_to,
                                                    AppInfo.getAppName(this, appIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        nowPlayingText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * pendingTrackIndex was stored before the request went out. The pending request is cleared
     * whatever the answer, so a denial needs a new menu choice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Dialog 2 is the track-info view. Its view is kept in trackInfoView for onPrepareDialog and
     * for saving the scroll position, and both OK and cancel clear showingTrackInfo. Dialog 3 is
     * an indeterminate progress dialog; cancelling it cancels the fetch and removes the dialog so
     * it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        ProgressDialog loadingDialog = null;
        DialogInterface.OnCancelListener confirmCancelListener = null;

        switch (id) {
            case 2:
                trackInfoView =
                        LayoutInflater.from(Audio209678.this).inflate(R.layout.audio_track_info, null);
                confirmCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo =
                                        false;
                            }
                        };

                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int button) {
                                showingTrackInfo =
                                        false;
                            }
                        })
                        .setOnCancelListener(confirmCancelListener)
                        .create();

                break;

            case 3:
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        };
                loadingDialog = new ProgressDialog(Audio209678.this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(cancelListener);
                result = loadingDialog;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Dialog 2 fills the title, then shows each of the artist, album, year, stream and description
     * sections only when its text is non-empty. Dialog 3 starts the fetch that matches the pending
     * item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView dialogTextView = null;
        View headingView = null;
        View lineView = null;
        TextView infoTextView = null;

        switch (id) {
            case 2:
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    dialogTextView =
                            (TextView) trackInfoView
                                    .findViewById(R.id.title_text);
                    if (dialogTextView != null) {
                        if ((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0)) {
                            dialogTextView.setText(trackInfoTitle);
                        } else {
                            // An empty or null title falls back to the track_has_no_title string.
                            dialogTextView
                                    .setText(getString(
                                            R.string.track_has_no_title));
                        }
                    }

                    headingView =
                            trackInfoView
                                    .findViewById(R.id.artist_heading);
                    lineView =
                            trackInfoView.findViewById(R.id.artist_line);
                    infoTextView =
                            (TextView) trackInfoView
                                    .findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) &&
                            (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoArtist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView =
                            trackInfoView
                                    .findViewById(R.id.album_heading);
                    lineView =
                            trackInfoView.findViewById(R.id.album_line);
                    infoTextView =
                            (TextView) trackInfoView
                                    .findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) &&
                            (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoAlbum);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView =
                            trackInfoView.findViewById(R.id.year_heading);
                    lineView =
                            trackInfoView.findViewById(R.id.year_line);
                    infoTextView =
                            (TextView) trackInfoView
                                    .findViewById(R.id.year_text);
                    if ((trackInfoYear != null) &&
                            (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoYear);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView =
                            trackInfoView
                                    .findViewById(R.id.shoutcast_heading);
                    lineView =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    infoTextView =
                            (TextView) trackInfoView
                                    .findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) &&
                            (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoShoutcast);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView =
                            trackInfoView
                                    .findViewById(R.id.description_heading);
                    lineView =
                            trackInfoView
                                    .findViewById(R.id.description_line);
                    infoTextView =
                            (TextView) trackInfoView
                                    .findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) &&
                            (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoDescription);
                            infoTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView
                                            .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out. Otherwise the restored offset would apply to an empty view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView
                                                .scrollTo(
                                                        0,
                                                        trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Live streams use RemoteTrackInfoTask unless their uri equals lastBadHtml. Assets are
            // opened from the playlist folder through AssetInfoTask, and any other item is read by
            // FileInfoTask. Each task reports back through the listener built here.
            case 3:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    final boolean isLive = (item.type.isLiveStream());
                    if (isLive) {
                        String uri = item.uri;

                        if (isDifferentFromLastHtml(uri)) {
                            pendingTrackItem = item;
                            Audio209678StreamInfoCallback infoListener =
                                    new Audio209678StreamInfoCallback(this, item);
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(infoListener);
                            trackInfoTask = task;
                            task.execute(new String[] { uri });
                        } else {
                            // A stream already marked as bad skips the network and shows its info
                            // with empty stream data.
                            showTrackInfo(item, ShoutcastInfo
                                    .empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        Audio209678TrackInfoReadyListener infoListener =
                                new Audio209678TrackInfoReadyListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            trackInfoTask = task;
                            try {
                                String internalUri =
                                        item.uri;
                                String genericUri =
                                        playlist != null ? playlist.folder : null;
                                String assetUri = null;
                                // An empty or null folder uses the bare uri. For example, folder
                                // "audio" and uri "a.mp3" give "audio/a.mp3".
                                if ((genericUri == null) ||
                                        ("".equals(genericUri))) {
                                    assetUri = internalUri;
                                } else {
                                    assetUri =
                                            genericUri + "/" +
                                                    internalUri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetUri);
                                task.execute(new AssetFileDescriptor[] { afd });

                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio209678TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(infoListener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // With no pending item, for example after the saved state lost it, an error
                    // toast is posted.
                    if (handler != null) {
                        handler.post(new Audio209678TrackInfoErrorToast(this));
                    }
                }

                break;
        }
    }

    /**
     * A color of -1 leaves the controls' background unchanged. textColor is passed on, where -1
     * again means falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {

        if (color != -1) {
            toolbarColor = color;

            LinearLayout container =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Code 50 returns from the system write-settings screen. If access was granted and a request
     * is still pending, the chain continues with the storage check; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) &&
                            (pendingTrackIndex != -1)) {
                        ensureStoragePermission(pendingRequestCode,
                                pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * navigationHelper decides this from the "material" name.
     */
    @Override
    protected boolean isParentReachable() {
        return (navigationHelper.isParentReachable(this, "material"));
    }

    /**
     * Binds the cache service and the player with a START intent, registers the three receivers,
     * and refreshes the seek bar. Each step is guarded by its flag or null check, so a repeated
     * onStart does not bind or register twice; onStop undoes every step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Intent bindIntent =
                    new Intent(
                            "com.obmelix.nada.adzan.kids.audio.action.START", null,
                            this, AudioService.class);
            bindIntent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new Audio209678.AudioServiceReceiver();

            if (serviceReceiver != null) {
                registerAppReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio209678.PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll position and playback state are saved every time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * An expandable playlist is saved unless the manager is already saving. Then the sync task is
     * cancelled, both services are unbound, the receivers are unregistered, and the cached views
     * are dropped so the next onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio209678_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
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
     * A running info fetch is cancelled so it cannot report to a destroyed activity.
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
     * The keys must match those read in onCreate. The info dialog's scroll offset is captured only
     * while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Coming back to an expandable playlist refreshes the ad, then acts on the manager's status.
     * EXPANDED triggers a new expansion; SAVED reloads the file if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status =
                    Audio209678_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxUnsavedAge = 1000L * 60L * 60L * 24L;
                loadPlaylist(maxUnsavedAge);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio209678_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * Registers an empty playlist with the same id and current modes as the manager's current
     * playlist, then asks the manager to expand the resource arrays into it and save the result.
     * The spinner shows until the PLAYLIST_EXPANDED or expansion-error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent(
                        "com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio209678_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.id = "Audio209678/playlist_686443_341420_209678";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio209678_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209678_track_files);
        expandIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209678_track_titles);
        expandIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209678_track_descriptions);
        expandIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209678_track_types);
        expandIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio209678_playlist.json");
        expandIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Play hands our playlist to the service and plays from its current index; pause and stop send
     * the matching action. Previous and next go through the service only while it plays our
     * playlist; otherwise they just move our playlist's pointer and redraw. The shuffle indicator
     * toggles the mode, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView != null) {
            int id = clickedView.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent =
                            new Intent(audioService.getPlayAction(),
                                    null, this, audioService
                                    .getClass());
                    // getCurrentIndex replaces the default 0 whenever a playlist exists, and it
                    // can be -1 when nothing is selected.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService
                                    .getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService
                                    .getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent =
                            new Intent(audioService.getPreviousAction(),
                                    null, this, audioService
                                    .getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(),
                                    null, this, audioService
                                    .getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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
                }
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static holder before the SAVE intent
     * starts, so the manager has it when the intent is handled.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent(
                        "com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.action.SAVE",
                        null, this, Audio209678_PlaylistManager.class);
        saveIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio209678_playlist.json");
        Audio209678_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a row's long-press menu. Every entry uses the row index as its item id and an action
     * number as its group, which onContextItemSelected decodes. The ringtone entry appears only on
     * devices that isCellularNetwork accepts.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemId) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemId)) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu
                            .add(
                                    6,
                                    itemId,
                                    0,
                                    R.string.audio_context_menu_track_info);
                } else {
                    contextMenu
                            .setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (isCellularNetwork()) {
                        contextMenu
                                .add(1, itemId, 0,
                                        R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    contextMenu
                            .add(2,
                                    itemId,
                                    0,
                                    R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    contextMenu
                            .add(3, itemId, 0,
                                    R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(4, itemId, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * In the background, it brings the cache entries for every playlist item in line with what is
     * on disk and with what the player is doing. It returns whether any entry changed, so the list
     * can redraw. doInBackground dereferences the activity field, which must be set before
     * execute.
     */
    final class CacheSyncTask extends
            AsyncTask<Void, String, Boolean> {
        Audio209678 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean needToRefresh = false;

            if ((activity.playlist != null) &&
                    (activity.cacheService != null)) {
                boolean cachingEnabled = CacheSettings.isAutoDeleteEnabled();
                boolean networkConnectedWiFi = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingFromPlaylist =
                            (activity.playlist
                                    .isSamePlaylist(activity.audioService
                                            .getPlaylist()));
                    // When another playlist is playing, AudioItem.empty() becomes the comparison
                    // target in place of a real current item.
                    AudioItem playingCurrent = playingFromPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item =
                                activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsPlayingCurrent =
                                    item.isSameAs(playingCurrent);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cachedItem =
                                        activity.cacheService
                                                .getItem(uri);

                                // A completed entry whose file is gone is marked incomplete.
                                if (cachedItem.complete &&
                                        !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService
                                            .setItemComplete(
                                                    uri, false);
                                    needToRefresh = true;
                                }

                                CacheItem.CacheState state =
                                        cachedItem.state;
                                // QUEUED entries start downloading, without autoplay, only when
                                // networkConnectedWiFi is true and the item is downloadable and
                                // not live.
                                if ((networkConnectedWiFi) &&
                                        (state == CacheItem.CacheState.QUEUED)) {

                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService
                                                    .download(
                                                            item.uri,
                                                            false,
                                                            false);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {

                                    if ((!playingFromPlaylist) ||
                                            (!itemIsPlayingCurrent)) {
                                        activity.cacheService
                                                .setItemStatus(
                                                        uri,
                                                        CacheItem.CacheState.STOPPED);
                                        needToRefresh = true;
                                    }
                                }
                            }

                            // The current item's entry is set to STREAMING, PLAYING or PAUSED from
                            // the service's state; a stopped service leaves it unchanged.
                            if ((playingFromPlaylist) &&
                                    (itemIsPlayingCurrent)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService
                                                .setItemStatus(
                                                        uri,
                                                        CacheItem.CacheState.STREAMING);
                                        needToRefresh = true;
                                    } else {
                                        activity.cacheService
                                                .setItemStatus(
                                                        uri,
                                                        CacheItem.CacheState.PLAYING);
                                        needToRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService
                                            .setItemStatus(uri,
                                                    CacheItem.CacheState.PAUSED);
                                    needToRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the check that completed files still exist is
                    // applied.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item =
                                activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).complete
                                    && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService
                                        .setItemComplete(
                                                uri, false);
                                needToRefresh = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service =
                            activity.cacheService;
                }
                needToRefresh = false;
            }

            return (new Boolean(needToRefresh));
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task never touches the list, even if it found changes.
         */
        @Override
        protected final void onPostExecute(Boolean needToRefresh) {
            if (!isCancelled()) {
                if (needToRefresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                activity.recyclerView
                                        .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            }
        }
    }

    /**
     * Ignores every broadcast while the service is playing another playlist or no service is
     * bound, so another screen's player cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName =
                            intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.STATE");
                    intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or names no PlaybackState.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        // Preparing shows the pause button and new title early, and resets the
                        // seek bar and clock to zero.
                        case Preparing:
                            if (audioService != null) {
                                statusText = audioService.getNowPlayingText();
                                setTrackTitle(statusText);
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) &&
                                    (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // The seek bar is looked up again because onStop may have cleared it. The
                        // title is blanked unless it already shows the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar =
                                        (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) &&
                                    (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) &&
                                    (!statusText.equals(getString(R.string.no_track)))) {
                                statusText = "";
                                setTrackTitle(statusText);
                            }
                            break;

                        case Playing:
                            // updateSeekBar restarts the one-second position poller for the new
                            // playback.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) &&
                                    (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }

                    // Every state change redraws the rows so their playing markers follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition =
                                intent.getIntExtra(
                                        "com.obmelix.nada.adzan.kids.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.NOW_PLAYING_TEXT");

                    if ((nowPlayingText == null) ||
                            (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    else if ((audioService != null) &&
                            (audioService.getState() ==
                                    AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.obmelix.nada.adzan.kids.broadcast.ERROR".equals(action)) {
                    // Service errors replace the title text; a broadcast without a message is
                    // ignored.
                    String message =
                            intent.getStringExtra(
                                    "com.obmelix.nada.adzan.kids.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Both the success and error broadcasts are received, and neither triggers any action here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results: loaded or expanded playlists replace ours and are pushed to
     * the service, a missing saved playlist triggers an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before our playlist is replaced. It stays true when the service holds
                // no playlist, or one that isSamePlaylist matches with the old list.
                boolean currentPlaylistIsService =
                        (audioService != null);
                if (currentPlaylistIsService) {
                    Playlist servicePlaylist =
                            audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        currentPlaylistIsService =
                                servicePlaylist.isSamePlaylist(playlist);
                    }
                }

                // The saved modes are read before the swap, so the loaded playlist takes the
                // user's current choices instead of its stored ones.
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();

                Playlist savedPlaylist =
                        Audio209678_PlaylistManager
                                .getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again straight away, through the manager's
                    // static holder.
                    savePlaylist();

                    if (currentPlaylistIsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A service that is already paused on this playlist starts the blinking clock.
                    if ((audioService != null) && (isPlayingPlaylist())) {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like PLAYLIST_LOADED, but without an extra save, since expandPlaylist
                // asked the manager to save after expanding; the spinner is then hidden.
                boolean currentPlaylistIsService =
                        (audioService != null);
                if (currentPlaylistIsService) {
                    Playlist servicePlaylist =
                            audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        currentPlaylistIsService =
                                servicePlaylist.isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();

                Playlist savedPlaylist =
                        Audio209678_PlaylistManager
                                .getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentPlaylistIsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus =
                        intent.getStringExtra(
                                "com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws if the STATUS extra names no PlaylistStatus. Only
                    // ERROR_EXPANDING has an effect: it hides the spinner.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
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

    /**
     * onReceive ignores every broadcast it is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
