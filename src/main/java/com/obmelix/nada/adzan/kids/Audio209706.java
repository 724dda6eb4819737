/*
 * Shows a fixed list of audio tracks, plays them through a bound AudioService, and keeps the seek
 * bar, title, play/pause buttons and shuffle/repeat indicators in step with that service. onCreate
 * either builds the Playlist straight from resource arrays or asks the Audio209706_PlaylistManager
 * service to load or expand it; the result comes back as broadcasts to PlaylistManagerReceiver.
 * onStart binds the audio and cache services and registers the receivers, and onStop undoes all of
 * it. Button and menu actions become intents to the audio service, whose state broadcasts return
 * through AudioServiceReceiver. Shuffle and repeat choices persist in shared preferences, and
 * setting a track as a system sound runs through write-settings and storage permission steps that
 * share the pendingPermission fields.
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
import android.graphics.Color;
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter. Row taps therefore arrive in onItemClick, and row
 * long-press menus in onCreateItemContextMenu.
 */
public class Audio209706 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The MENU_ values are context-menu group ids that pick the action, while each menu item's id
     * carries the playlist index of the row. onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6,
     * and onContextItemSelected also dispatches groups 11 to 19.
     */
    private static final int MENU_1 = 1;
    private static final int MENU_2 = 2;
    private static final int MENU_3 = 3;
    private static final int MENU_4 = 4;
    private static final int MENU_6 = 6;
    private static final int MENU_11 = 11;
    private static final int MENU_12 = 12;
    private static final int MENU_13 = 13;
    private static final int MENU_14 = 14;
    private static final int MENU_15 = 15;
    private static final int MENU_16 = 16;
    private static final int MENU_17 = 17;
    private static final int MENU_18 = 18;
    private static final int MENU_19 = 19;
    /**
     * Request codes for ActivityCompat.requestPermissions. They come back in
     * onRequestPermissionsResult and are also held in pendingPermissionRequest while a rationale
     * dialog or the write-settings screen is open. They overlap numerically with the dialog ids
     * below, which live in a separate namespace.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and, if
     * access was granted, resumes the pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Ids for the showDialog/onCreateDialog/onPrepareDialog mechanism. The progress dialog is
     * shown first while track details load, and the details dialog then replaces it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * File names passed to the playlist manager and to AudioCacheService.selectCache. LOAD, SAVE
     * and EXPAND requests all name the same playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audio209706_playlist.json";
    private static final String CACHE_FILENAME = "Audio209706_cache.dat";
    private static boolean startupPending = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Color.WHITE works as an "unset" marker here. onCreate swaps it for the app theme color, and
     * applyThemeColors treats a white accent as absent and falls back to the toolbar theme's text
     * color.
     */
    int accentColor = Color.WHITE;
    private String statusText;
    /**
     * A value of -1 in either field means no request is pending. Despite its name,
     * pendingPermissionType holds the playlist row index of the chosen item, which later becomes
     * setItemAsSound's groupId. The pair is kept because the answer arrives later, in
     * onRequestPermissionsResult or onActivityResult.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    /**
     * Set when playbackConnection connects and cleared only in onDestroy, so it can still point at
     * the service after a disconnect. Nearly every caller checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Tints for the music controls, recomputed by applyThemeColors. activeTint marks the transport
     * controls and any indicator that is switched on; inactiveTint marks indicators that are off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in the connection callback. serviceBindRequested turns true as
     * soon as bindService is called, so onStart does not bind a second time before that callback
     * arrives. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionShown = true;
    /**
     * Content view of the track details dialog. It is inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Text of the track details dialog. showTrackInfo fills these fields and onPrepareDialog
     * copies them into the view. onSaveInstanceState and onCreate carry them across recreation, so
     * a reopened dialog shows the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose details are being fetched. onContextItemSelected sets it before showing the
     * progress dialog, and onPrepareDialog reads it to start the fetch. A non-null value is saved
     * under "GettingTrackInfo"; when restored, it makes onCreate pass a max age of 0 to the
     * playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog, or onDestroy, can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track URI in isNewErrorHtml and saved and restored under "LastBad7Html".
     * Being volatile, writes to it are visible to other threads.
     */
    volatile String lastErrorHtml;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Phase of the time-label blink; the blinker's runnable flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * True when the resource track list has to be expanded by the playlist manager. It then drives
     * loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshTrackList or service connection starts playing track 0; onCreate
     * resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * The playlist this activity shows. It can be replaced by a playlist loaded or expanded by the
     * manager, or by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private CacheConnection cacheLoader;
    /**
     * Toolbar refresh item, held only while needRefreshAction keeps it in the menu; null
     * otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * then starts it. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChangeRetained;
    private SeekBar seekBar;
    /**
     * A no-argument Handler binds to the thread that builds the activity, which is the main
     * thread. Runnables posted from background task callbacks therefore run on the UI thread.
     */
    private final Handler handler = new Handler();
    // Screen rotation read in onCreate(); -1 until it has been read.
    private int lastRotation = -1;
    /**
     * True while the details dialog should be on screen; its OK button and cancel clear it. When
     * true at creation, onCreate passes 0 instead of the usual max age to the playlist load.
     */
    boolean showingTrackInfo;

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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    // Prompts the user to grant dangerous permissions on Android 6.0 if we haven't already. If we
    // have permission already, this will call setItemAsSound immediately, instead
    private void ensureStoragePermission(int permissionRequest, int type) {
        // The arguments are stored before anything else, because the rationale dialog and the
        // system prompt finish later and their handlers read these fields rather than the
        // parameters.
        pendingPermissionRequest = permissionRequest;
        pendingPermissionType = type;

        // There are three outcomes. If the permission is already granted, the action runs now. If
        // a rationale is due, a confirm dialog comes first. Otherwise the system prompt is
        // requested directly. The last two finish in onRequestPermissionsResult under the same
        // request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with the stored request code. The negative button and
                // a back-press cancel both clear the pending pair, so a later result cannot replay
                // an old choice.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio209706.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt opens at once; the pending pair
                // stays set until onRequestPermissionsResult clears it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        } else {
            // We already have permission, so handle what we were going to do anyway
            switch (permissionRequest) {
                // Maps the request code to a RingtoneManager type and passes the row index as the
                // item. For example, PERMISSION_REQUEST_ALARM (3) becomes TYPE_ALARM. Any other
                // code does nothing here.
                case PERMISSION_REQUEST_RINGTONE:
                    setItemAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setItemAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setItemAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because the work above has already run. onActivityResult re-enters this
            // method only when both fields differ from -1.
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    // Asks the PlaylistManager service to load the saved playlist
    private void loadPlaylist(long maxAgeMillis) {
        // The manager service answers later with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast to PlaylistManagerReceiver. maxAgeMillis travels as the MAX_AGE_MILLISECS
        // extra.
        Intent msgIntent = new Intent("com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.action.LOAD", null, this,
                Audio209706_PlaylistManager.class);
        msgIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        msgIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msgIntent);
    }

    // Builds the "listening to" text for the given item.
    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds the text used for sharing a row and for the toolbar share when the service has no
        // track. For a title "Song" with artist "Band" and year "1999" but no album, the inner
        // text is "Song (Band, 1999)", and a remote item appends its URI after a space. With no
        // title the URI stands alone, and a null item leaves the inner text empty. The inner text
        // is then placed into the listening_to format string.
        String nowPlayingText = "";

        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            // The track has a name, so make the Now Playing text be that
            nowPlayingText = audioItem.title;

            // Tack Album, Artist, and Year onto title when available.
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            // The bracketed part appears only when album, artist or year is non-empty. Each field
            // after the first is joined with ", ", so all three give "(Album, Band, 1999)".
            if (hasAlbum || hasArtist || hasYear) {
                // We have album, artist, and/or year info, so build up text
                nowPlayingText += " (";
                if (hasAlbum) {
                    nowPlayingText += album;
                    if (hasArtist) {
                        nowPlayingText += ", " + artist;
                    }
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                } else {
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        // Year is the only field to display in this case
                        nowPlayingText += year;
                    }
                }
                nowPlayingText += ")";
            }

            // Remote items also carry their URI, which is appended after a space.
            if (audioItem.isRemote()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += audioItem.uri;
            }
        } else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
            // No title, so show the URI instead
            nowPlayingText = audioItem.uri;
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    private void showToast(final String msg) {
        // Null or empty messages are ignored. The single Toast has its text replaced and is shown
        // again, so no second Toast object is created.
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

    private void applyThemeColors(int accentColor) {
        // activeTint = accent color if available, otherwise toolbar text color
        if (accentColor == Color.WHITE) {
            // With no accent, activeTint comes from the toolbar theme's text color when that theme
            // attribute resolves to a non-zero resource id. Otherwise activeTint keeps its
            // previous value.
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeTint = accentColor;
        }

        // inactiveTint = toolbar text color if we have a toolbar, otherwise activeTint
        inactiveTint = activeTint;
        // inactiveTint starts equal to activeTint and is replaced by the toolbar theme's secondary
        // text color only when a toolbar theme resolves.
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeTint);
        }

        // Each control is tinted only if the inflated layout contains it. The transport buttons
        // and the title and time texts get activeTint.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with inactiveTint here. updateShuffleIndicator and
        // updateRepeatIndicator later switch them to activeTint when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and its playlist isSamePlaylist as ours. Most
        // service-driven UI updates are gated on this, so a service playing another playlist does
        // not drive this screen.
        boolean playing = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
        return playing;
    }

    // Updates the Play and Pause buttons, depending on the current AudioService playing status and
    // whether the service is playing the current playlist.
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playback runs on our playlist. For example, if the service plays
        // another playlist, isPlaying is true but wantPause is false, so the play button stays
        // visible.
        boolean wantPause = isPlaying && isPlayingCurrentPlaylist();
        // Views are looked up lazily and cached; a button absent from the layout is simply
        // skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (wantPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (wantPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewErrorHtml(String html) {
        // Returns true for a non-null value that differs from lastErrorHtml; it reads the field
        // without updating it. onPrepareDialog uses it to choose between fetching stream details
        // and showing an empty result.
        return (html != null) && !html.equals(lastErrorHtml);
    }

    private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo info) {
        // The fetch has finished, so the task and pending item are dropped first; this also keeps
        // onSaveInstanceState from storing a finished request.
        trackInfoTask = null;
        pendingTrackItem = null;

        // Always do showDialog() on the UI thread
        if (handler != null) {
            // Callers can be task callbacks off the main thread, so the dialog work is posted to
            // the main-thread handler.
            handler.post(new Runnable() {
                public void run() {
                    // removeDialog discards the cached progress dialog, so the next request builds
                    // a fresh one.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String newline = System.getProperty("line.separator");
                    // Without stream details, the dialog shows the track title only, and the empty
                    // stream text hides that section.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title reported by the stream is placed below the track
                        // title, after a blank line.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // The stream section lists, one per line: online or offline from a
                        // non-zero status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast = info.status != 0 ?  getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies these fields into the
                    // view. showingTrackInfo must already be true, or onPrepareDialog skips
                    // filling the view.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(trackItem.uri);
                }
            });
        }
    }

    static void showTrackInfo(Audio209706 audio, AudioItem item, ShoutcastInfo info) {
        // These static entry points take the activity explicitly, so code outside this class can
        // drive or reset its track-details state. Each reset helper returns the value it stored.
        audio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScrollY(Audio209706 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfo(Audio209706 audio) {
        audio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio209706 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * On connect, the service is taken from the binder's serviceRef and the seek bar is updated.
     * The two playlists are then reconciled. A service with no tracks gets ours. A service already
     * holding the same playlist keeps its instance, and we adopt that instance. Autoplay is turned
     * off in both cases.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Update the time display from the service
            updateSeekBar();
            Playlist servicePlaylist;
            // A paused service starts the time-label blink, the same signal the Paused state
            // broadcast gives.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                servicePlaylist = audioService.getPlaylist();
                // If the service's playlist is missing or empty, it gets ours, positioned at start
                // index 0 without playing.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // The audio service doesn't have a playlist or there is one but its empty, so use
                    // our playlist instead
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The audio service has the same playlist, so use its instance
                    playlist = servicePlaylist;
                    // From here this activity, the adapter and the service all hold one Playlist
                    // object, so index changes made by any of them are seen by all.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // If we were waiting for the service, play our playlist
                if (pendingRefresh) {
                    // Playback that was waiting for this callback starts at track 0, and the flag
                    // is cleared so it happens once.
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are refreshed from the saved preferences, not from the service's
            // playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Points the cache service at this activity's cache file right after binding, before
            // any download or progress call goes through it.
            cacheService.selectCache(CACHE_FILENAME);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // cacheLoader is dropped with the connection; cacheService itself keeps its reference.
            cacheLoader = null;
        }
    };

    // Updates the list adapter with the current playlist and scrolls to the last saved list index.
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The first call creates the adapter with this activity and the row layout. Later
                // calls only swap in the current playlist, so the existing adapter is reused.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio209706));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // Restores the row that savePlaybackState wrote from the first fully visible item,
                // or row 0 when nothing was saved.
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or paused on a
            // different playlist. A service that is playing, or paused on our playlist, is left
            // alone. Once a service is present the flag is cleared either way.
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean isSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!isSameAsService))) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    // Gets the user's last saved repeat mode (stored in shared preferences), falling back to the
    // current playlist's repeat mode or, if that's not available, then the playback service's, and
    // if that's not available then OFF.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Both modes live in a named preferences file, separate from the activity-private file
        // that getPreferences uses for the list position.
        SharedPreferences prefs = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // With nothing stored, OFF is used. A stored name that is not a RepeatMode constant
            // makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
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

    // Gets the user's last saved shuffle mode (stored in shared preferences), falling back to the
    // current playlist's shuffle mode or, if that's not available, then the playback service's, and
    // if that's not available then SEQUENTIAL.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // As with the repeat mode, the default is SEQUENTIAL when nothing is stored, and an
        // unknown stored name makes valueOf throw.
        SharedPreferences prefs = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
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
     * Saves the list's scroll row and, when a playlist exists, its player state name and current
     * index in the activity-private preferences. Nothing is written before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
            // list, so 0 is stored instead.
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == RecyclerView.NO_POSITION) {
                firstItemIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the refresh
                    // that may follow and before refreshTrackList reads listIndex again.
                    editor.commit();
                }
            }
        }
    }

    // Sets our playlist mode indicator (shuffle or repeat) from the given playlist mode.
    // If toastMsg is non-empty, shows the message as a toast.
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // Our playlist gets the mode first. SHUFFLE also reshuffles it, so choosing shuffle again
        // gives a new order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist may be our own instance, adopted in onServiceConnected, or a
        // different one.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when we have no playlist, or when
                // hasSameOrder says its order differs from ours.
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                    // The service playlist is brand new or it has different tracks from the activity playlist,
                    // so shuffle it too
                    servicePlaylist.shuffle();
                }
            }
        }
        // The indicator follows the requested mode. The mode is then persisted under PLAYLIST_MODE
        // for getShuffleMode to read back, so it must be non-null for name() to succeed.
        updateShuffleIndicator(shuffleMode);

        // Persist the last selected shuffle mode in shared preferences
        SharedPreferences prefs = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE tints the current icon with activeTint. SEQUENTIAL, and any other value,
        // restores the shuffle icon with inactiveTint. A null mode throws NullPointerException in
        // the switch.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    // Sets the repeat mode and its indicator.
    // If toastMsg is non-empty, shows the message as a toast.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // The mode goes to the service, our playlist and the indicator, and is persisted under
        // REPEAT_MODE. repeatMode must be non-null because its name is stored.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Persist the last selected repeat mode in shared preferences
        SharedPreferences prefs = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon and
        // differ only in tint: active for ALL_TRACKS, inactive for OFF.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Below API level M (23) this returns true. From M on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void requestWriteSettingsPermission(int permissionRequest, int type) {
        // The request is stored so that onActivityResult can resume with ensureStoragePermission
        // after the user returns from the settings screen.
        pendingPermissionRequest = permissionRequest;
        pendingPermissionType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this package. The answer is
                        // not read from resultCode; onActivityResult re-checks it with
                        // canWriteSettings.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obmelix.nada.adzan.kids"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    // Shows a confirmation dialog with the given message, using the click listener for both
    // buttons and the given cancel listener.
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(msg);
        dialogBuilder.setPositiveButton(android.R.string.ok, clickListener);
        // Both buttons share one listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        dialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);
        dialogBuilder.setOnCancelListener(cancelListener);
        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }
    // Updates the playing title in the music controls.
    private void setTrackTitle(String title) {
        // statusText keeps the last title for onSaveInstanceState and for the no_track comparisons
        // in AudioServiceReceiver.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Sets the time field that shows the current seekbar position.
    private void setCurrentTimeText(String timeString) {
        // The view is looked up once and cached. If the layout lacks it, the call does nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    // Sets the time field that shows the total time for the selected track.
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    // Plays the track with the given index from the list adapter.
    private void playTrackAt(final int trackIndex) {
        // Our current index is set first; the adapter must then have an item at that index. If
        // there is no item or no service, nothing is sent. recyclerView must already exist, since
        // its adapter is read directly.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The service gets our playlist with autoplay off and start index 0, then a play
                // intent carrying the row as TRACK_INDEX.
                Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                msgIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", trackIndex);
                startService(msgIntent);

                // Clearing the cached title view makes updateSeekBar read the new now-playing
                // title, because it sets the title only while this cache is null.
                trackTitleView = null;
                // If the service is not bound, for example after a disconnect, it is bound with
                // the same intent and the connection callback updates the seek bar; otherwise the
                // seek bar is updated now.
                if (!serviceBound) {
                    // Bind to the service so we can get track length updates
                    serviceBindRequested = true;
                    bindService(msgIntent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setItemAsSound(int groupId, int type) {
        // groupId is the playlist row index. Each failure is reported in a long toast: no mounted
        // external storage, no playlist, no item at the row, a live stream, or a ringtone
        // requested on a device without a phone radio.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(groupId)) {
                    item = playlist.getItem(groupId);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only ringtones need a phone radio; notification and alarm sounds are
                        // allowed on any device.
                        if (hasCellularPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            // SetRingtoneService does the work from the item, the playlist folder
                            // and the RingtoneManager type. Its RINGTONE_SET or ERROR broadcast
                            // goes to SetRingtoneReceiver.
                            Intent msgIntent = new Intent(this, SetRingtoneService.class);
                            msgIntent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_ITEM", item);
                            msgIntent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            msgIntent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(msgIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                final String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    private String getSoundTypeName(int type) {
        final String soundType;
        // Accepts only the three RingtoneManager types used in this class; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundType;
    }

    private void startRefreshAnimation() {
        // When the item exists, its action view is expanded to show progress. Otherwise the flag
        // defers the spinner until onCreateOptionsMenu finds the item.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapsing is skipped when there is no item, but the deferred flag is cleared either
        // way, so a later menu creation will not start the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Outside our playlist the bar is only disabled; the title, times and play/pause
            // buttons stay as they are.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // With a track loaded, the bar's maximum comes from getDuration and its progress
                // from getPosition. Without a track, progress is just reset to 0.
                if (audioService.hasTrack()) {
                    // Update the max, title, progress, and time
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when the title cache is empty, which playTrackAt and
                    // onStop arrange.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Get and set the current playback time position, or reset it if we're loading
                    int position = audioService.getPosition();
                    // A position of -1 means the track is still loading, so the progress and the
                    // text reset to 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                    }

                    // Get and set the total time
                    int duration = audioService.getDuration();
                    // A duration of -1 also shows "0:00" as the total.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Restart the seekbar updater, if we're playing
                    if (audioService.isPlaying()) {
                        // Starts progressUpdater's one-second polling while playing; each run
                        // re-posts itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set the OnSeekBarChangeListener to pass seekbar position changes on up to the service
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek the service, and only while it plays our playlist; the
                    // time label follows the thumb either way. Progress set from code arrives with
                    // fromUser false and is ignored.
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });
                // The play/pause buttons follow the service's playing state;
                // updatePlayPauseButtons re-checks that the playlist is ours.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Saves our current playlist using the Playlist Manager service.
    private void savePlaylist() {
        // The Playlist object goes through the manager's static setCurrentPlaylist, not through
        // the intent, and is stored before the intent is sent. The intent only names the file, and
        // PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
        Intent msgIntent = new Intent("com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.action.SAVE", null, this,
                Audio209706_PlaylistManager.class);
        msgIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio209706_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    // Tells the PlaylistManager service to expand our playlist.
    private void expandPlaylist() {
        // We provide the resource IDs that the service needs to expand it. When the service broadcasts
        // PLAYLIST_EXPANDED, the PlaylistManagerReceiver picks up the full playlist and updates the view.
        Intent msgIntent = new Intent("com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio209706_PlaylistManager.class);
        // The seed playlist is built without fromResources. It carries the same id string as
        // onCreate's resource build, the saved shuffle and repeat modes and this class name, and
        // the intent passes the four resource arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio209706/playlist_686443_341420_209706";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        Audio209706_PlaylistManager.setCurrentPlaylist(builder.build());
        msgIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209706_track_files);
        msgIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209706_track_titles);
        msgIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209706_track_descriptions);
        msgIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209706_track_types);
        msgIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        msgIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);

        // Show the toolbar refresh animation while expanding the list.
        startRefreshAnimation();
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void applyPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds a playlist
        // that does not match our old one, the new list is used only if it isSamePlaylist as the
        // service's. Otherwise the method returns and the service keeps what it has.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the item being played.
                    // When the index is -1 or stale, the current item is searched in the new list,
                    // first as an item and then by URI. For example, a stale index whose item's
                    // URI sits at row 5 of the new list gives 5. With no match, the new list's
                    // index is left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list goes to the service even when the service had none, in which case no
            // index recovery or state copy takes place.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Polls the service once a second while it plays. When playback stops, the runnable stops
     * re-posting itself until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1, meaning still loading, is passed to setProgress unchanged,
                    // and the label shows "0:00".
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
     * Each tick toggles the current-time label between visible and invisible. It starts on pause
     * and stops on play, prepare and stop, where the label is forced visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn == true) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds the long-press menu for one row. The row index becomes each item's id and the MENU_
     * constant its group, which onContextItemSelected decodes. An invalid index adds nothing. The
     * track-details entry needs a non-null item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int groupId) {
        if ((playlist != null) && playlist.isValidIndex(groupId)) {
            AudioItem item = playlist.getItem(groupId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_6, groupId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(MENU_1, groupId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_2, groupId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_3, groupId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_4, groupId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available. It is false only when the device
     * reports PHONE_TYPE_NONE.
     */
    private boolean hasCellularPhone() {
        boolean cellular = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephony != null) && (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            cellular = false;
        }
        return cellular;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;
        // The item id is the playlist row index set in onCreateItemContextMenu, not a resource id;
        // an id of -1 goes straight to the superclass.
        final int groupId = item.getItemId();

        if (groupId != -1) {
            switch (item.getGroupId()) {
                case MENU_1: {
                    if (ringtoneMenuEnabled) {
                        // System-sound requests pass two gates in order: write-settings access
                        // first, then storage permission. When settings access is missing, the
                        // request waits for onActivityResult, which then starts the storage check.
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_REQUEST_RINGTONE, groupId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, groupId);
                        }
                    }
                    break;
                }
                case MENU_2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_REQUEST_NOTIFICATION, groupId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, groupId);
                        }
                    }
                    break;
                }
                case MENU_3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_REQUEST_ALARM, groupId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, groupId);
                        }
                    }
                    break;
                }
                case MENU_4: {
                    if (shareMenuEnabled) {
                        // Sharing a row sends its "listening to" text, falling back to the app
                        // name in the same format when that text is empty. A missing playlist or
                        // item shows an error toast, and nothing is shared.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(groupId);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                String shareText = nowPlayingText;
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                String msg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            final String msg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case MENU_6: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(groupId);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            // onPrepareDialog for the progress dialog reads pendingTrackItem to
                            // start the fetch, so it is set before showDialog.
                            pendingTrackItem = item2;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }
                case MENU_11: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(groupId);
                        // A download needs a downloadable, non-live item. With the cache service
                        // bound, the call is direct; otherwise an intent starts AudioCacheService
                        // with the DOWNLOAD action and the URI. This entry sends AUTOPLAY true,
                        // where MENU_12 sends false.
                        if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true);
                            } else {
                                Intent msgIntent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                msgIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", item2.uri);
                                msgIntent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", true);
                                startService(msgIntent);
                            }
                            getEventKey();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case MENU_12: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(groupId);
                        if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, false);
                            } else {
                                Intent msgIntent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                msgIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", item2.uri);
                                msgIntent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", false);
                                startService(msgIntent);
                            }
                        }
                    }
                    break;
                }
                case MENU_13: {
                    // Remove the item from the cache
                    if ((playlist != null) && (cacheService != null)) {
                        // This entry needs the bound cache service; with no binding it does
                        // nothing.
                        AudioItem item2 = playlist.getItem(groupId);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                }
                case MENU_14: {
                    // Start playing the selected item
                    playTrackAt(groupId);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case MENU_15: {
                    // Start playing the selected item
                    playTrackAt(groupId);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case MENU_16: {
                    // Pause the selected item if it's the current track of the service's playlist
                    boolean isSelectedItem = (audioService != null)
                            && (playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(groupId);
                    // Pause (and stop, below) apply only when our playlist is the one the service
                    // plays and the row is its current track; other rows are ignored.
                    if (isSelectedItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(msgIntent);
                    }
                    break;
                }
                case MENU_17: {
                    // Stop the selected item if it's the current track of the service's playlist
                    boolean isSelectedItem = (audioService != null)
                            && (playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(groupId);
                    if (isSelectedItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(msgIntent);
                    }
                    break;
                }
                case MENU_18: {
                    // Seek this track to the beginning
                    if ((audioService != null) && (playlist != null)) {
                        // For the current track, the service seeks to 0 and the cached progress is
                        // reset. For another row, only the cached progress is reset, and only with
                        // a bound cache service. The list is redrawn when either happened.
                        boolean isSelectedItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(groupId);
                        boolean needsUpdate = false;
                        if (isSelectedItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(groupId), 0);
                            }
                            needsUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(groupId), 0);
                            needsUpdate = true;
                        }
                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MENU_19: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(groupId);
                        if (item2 != null) {
                            if (cacheService != null) {
                                // Deletes through the bound cache service, or by starting it with
                                // a DELETE intent when unbound.
                                cacheService.deleteItem(item2.uri);
                            } else {
                                Intent msgIntent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                msgIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", item2.uri);
                                startService(msgIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventKey();
            this.getActivityTitleForAnalytics();
        }
    }

    // Returns the analytics event key for this activity type.
    private static String getEventKey() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        String eventKey = "Audio".toLowerCase() + "_event";
        return eventKey;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio209706_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        // Returns true if this is the detail activity for a master/detail layout
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;
        return enabled;
    }

    @Override
    protected void onToolbarSwatchReady(final int statusSwatchColor, final int accentSwatchColor) {
        // Use the swatch color as the background of the music controls
        if (statusSwatchColor != Color.WHITE) {
            // A white swatch counts as no swatch and leaves the controls' background as it is. The
            // tints are recomputed either way, using the accent swatch.
            toolbarColor = statusSwatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentSwatchColor);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands our playlist to the service and plays its current index, or index 0 with
            // no playlist, with PLAYER_TYPE 0. Nothing happens before the service is bound.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    Intent msgIntent;
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    msgIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    msgIntent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                    startService(msgIntent);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays our playlist, prev and next go to the service. Otherwise
                // only our playlist's current index moves and the list is redrawn, without
                // starting playback. With no playlist, an error toast is shown.
                if (isPlayingCurrentPlaylist()) {
                    Intent msgIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    final String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent msgIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles from the saved mode, not from the playlist's field, and announces the
                // new state in a toast.
                boolean sequential = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                if (sequential) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
                // toast.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The stored row index is passed as the item to set; a denied or empty result
                    // does nothing.
                    setItemAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared for every request code, including ones handed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // If settings access was granted, the stored request resumes with the storage
                // check, which may show another prompt. If it was denied, the request is dropped.
                if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the activity title in the header (which is the toolbar in our app)
        setToolbarTitle(R.string.Audio209706_activity_title);

        // Inflate the 'music_controls' music player control surface
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is filled with music_controls, and NO_ID keeps the inflated root's own id.
            // A null inflate result hides the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control gets this activity as click listener only if the layout contains it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Set ourself as the OnClickListener
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        // Set ourself as the OnClickListener
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        // Set ourself as the OnClickListener
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        // Set ourself as the OnClickListener
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        // Set ourself as the OnClickListener
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        // Set ourself as the OnClickListener
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, since it is used directly. setHasFixedSize tells
        // RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The WHITE marker is replaced with the app theme color.
        if (accentColor == Color.WHITE) {
            accentColor = AppInfo.getThemeColor(this);
        }
        // Restore state from the saved instance bundle if it's available
        boolean gettingTrackInfo = false;
        // Restores the dialog text, the error marker, any pending fetch and the menu flags written
        // by onSaveInstanceState; a restored pendingTrackItem marks a fetch in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away, before the services connect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any pending autoplay from before recreation is dropped.
        pendingRefresh = false;
        // When the manager service is idle, an expandable playlist is loaded from its saved file,
        // and a plain one is built now from four resource arrays and shown at once. When the
        // manager is busy, the playlist arrives later through PlaylistManagerReceiver, and only
        // the menu flags and spinner are set here.
        if (!Audio209706_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio209706_track_types, R.array.Audio209706_track_files);
            if (playlistExpandable) {
                // The playlist needs to be expanded, so show the 'refresh' action item and ask the
                // playlist manager service to load it.
                needRefreshAction = true;
                // 86400000 ms is 24 hours. With the details dialog open or being fetched, 0 is
                // sent instead.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000 : 0;
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from our resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id string is also used by expandPlaylist's seed builder.
                builder.id = "Audio209706/playlist_686443_341420_209706";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio209706_track_files, R.array.Audio209706_track_titles,
                        R.array.Audio209706_track_descriptions, R.array.Audio209706_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // After recreation these flags came from the bundle; only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio209706_track_types, R.array.Audio209706_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager service is in the middle of expanding our playlist, then show the spinner.
            if (Audio209706_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume buttons control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation in lastRotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // First tint pass with no accent; onToolbarSwatchReady repeats it with the swatch colors.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                // An indeterminate progress dialog. Cancelling it stops a running fetch and
                // removes the dialog so it is rebuilt next time. With no task set, cancelling
                // changes none of the fields.
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // The details view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, which onPrepareDialog
                        // requires for filling the view and onSaveInstanceState saves.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The dialog is filled only when it should be shown and its view exists. All five
                // sections follow one pattern: with non-empty text, heading, divider and text are
                // visible; otherwise all three are GONE.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // showTrackInfo sets artist, album and year to empty strings, so after it runs
                    // these three sections stay hidden.
                    boolean hasArtist = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
                    if (hasArtist) {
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
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
                    if (hasAlbum) {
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
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = (trackInfoYear != null) && (trackInfoYear.length() > 0);
                    if (hasYear) {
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
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
                    if (hasShoutcast) {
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
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
                    if (hasDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out.
                            // trackInfoScrollY is 0 for a new dialog and the saved value after
                            // recreation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                // The fetch for the item chosen from the context menu starts here each time the
                // progress dialog is prepared.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if ((trackItem != null) && trackItem.type.isLiveStream()) {
                        // It's a stream, see if there's Shoutcast info we can retrieve
                        boolean wasBad7 = isNewErrorHtml(trackItem.uri);
                        // A live stream whose URI passes isNewErrorHtml gets a RemoteTrackInfoTask
                        // on that URI. Otherwise the dialog appears at once with empty stream
                        // info.
                        if (wasBad7) {
                            pendingTrackItem = trackItem;
                            Audio209706StreamInfoCallback callback = new Audio209706StreamInfoCallback(this, trackItem);
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        } else {
                            ShoutcastInfo info = ShoutcastInfo.empty();
                            showTrackInfo(trackItem, info);
                        }
                    } else {
                        // It's a remote file or local file, see if there's any metadata we can retrieve
                        pendingTrackItem = trackItem;

                        // Files use a metadata task whose listener reports back to this activity
                        // with the item.
                        final AudioItem otherTrackItem = trackItem;
                        Audio209706TrackInfoReadyListener callback = new Audio209706TrackInfoReadyListener(this, otherTrackItem);
                        if (trackItem.isAsset()) {
                            // The item is an asset, so it needs an AssetFileDescriptor
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                // Assets are opened by path, prefixed with the playlist folder
                                // when one is set. For example, folder "audio" and URI "a.mp3"
                                // give "audio/a.mp3".
                                String fileName = trackItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if ((folderName != null) && (!"".equals(folderName))) {
                                    fileName = folderName + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    final AudioItem errorItem = trackItem;
                                    handler.post(new Audio209706TrackInfoFallback(this, errorItem));
                                }
                            }
                        } else {
                            // Any other file goes to FileInfoTask with its URI.
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                } else {
                    // With no pending item, Audio209706TrackInfoErrorToast is posted instead.
                    if (handler != null) {
                        handler.post(new Audio209706TrackInfoErrorToast(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either forced into the toolbar with its icon or removed from the menu.
        if (shareOptionShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share option from the action bar
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The refresh item is remembered so start/stopRefreshAnimation can expand or collapse
            // it, and a spinner requested before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Without a refresh action, the item is removed and its reference dropped.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // All done, now call super
        boolean retVal = super.onCreateOptionsMenu(menuInflater, menu, false);
        return retVal;
    }

    // Called before showing the action bar options menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                boolean sequential = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                // The radio checks are read from the saved preferences each time the menu opens,
                // so changes made with the indicator buttons show here too.
                MenuItem item = subMenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Called when the user selects an item in the action bar
    // Must return true if we handled the selection request
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledIt = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // When the service has a track, the share text is built from its now-playing
                // title, skipping the no_track placeholder, plus the item's URI when it is remote.
                // Otherwise our playlist's current item is used if there is one.
                if ((audioService != null) && audioService.hasTrack()) {
                    boolean isFirst = true;
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        isFirst = false;
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (!isFirst) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                String shareMessage = shareText;
                // Falls back to the app name when no track text was built.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handledIt = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
                handledIt = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so the rebuilt list can return to it.
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                handledIt = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                // The shuffle items leave handledIt false, so the superclass also receives them
                // after the mode change.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.goto_current_track: {
                // Brings the playing track into view; says so when there is none
                if (isPlayingCurrentPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    // Needs the service to play our playlist with a current index; that row is
                    // scrolled to the top of the list.
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    String msg = getString(R.string.no_current_track);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                handledIt = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items apply only when a playlist exists; without one they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledIt = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledIt = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledIt = true;
                }
                break;
            }
            default:
                break;
        }

        // If we didn't handle it, let our superclass try it
        if (!handledIt) {
            handledIt = super.onOptionsItemSelected(item);
        }
        return handledIt;
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled and the service reference dropped; unbinding is handled in
        // onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and playback position are saved every time the activity leaves the
        // foreground.
        savePlaybackState();
        configChangeRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When an expandable playlist returns to view, the manager's last status decides: EXPANDED
        // expands it again, and SAVED reloads the saved file with the 24-hour max age. Any other
        // status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio209706_PlaylistManager.readStatus(this);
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
        // Marks that a configuration change is retaining state; onPause clears it again.
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here are read back in onCreate. The scroll position is taken live from
        // the open dialog's scroll view.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The cache service is bound on each start, and its connection selects the cache file.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the audio service with a START action and PLAYER_TYPE 0, unless a bind is already
        // done or in flight; onServiceConnected then reconciles the playlists.
        if (!serviceBound && !serviceBindRequested) {
            // Bind to the audio service so we can get track length updates
            serviceBindRequested = true;
            Intent msgIntent = new Intent("com.obmelix.nada.adzan.kids.audio.action.START", null, this,
                    AudioService.class);
            msgIntent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
            bindService(msgIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop nulls the fields
        // after unregistering, so each start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }
        // Brings the seek bar up to date; while audioService is null, the bar is disabled.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio209706_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets the flags so the next onStart binds again.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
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
        // Cached views are dropped so they are looked up again after a restart, and any spinner is
        // stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles cache entries with the playlist and playback state on a background thread and
     * returns whether anything changed. The activity field must be set before execute, since
     * doInBackground reads through it directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio209706 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both settings are read once per run.
                boolean autoDeleteDownloads = CacheSettings.isAutoDeleteEnabled();
                boolean canResume = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // See if the audio service is playing our playlist
                    boolean isOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Get the current audio item, if we are playing our playlist
                    AudioItem activeAudioItem = isOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Rows are visited in order, and the loop stops early on cancellation.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // isCurrentItem compares the row against the service's current item,
                            // or against AudioItem.empty() when the service plays another
                            // playlist.
                            boolean isCurrentItem = audioItem.isSameAs(activeAudioItem);
                            if (activity.cacheService.contains(uri)) {
                                // The uri is already in our cache
                                CacheItem cachedItem = activity.cacheService.getItem(uri);
                                // See if it should be deleted
                                if (cachedItem.complete) {
                                    // A complete entry is marked incomplete unless auto-delete is
                                    // enabled and its file still exists at the cache service's
                                    // path.
                                    boolean deleteIt = true;
                                    if (autoDeleteDownloads && (activity.cacheService != null)
                                            && (uri != null) && (uri.length() > 0)) {
                                        // Keep the item if its file still exists
                                        String fileName = activity.cacheService.getPath(uri);
                                        if (new File(fileName).exists()) {
                                            deleteIt = false;
                                        }
                                    }
                                    if (deleteIt) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = cachedItem.state;
                                // A QUEUED entry resumes downloading when auto-download is on and
                                // the item is downloadable and not live. A PLAYING or STREAMING
                                // entry that is not our playlist's current item is set to STOPPED.
                                if (canResume && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && ((!isOurPlaylist) || (!isCurrentItem))) {
                                    // The item is marked playing but isn't the current item, so mark it stopped.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // Our playlist's current item gets STREAMING or PLAYING while playing,
                            // and PAUSED when paused; a stopped service leaves it unchanged.
                            if (isOurPlaylist && (isCurrentItem)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, so only check for cached items to delete
                    int count = activity.playlist.size();
                    // With no audio service, only the completeness check runs.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri)) {
                                // The uri is already in our cache
                                CacheItem cachedItem = activity.cacheService.getItem(uri);
                                // See if it should be deleted
                                if (cachedItem.complete) {
                                    boolean deleteIt = true;
                                    if (autoDeleteDownloads && (activity.cacheService != null)
                                            && (uri != null) && (uri.length() > 0)) {
                                        // Keep the item if its file still exists
                                        String fileName = activity.cacheService.getPath(uri);
                                        if (new File(fileName).exists()) {
                                            deleteIt = false;
                                        }
                                    }
                                    if (deleteIt) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The boxed flag is what onPostExecute receives.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean updated = (Boolean)obj;
            // The list is redrawn only after a run that was not cancelled and changed something.
            if (!isCancelled() && updated && (activity.recyclerView != null)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces ours, a
     * missing saved playlist triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the audio service has no playlist or is playing ours, and get the
                // desired repeat and shuffle modes.
                final boolean isPlayingOurPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // isPlayingOurPlaylist was computed before playlist is replaced, so it compares
                // the service against the old list; it is also true when the service has no
                // playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The new playlist comes from the manager's static slot, not from the broadcast,
                // and the saved modes override whatever it stored. If the slot is null, nothing
                // changes.
                Playlist loadedPlaylist = Audio209706_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist decides on its own whether the service takes the new list. The
                    // setPlaylist below hands the list over as well when the service was on our
                    // old list or had none.
                    applyPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Tell the manager service to save the playlist again.
                    savePlaylist();

                    // Also hands the new list over when the service had no playlist or was on our
                    // previous one.
                    if (isPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After the swap, the seek bar is refreshed, and a paused service on our
                    // playlist restarts the blink.
                    updateSeekBar();

                    if ((audioService != null)
                            && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We didn't find a previously saved playlist, so ask the manager service to expand it.
                expandPlaylist();
            } else if ("com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the audio service has no playlist or is playing ours, and get the
                // desired repeat and shuffle modes.
                final boolean isPlayingOurPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same adoption as for a loaded playlist, but without saving again and without the
                // seek bar or blink updates. The spinner stops whether or not a playlist arrived.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio209706_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the refresh spinner
                stopRefreshAnimation();
            } else if (!"com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The playlist service couldn't load or expand the playlist.
                String statusName = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS");
                // Only the ERROR_EXPANDING status acts, by stopping the spinner. A missing status
                // is ignored, and an unknown name makes valueOf throw.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // 'refresh' action button should stop spinning
                            stopRefreshAnimation();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing our playlist.
            if (Audio209706.this.isPlayingCurrentPlaylist()) {
                final String action = intent.getAction();

                if ("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.STATE");
                    intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState; valueOf throws on a missing or
                    // unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Playing: {
                            // Playing refreshes the seek bar, which restarts polling, shows the
                            // pause button and stops the blink with the label visible.
                            updateSeekBar();
                            Audio209706.this.updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            // Paused brings the play button back and makes the time label blink.
                            Audio209706.this.updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        case Preparing: {
                            if (audioService != null) {
                                // Set the loading track title
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing shows the pause button before playback starts, and resets
                            // the position to "0:00" while loading.
                            Audio209706.this.updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Reset the seekbar to the beginning
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            // Stopped resets the bar and the label; onStop may have cleared the
                            // seek bar, so it is looked up again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            Audio209706.this.updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A real title is cleared on stop, while the no_track placeholder
                            // stays.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // The list is redrawn after every state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // SEEK_POSITION defaults to 0 when the extra is missing.
                        int newPosition = intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                } else if ("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder. With the service stopped and a
                    // real title on screen, the new text is blanked, matching the Stopped
                    // handling.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            boolean isStopped = (audioService.getState() == AudioService.PlaybackState.Stopped);
                            if (isStopped && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED".equals(action)
                        && "com.obmelix.nada.adzan.kids.broadcast.ERROR".equals(action)) {
                    // The audio service had a problem playing a URL, so show the error as the title
                    String error = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.ERROR_MESSAGE");
                    // Shows the service's ERROR_MESSAGE as the title; TRACK_CHANGED and an error
                    // without a message change nothing.
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }
}
