/*
 * Runs an audio player screen: a RecyclerView lists one playlist's tracks, a control bar offers
 * play, pause, previous, next, shuffle, repeat and seeking, and row menus set system sounds,
 * share, download or show details. Playback happens in AudioService and downloads in
 * AudioCacheService. Both are bound in onStart and unbound in onStop, and broadcast receivers
 * report their changes. A fixed playlist is built from resource arrays, while an expandable one is
 * loaded, expanded and saved by Audio209708_PlaylistManager, which replies by broadcast and hands
 * over its static current playlist. Shuffle and repeat modes persist in shared preferences and are
 * applied to the activity's playlist and the service.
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
 * Acts as the click listener for every control-bar button, and as the row click and row
 * context-menu listener that refreshTrackList hands to PlaylistAdapter. All three roles share the
 * fields below, so a button press, a row tap and a menu choice all act on the same playlist and
 * the same service reference.
 */
public class Audio209708 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Keys for the instance-state bundle: onSaveInstanceState writes each of them and onCreate
     * reads them back, while the track title uses the literal key "TrackInfoTitle" in both places.
     * Renaming a key in only one of those two methods loses that value whenever the activity is
     * recreated, for example on rotation.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * These two keys go to the activity's private preferences in saveListPosition, next to the
     * "listIndex" entry, rather than into the instance-state bundle.
     */
    private static final String SAVED_CURRENT_TRACK_KEY = "currentTrack";
    private static final String SAVED_PLAYER_STATE_KEY = "playerState";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static boolean initialized = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the "material"
     * parent can be reached from here.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Obtained in onServiceConnected by dereferencing the binder's serviceRef, and set to null
     * only in onDestroy. Almost every method checks it for null first, because clicks, menu
     * choices and broadcasts can arrive before binding has completed.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop. A receiver field is therefore non-null exactly while that
     * receiver is registered, and a second onStart never registers a duplicate.
     */
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    /**
     * Bound next to the player. While it is null, the download and delete menu choices fall back
     * to starting AudioCacheService with an intent instead of calling it, cancelling a download
     * does nothing, and hasCachedFile reports false.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog (id 2). setTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog renders them; a null or empty
     * value hides that section's heading, divider and text. trackInfoScrollY keeps the dialog's
     * scroll offset so the description returns to the same place after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched while the progress dialog (id 3) is up, and the
     * task doing the fetch. showTrackInfo and the dialog's cancel listener clear both. pendingItem
     * is stored in the bundle, and onCreate treats its presence as an interrupted fetch.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared against a track uri by isNewHtml, and stored in and restored from the bundle. Being
     * volatile, a write made on one thread is seen by reads on any other.
     */
    volatile String lastHtml;
    /**
     * Decided in onCreate by Playlist.isExpandable over the track type and file arrays. When true,
     * the playlist comes from the playlist manager, onStop saves it, and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view shows progress while the playlist expands.
     * progressPending records a request to show that progress which arrived before
     * onCreateOptionsMenu set refreshItem. needRefreshAction decides whether the refresh item
     * stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. The service may hold this same object, an equal playlist or an
     * unrelated one. isSamePlaylist, not reference equality, decides whether the controls act
     * through the service.
     */
    private Playlist playlist;
    private CacheConnection pendingLoad;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set from AppInfo.getThemeColor in onCreate while still -1, and passed to AppInfo.getAppName
     * when the share text falls back to naming the app.
     */
    int sourceIndex = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm, the same numbers as the context-menu
     * groups) and the row index, carried through the asynchronous permission dialogs and the
     * settings round trip. -1 in either means nothing is pending. Success, denial, cancel and back
     * press all reset both values.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a second message replaces the text of the toast already
     * showing instead of queueing another one behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the control bar, replaced by applyThemeColor. primaryColor marks the play
     * controls, the texts and an active shuffle or repeat mode; secondaryColor marks an inactive
     * mode.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true only when the connection callback runs. serviceBinding covers the
     * gap between bindService and that callback, so onStart does not issue a second bind;
     * playTrack also sets it. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches: the four enabled flags decide which entries onCreateItemContextMenu adds
     * and which groups onContextItemSelected acts on, and shareVisible decides whether the toolbar
     * share action is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Toggled on every blinker tick; its current value chooses whether that tick shows or hides
     * the elapsed time.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Runs once binding to AudioService completes. It records the service, refreshes the seek bar,
     * restarts blinking if playback is paused, reconciles the two playlists and finally updates
     * the shuffle and repeat indicators from the stored preferences.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder whose serviceRef holds an AudioService; any other
            // binder fails one of the two casts.
            Audio209708.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio209708.this.serviceBound = true;
            Audio209708.this.updateSeekBar();
            if (Audio209708.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio209708.this.blinker != null) {
                Audio209708.this.blinker.start();
            }
            if (Audio209708.this.playlist != null && Audio209708.this.audioService != null) {
                Playlist playlist = Audio209708.this.audioService.getPlaylist();
                // Three outcomes. If the service holds the same non-empty playlist, the activity
                // adopts the service's object, with its current index and state, and shows it in
                // the adapter. If the service holds none or an empty one, it is given the
                // activity's playlist. If it holds a different non-empty playlist, that is left
                // alone; isServicePlayingPlaylist then stays false, so the seek bar stays disabled
                // and service broadcasts are ignored.
                if (playlist != null && playlist.size() != 0) {
                    if (Audio209708.this.playlist.isSamePlaylist(playlist)) {
                        Audio209708.this.playlist = playlist;
                        Audio209708.this.audioService.startIndex = 0;
                        Audio209708.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio209708.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio209708.this.audioService.setPlaylist(Audio209708.this.playlist);
                    Audio209708.this.audioService.startIndex = 0;
                    Audio209708.this.audioService.setAutoPlay(false);
                }
                if (Audio209708.this.autoPlayPending) {
                    Audio209708.this.playTrack(0);
                    Audio209708.this.autoPlayPending = false;
                }
            }
            Audio209708.this.updateShuffleIndicator(Audio209708.this.getShuffleMode());
            Audio209708.this.updateRepeatIndicator(Audio209708.this.getRepeatMode());
        }

        // Called when the connection to the service is lost rather than on unbind. It clears
        // serviceBound but keeps the audioService reference, so later calls still reach that
        // object.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio209708.this.serviceBound = false;
        }
    };
    /**
     * Connection to the download cache. In the same callback that makes cacheService non-null it
     * selects the cache file "Audio209708_cache.dat", so hasCachedFile and the cache menu actions
     * work on this activity's cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio209708.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio209708.this.cacheBound = true;
            Audio209708.this.cacheService.selectCache("Audio209708_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio209708.this.cacheBound = false;
            Audio209708.this.pendingLoad = null;
        }
    };
    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current blinkVisible and then flips it, so successive ticks
            // alternate hidden and shown. Every place that stops the blinker also makes the view
            // visible again, so the time never stays hidden once playback resumes or stops.
            if (Audio209708.this.currentTimeView != null) {
                if (Audio209708.this.blinkVisible) {
                    Audio209708.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio209708.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio209708.this.blinkVisible = !Audio209708.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time once, then reposts itself one second later only
     * while the service reports playing, so the polling ends by itself after a pause or stop.
     * updateSeekBar is what starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio209708.this.audioService != null && Audio209708.this.seekBar != null) {
                int position = Audio209708.this.audioService.getPosition();
                // A position of -1 from the service means no position is known, and the text then
                // shows 0:00.
                if (position != -1) {
                    Audio209708.this.seekBar.setProgress(position);
                    Audio209708.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio209708.this.seekBar.setProgress(position);
                    Audio209708.this.setCurrentTimeText("0:00");
                }
                if (Audio209708.this.audioService.isPlaying()) {
                    Audio209708.this.seekBar.postDelayed(Audio209708.this.progressUpdater, 1000L);
                }
            }
        }
    };

    static void access$1000(Audio209708 audio) {
        audio.playTrack(0);
    }

    static boolean access$1300(Audio209708 audio) {
        audio.autoPlayPending = false;
        return false;
    }

    static CacheConnection access$1700(Audio209708 audio) {
        audio.pendingLoad = null;
        return null;
    }

    /**
     * Builds the share text for a track: the title, then a parenthesised list of whichever of
     * artist, album and year are non-empty, then the uri for a remote item, all formatted into the
     * listening_to string. For example, title "Morning", album "Set" and a remote uri u give
     * "Morning (Set) u". A track without a title uses its uri alone, and a null item or one with
     * neither title nor uri formats an empty string.
     */
    private String describeTrack(AudioItem audioItem) {
        boolean z;
        boolean z2;
        String str = "";
        if (audioItem != null) {
            String str2 = audioItem.title;
            if (str2 == null || str2.length() <= 0) {
                str2 = audioItem.uri;
                if (str2 != null && str2.length() > 0) {
                    str = audioItem.uri;
                }
            } else {
                String str3 = audioItem.artist;
                String str4 = audioItem.album;
                String str5 = audioItem.year;
                boolean z4 = str3 != null && str3.length() > 0;
                if (str4 == null || str4.length() <= 0) {
                    z = false;
                } else {
                    z = true;
                }
                if (str5 == null || str5.length() <= 0) {
                    z2 = false;
                } else {
                    z2 = true;
                }
                // The parentheses appear only when at least one detail exists. The first detail
                // present starts the list and each later one is joined by ", "; with artist "Ann"
                // and year "Y" but no album this gives "Title (Ann, Y)".
                if (z4 || z || z2) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(str2);
                    sb.append(" (");
                    String sb2 = sb.toString();
                    if (z4) {
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append(sb2);
                        sb3.append(str3);
                        sb2 = sb3.toString();
                        String str6 = ", ";
                        if (z) {
                            StringBuilder sb4 = new StringBuilder();
                            sb4.append(sb2);
                            sb4.append(str6);
                            sb4.append(str4);
                            sb2 = sb4.toString();
                        }
                        String str7 = ", ";
                        if (z2) {
                            StringBuilder sb5 = new StringBuilder();
                            sb5.append(sb2);
                            sb5.append(str7);
                            sb5.append(str5);
                            sb2 = sb5.toString();
                        }
                    } else if (z) {
                        StringBuilder sb6 = new StringBuilder();
                        sb6.append(sb2);
                        sb6.append(str4);
                        sb2 = sb6.toString();
                        if (z2) {
                            StringBuilder sb7 = new StringBuilder();
                            sb7.append(sb2);
                            sb7.append(", ");
                            sb7.append(str5);
                            sb2 = sb7.toString();
                        }
                    } else if (z2) {
                        StringBuilder sb8 = new StringBuilder();
                        sb8.append(sb2);
                        sb8.append(str5);
                        sb2 = sb8.toString();
                    }
                    StringBuilder sb9 = new StringBuilder();
                    sb9.append(sb2);
                    sb9.append(")");
                    str2 = sb9.toString();
                }
                // For a remote item the uri follows after a single space, so the shared text ends
                // with where the item is read from. Untitled items skip this step because their
                // text already is the uri.
                if (audioItem.isRemote()) {
                    if (str2.length() > 0) {
                        StringBuilder sb10 = new StringBuilder();
                        sb10.append(str2);
                        sb10.append(" ");
                        str2 = sb10.toString();
                    }
                    StringBuilder sb11 = new StringBuilder();
                    sb11.append(str2);
                    sb11.append(audioItem.uri);
                    str2 = sb11.toString();
                }
                str = str2;
            }
        }
        return getString(R.string.listening_to, new Object[]{str});
    }

    /**
     * Continues a ringtone, notification or alarm request once WRITE_EXTERNAL_STORAGE is
     * available. With the permission already held it calls setSystemSound at once, mapping type 3
     * to RingtoneManager.TYPE_ALARM. Otherwise it asks the system, first showing an explanation
     * when the platform says one is due. The request code equals the type, which is how
     * onRequestPermissionsResult knows which sound to set, while the row waits in
     * pendingTrackIndex.
     */
    private void requestStoragePermission(int type, int index) {
        this.pendingType = type;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // showChoiceDialog gives both buttons this one listener, so the which
                        // value tells them apart: OK asks for the permission with the stored type
                        // as request code, while Cancel or anything else abandons the request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio209708.this.pendingType = -1;
                                Audio209708.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio209708.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio209708.this.pendingType);
                                return;
                            default:
                                Audio209708.this.pendingType = -1;
                                Audio209708.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio209708.this.pendingType = -1;
                        Audio209708.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        } else {
            switch (type) {
                case 1:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // After an immediate setSystemSound the request is complete, so nothing stays pending.
            this.pendingType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist JSON, passing the given max
     * age. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast:
     * PlaylistManagerReceiver adopts the loaded playlist, or starts expandPlaylist when none was
     * loaded.
     */
    private void loadPlaylistFile(long j) {
        Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.action.LOAD", null, this, Audio209708_PlaylistManager.class);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio209708_playlist.json");
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    static void access$2500(Audio209708 audio, AudioItem item, ShoutcastInfo info) {
        audio.setTrackInfo(item, info);
    }

    /**
     * Fills the track-info fields from an item and optional stream metadata. With no metadata
     * (null, or the very object returned by ShoutcastInfo.empty(), compared by reference) the
     * title is the item title and the stream section is empty. Otherwise a non-empty song title
     * follows the item title after two line separators, and the stream section lists status,
     * current and unique listeners, peak, maximum and bitrate on separate lines. Artist, album and
     * year are always set empty, which makes onPrepareDialog hide those sections.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        } else {
            String property = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(audioItem.title);
                sb.append(property);
                sb.append(property);
                sb.append(shoutcastInfo.getSongTitle());
                this.trackInfoTitle = sb.toString();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            StringBuilder sb2 = new StringBuilder();
            // A status of 0 is shown as offline; any other value is shown as online.
            sb2.append(shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            sb2.append(property);
            sb2.append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)}));
            sb2.append(property);
            sb2.append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(shoutcastInfo.peakListeners)}));
            sb2.append(property);
            sb2.append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(shoutcastInfo.maxListeners)}));
            sb2.append(property);
            sb2.append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(shoutcastInfo.bitrate)}));
            this.trackInfoShoutcast = sb2.toString();
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Result path of a track-info fetch. It clears the pending task and item at once, then posts
     * the dialog work to the activity's handler, which belongs to the thread that created the
     * activity, so the views are touched there even when this is called from elsewhere. The posted
     * step drops the progress dialog, fills the fields, resets the scroll offset, marks the dialog
     * as showing so onPrepareDialog fills it, and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio209708.this.removeDialog(3);
                    Audio209708.this.setTrackInfo(audioItem, shoutcastInfo);
                    Audio209708.this.trackInfoScrollY = 0;
                    Audio209708.this.showingTrackInfo = true;
                    Audio209708.this.showDialog(2);
                    Audio209708.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SHUFFLE keeps its current drawable and takes primaryColor;
     * SEQUENTIAL and any other mode reset the shuffle drawable and take secondaryColor. Nothing
     * happens when the button is absent from the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it matters: the activity's playlist, the service's
     * playlist, the indicator and the PLAYLIST_MODE preference that getShuffleMode reads back. The
     * service's playlist is reshuffled only when its order differs from the activity's, so a
     * playlist already shuffled through this.playlist keeps that order. The toast appears only for
     * a non-empty message; the options menu passes null and gets none.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null ? true : !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows OFF as the plain repeat icon in secondaryColor, ONE_TRACK as the repeat-one icon in
     * primaryColor, and ALL_TRACKS as the plain icon in primaryColor; any other mode looks like
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    ImageView imageView2 = imageView;
                    imageView2.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView2.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sets the repeat mode on the service through its setter and on the activity's playlist
     * directly, updates the indicator, and stores the mode's name under REPEAT_MODE for
     * getRepeatMode. Either holder may be null; the preference is written regardless, so playlists
     * built later by onCreate, expandPlaylist or the playlist receiver pick the mode up.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds a two-button dialog in which OK and Cancel share one click listener, which must
     * switch on the button value. The cancel listener covers dismissals that press neither button,
     * such as the back key.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows the pause button only when playing is true and the service holds this activity's
     * playlist; in every other case the play button shows instead. Both buttons are looked up
     * lazily and cached, and onStop does not clear them.
     */
    private void updatePlayButtons(boolean playing) {
        boolean z2;
        if (playing && isServicePlayingPlaylist()) {
            z2 = true;
        } else {
            z2 = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (z2) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (z2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    static boolean access$2600() {
        return true;
    }

    static boolean access$2700(Audio209708 audio, String s) {
        return audio.hasCachedFile(s);
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * path the cache service assigns to that uri.
     */
    private boolean hasCachedFile(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * True for a non-null url that differs from lastHtml. Dialog 3 uses it to choose between
     * fetching stream details and showing the stream without metadata.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastHtml);
    }

    static String access$3000(int i) {
        return TimeFormatter.format(i);
    }

    /**
     * Needed before setting any system sound when canWriteSettings is false. OK opens the system
     * write-settings screen for this package with request code 50; onActivityResult then checks
     * the grant and continues with requestStoragePermission using the stored type and row. Cancel,
     * back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingType = type;
        this.pendingTrackIndex = index;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio209708.this.pendingType = -1;
                        Audio209708.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.obmelix.nada.adzan.kids"));
                        Audio209708.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio209708.this.pendingType = -1;
                        Audio209708.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio209708.this.pendingType = -1;
                Audio209708.this.pendingTrackIndex = -1;
            }
        });
    }

    static void showTrackInfo(Audio209708 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static void access$3200(Audio209708 audio, Playlist playlist) {
        audio.playlistLoadedUpdate(playlist);
    }

    /**
     * Reconciles a freshly loaded or expanded playlist with the service. If the service has no
     * playlist, the loaded one is simply handed over. If the service's playlist matches neither
     * the activity's playlist nor the loaded one, the method returns without handing anything
     * over, leaving that playback alone. Otherwise the loaded copy takes the service's playback
     * state and, where needed, its current row, and then replaces the service's playlist.
     */
    private void playlistLoadedUpdate(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The row carries over from the service's playlist when its current row still
                    // holds the service's current item. Otherwise the current item is looked up in
                    // the loaded playlist, first as an item and then by uri; a current track that
                    // now sits in row 5 after expansion makes row 5 current. An index of -1 or out
                    // of range leaves the loaded playlist's own index untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast is created once and its text
     * replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    static boolean access$3400() {
        return false;
    }

    /**
     * Computes the control colours and tints the control bar. -1 means no colour was supplied:
     * primaryColor then comes from the text colour of the toolbar_theme attribute's theme, or
     * keeps its earlier value when that attribute is unset. secondaryColor starts equal to
     * primaryColor and is derived from the same theme when it exists. Play, pause, previous, next,
     * title and both times take primaryColor; the shuffle and repeat buttons take secondaryColor
     * until the indicator methods retint them by mode.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.play);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.pause);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.prev);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.next);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView7 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView7 != null) {
            imageView7.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView8 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView8 != null) {
            imageView8.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index names an
     * item, the item is not a live stream and, for a ringtone, that the device has telephony; each
     * failure shows a long toast naming the problem. Passing all checks, it starts
     * SetRingtoneService with the item, the playlist's folder and the type. The type must be a
     * RingtoneManager type, because the failure toasts pass it to getSoundTypeName.
     */
    private void setSystemSound(int index, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if ("mounted".equals(externalStorageState)) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    static boolean access$3800() {
        return true;
    }

    /**
     * Makes a row current and asks the service to play it. The item is read from the adapter, so
     * nothing is sent when the adapter is missing or lacks that row, or when there is no service
     * reference, though the playlist index still moves. The service gets the activity's playlist,
     * then a play intent with the row index through startService, so it keeps running beyond
     * binding. Clearing trackTitleView makes the next updateSeekBar reload the title from the
     * service.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", index);
            startService(intent);
            this.trackTitleView = null;
            // onStop clears serviceBound but keeps the audioService reference, so a reference left
            // from an earlier binding is bound again here and the connection callback sets up the
            // controls; with a live binding the seek bar is refreshed at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    static boolean access$4200() {
        return false;
    }

    static int access$4400(Audio209708 audio) {
        audio.pendingType = -1;
        return -1;
    }

    private static String getEventName() {
        StringBuilder sb = new StringBuilder();
        sb.append("Audio".toLowerCase());
        sb.append("_event");
        return sb.toString();
    }

    /**
     * Maps a RingtoneManager type to its label. Only TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM are accepted; anything else, such as the menu number 3 before it is mapped to
     * TYPE_ALARM, throws IllegalArgumentException with a message like "Invalid type: 3".
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                StringBuilder sb = new StringBuilder();
                sb.append("Invalid type: ");
                sb.append(soundType);
                throw new IllegalArgumentException(sb.toString());
        }
    }

    /**
     * Also records the text in statusText, which onSaveInstanceState stores and the Stopped
     * handling compares against the no_track string.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    static int access$4700(Audio209708 audio) {
        audio.pendingTrackIndex = -1;
        return -1;
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. It first publishes an empty
     * playlist skeleton (id, automatic source, current modes, this class name) through the
     * manager's static setCurrentPlaylist, then sends the EXPAND intent naming the four arrays and
     * the JSON file, with saving after expansion turned on. Refresh progress shows until
     * PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio209708_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio209708/playlist_686443_341420_209708";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio209708_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209708_track_files);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209708_track_titles);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209708_track_descriptions);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209708_track_types);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio209708_playlist.json");
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    static int resetTrackInfoScrollY(Audio209708 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Shows the current playlist in the list: it creates the adapter on first use, with this
     * activity as all three listeners, or swaps the playlist into the existing adapter. It then
     * scrolls to the row saved under "listIndex" by saveListPosition, defaulting to row 0.
     */
    private void refreshTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio209708));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int i = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(i);
                }
            }
            if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
                boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    static AudioItem clearPendingTrackInfo(Audio209708 audio) {
        audio.pendingItem = null;
        return null;
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF when nothing is
     * stored. Enum.valueOf returns a constant or throws, so the fallbacks to the playlist, the
     * service and OFF run only if getSharedPreferences returned null, and a stored name that is no
     * constant throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The same lookup for PLAYLIST_MODE, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    static TrackInfoTask clearTrackInfoTask(Audio209708 audio) {
        audio.pendingTask = null;
        return null;
    }

    /**
     * Saves the first fully visible row under "listIndex", or 0 when no row is fully visible (an
     * empty list, for example), plus the playlist's player state and current index, in the
     * activity's private preferences. It runs in onPause and before a refresh, so refreshTrackList
     * can scroll back to the same place.
     */
    private void saveListPosition() {
        int i;
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition != -1) {
                i = findFirstCompletelyVisibleItemPosition;
            } else {
                i = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", i);
                    if (this.playlist != null) {
                        edit.putString(SAVED_PLAYER_STATE_KEY, this.playlist.playerState.name());
                        edit.putInt(SAVED_CURRENT_TRACK_KEY, this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Central test for whether the controls act through the service: true when the service's
     * playlist is the same playlist as the activity's. It says nothing about whether audio is
     * actually playing.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23 on, writing system settings needs a per-app grant checked with
     * Settings.System.canWrite; earlier releases have no such check, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    static void access$6000(Audio209708 audio) {
        if (audio.blinker != null && audio.currentTimeView != null) {
            audio.blinker.stop();
            audio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, a device without telephony. A missing
     * TelephonyManager counts as having telephony. The result hides the ringtone menu entry and
     * blocks setting a ringtone in setSystemSound.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view to show progress. Before the options menu exists
     * refreshItem is null, so the request is parked in progressPending, which onCreateOptionsMenu
     * honours and the bundle preserves across recreation.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
            return;
        }
        this.progressPending = true;
    }

    /**
     * Collapses the progress view and drops any parked request, so a menu created later does not
     * show progress again.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    static void access$6200(Audio209708 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTimeText("0:00");
    }

    /**
     * Rebuilds the seek bar from the service. It looks the bar up afresh each call and leaves it
     * disabled unless the service holds this activity's playlist. With a track loaded it sets the
     * maximum to the duration, shows position and duration (0:00 for an unknown -1), loads the
     * title only if trackTitleView was cleared, and starts progressUpdater while playing.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is reinstalled on every call. A user drag seeks only when the
                // service still holds this playlist, but the elapsed time follows the thumb in
                // either case; changes made by setProgress are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio209708.this.audioService != null) {
                            if (Audio209708.this.isServicePlayingPlaylist()) {
                                Audio209708.this.audioService.seekTo(progress);
                            }
                            Audio209708.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Saves the activity's playlist to the JSON file. The intent carries only the file name, so
     * the playlist itself is published first through the manager's static setCurrentPlaylist.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.action.SAVE", null, this, Audio209708_PlaylistManager.class);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio209708_playlist.json");
        Audio209708_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    static void access$6500(Audio209708 audio) {
        if (audio.blinker != null) {
            audio.blinker.start();
        }
    }

    static void access$6900(Audio209708 audio) {
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    /**
     * Negative positions are ignored; any other tapped row starts playing.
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
     * Builds the row menu. Each entry's group id names the action and its item id carries the row
     * position, which onContextItemSelected reads back: 6 track info (only when the row has an
     * item), 1 ringtone (only with telephony), 2 notification sound, 3 alarm sound and 4 share,
     * each behind its enabled flag. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhoneHardware()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio209708_activity_title);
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
    protected boolean isParentReachable() {
        return parentResolver.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings round trip started by requestWriteSettingsPermission.
     * If the grant now holds and both pending values survived, the storage-permission step
     * follows; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingType, this.pendingTrackIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the activity's playlist to the service and starts it at
     * the playlist's current row, or row 0 without a playlist; pause and stop only forward the
     * matching service action. Each of these needs a service reference and otherwise does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        if (view.getId() == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (view.getId() == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (view.getId() == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (view.getId() == R.id.prev) {
            // When the service holds this playlist, previous and next are forwarded to it.
            // Otherwise only the playlist's own cursor moves and the list redraws, so the
            // highlighted row changes without playback starting.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.next) {
            if (isServicePlayingPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE; the repeat button cycles
            // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each time with a toast naming the new
            // mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (view.getId() == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Acts on a row menu choice: the group id picks the action and the item id is the row. Item id
     * -1 and unknown groups go to the superclass; every handled group returns true, even when its
     * preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean z;
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        boolean z2 = true;
        switch (menuItem.getGroupId()) {
            // Sound groups 1 to 3 need two grants in sequence: write-settings access first,
            // through the system settings screen, then storage permission, after which
            // setSystemSound runs.
            case 1:
                if (this.ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, itemId);
                        break;
                    } else {
                        requestStoragePermission(1, itemId);
                        break;
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, itemId);
                        break;
                    } else {
                        requestStoragePermission(2, itemId);
                        break;
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, itemId);
                        break;
                    } else {
                        requestStoragePermission(3, itemId);
                        break;
                    }
                }
                break;
            // Share sends describeTrack's text for the row as plain text with ACTION_SEND; a
            // missing playlist or item shows a toast and starts nothing.
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String describeTrack = describeTrack(item);
                            if (describeTrack.length() == 0) {
                                describeTrack = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.sourceIndex)});
                            }
                            Intent intent2 = new Intent("android.intent.action.SEND");
                            intent2.setType("text/plain");
                            intent2.putExtra("android.intent.extra.TEXT", describeTrack);
                            intent = intent2;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            // Track info records the row's item and shows progress dialog 3; onPrepareDialog for
            // that dialog starts the fetch, and showTrackInfo later replaces it with dialog 2.
            case 6:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        this.pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 download a downloadable, non-live item, with autoplay on and off
            // respectively. The bound cache service is called directly; otherwise a DOWNLOAD
            // intent carries the uri and the autoplay flag to it.
            case 11:
                if (this.playlist != null) {
                    AudioItem item3 = this.playlist.getItem(itemId);
                    if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item3.uri, false, true);
                        } else {
                            Intent intent3 = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", item3.uri);
                            intent3.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", true);
                            startService(intent3);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item4.uri, false, false);
                            break;
                        } else {
                            Intent intent4 = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", item4.uri);
                            intent4.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", false);
                            startService(intent4);
                            break;
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item5 = this.playlist.getItem(itemId);
                    if (item5 != null) {
                        this.cacheService.cancelDownload(item5.uri);
                        break;
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the row is the current track of the playlist
            // the service holds, so choosing them on any other row does nothing.
            case 16:
                if (!(this.audioService == null || this.playlist == null)) {
                    if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
                        z = false;
                    } else {
                        z = true;
                    }
                    if (z) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (!(this.audioService == null || this.playlist == null)) {
                    if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
                        z = false;
                    } else {
                        z = true;
                    }
                    if (z) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            // Restart (18) seeks to 0 when the row is the service's current track and also resets
            // the row's saved progress in the cache; for another row only the saved progress is
            // reset, which needs the cache service. The list redraws whenever something changed,
            // so a non-current row with no bound cache changes nothing and skips the redraw.
            case 18:
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (!same || !this.playlist.isCurrentIndex(itemId)) {
                        z2 = false;
                    }
                    if (z2) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        z2 = true;
                    } else {
                        z2 = false;
                    }
                    if (z2) {
                        RecyclerView.Adapter adapter3 = this.recyclerView.getAdapter();
                        if (adapter3 != null) {
                            adapter3.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            // Delete (19) removes the cached copy, directly through the bound cache service or
            // with a DELETE intent when it is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem item6 = this.playlist.getItem(itemId);
                    if (item6 != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(item6.uri);
                            break;
                        } else {
                            Intent intent7 = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent7.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", item6.uri);
                            startService(intent7);
                            break;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the screen: it inflates the control bar into its stub, wires the buttons, prepares
     * the list, restores dialog and refresh state from the bundle, then obtains the playlist,
     * points the volume keys at the music stream, loads the ad and applies the theme colours.
     * Binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio209708_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 keeps the inflated layout's own id; if inflation yields no view
            // the stub is hidden.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // The list view must exist in audio_main, since it is used without a null check;
        // setHasFixedSize tells RecyclerView that adapter changes do not resize the list view
        // itself.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.sourceIndex == -1) {
            this.sourceIndex = AppInfo.getThemeColor(this);
        }
        // z records that a track-info fetch was in progress before recreation; together with a
        // showing info dialog it makes the playlist load pass 0 as the max age instead of
        // 86400000.
        boolean z = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO_KEY);
            this.lastHtml = bundle.getString(LAST_BAD7_HTML_KEY);
            this.pendingItem = bundle.getParcelable(GETTING_TRACK_INFO_KEY);
            if (this.pendingItem != null) {
                z = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM_KEY);
            this.trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST_KEY);
            this.trackInfoYear = bundle.getString(TRACK_INFO_YEAR_KEY);
            this.trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST_KEY);
            this.trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION_KEY);
            this.trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            this.statusText = bundle.getString(STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            this.needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION_KEY);
            this.playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        this.autoPlayPending = false;
        // When the playlist manager is idle, an expandable playlist is requested from the saved
        // file and arrives later by broadcast, while a fixed playlist is built here from the
        // resource arrays and shown at once. When the manager is already loading or expanding, its
        // answer also arrives by broadcast; a fresh start only recomputes the expandable flag, and
        // progress shows if it is expanding.
        if (!Audio209708_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio209708_track_types, R.array.Audio209708_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylistFile((this.showingTrackInfo || z) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio209708/playlist_686443_341420_209708";
                Playlist.PlaylistBuilder builder = playlistBuilder.fromResources(this, R.array.Audio209708_track_files, R.array.Audio209708_track_titles, R.array.Audio209708_track_descriptions, R.array.Audio209708_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                this.playlist = builder.build();
                refreshTrackList();
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio209708_track_types, R.array.Audio209708_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio209708_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs. Id 3 is an indeterminate progress dialog whose cancel stops
     * the running fetch, forgets the pending item and removes the dialog. Id 2 is the track-info
     * dialog; its inflated view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and OK or cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 2) {
            if (id == 3) {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio209708.this.pendingTask != null) {
                            Audio209708.this.pendingTask.cancel(true);
                            Audio209708.this.pendingTask = null;
                            Audio209708.this.pendingItem = null;
                            Audio209708.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        } else {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    Audio209708.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Audio209708.this.showingTrackInfo = false;
                }
            }).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Keeps or removes the share action according to shareVisible, and keeps the refresh item only
     * when needRefreshAction is set, applying any progress request parked before the menu existed.
     * Without the refresh item, refreshItem becomes null and later show and hide calls only touch
     * progressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any running track-info fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Share prefers the service's now-playing text, unless it is the no_track placeholder,
     * followed by the uri of a remote current item. Without a loaded track it describes the
     * playlist's current row, and failing both it names the app.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String str = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String text = this.audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, new Object[]{text});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    str = describeTrack(this.playlist.getCurrentItem());
                }
                if (str.length() == 0) {
                    str = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.sourceIndex)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", str);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // Refresh saves the list position first, so refreshTrackList scrolls back to it once
            // the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Scrolls to the current row, or shows a toast when the playlist has no valid current
            // row.
            case R.id.goto_current_track:
                if (this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position and current track each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For the track-info dialog (2), each section
     * whose value is null or empty has its heading, divider and text hidden. A shown description
     * also restores the saved scroll offset, posted so it runs after the view is laid out.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                View findViewById = this.trackInfoView.findViewById(R.id.artist_heading);
                View findViewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                View findViewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                View findViewById4 = this.trackInfoView.findViewById(R.id.album_line);
                TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.GONE);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.VISIBLE);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                View findViewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                View findViewById6 = this.trackInfoView.findViewById(R.id.year_line);
                TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(View.GONE);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(View.VISIBLE);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                View findViewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View findViewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(View.GONE);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(View.VISIBLE);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                View findViewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                View findViewById10 = this.trackInfoView.findViewById(R.id.description_line);
                TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (findViewById9 != null) {
                        findViewById9.setVisibility(View.GONE);
                    }
                    if (findViewById10 != null) {
                        findViewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById9 != null) {
                        findViewById9.setVisibility(View.VISIBLE);
                    }
                    if (findViewById10 != null) {
                        findViewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio209708.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // For the progress dialog (3) the fetch starts here. A live stream is queried remotely
            // when its uri differs from lastHtml, otherwise its info appears at once with no
            // stream metadata; an asset is read from the app's assets, and any other item is read
            // by uri. Each task reports to a listener holding this activity and the item.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        Audio209708StreamInfoCallback listener = new Audio209708StreamInfoCallback(this, item);
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                        this.pendingTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    Audio209708TrackInfoReadyListener listener = new Audio209708TrackInfoReadyListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.pendingTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path joins the playlist folder and uri with "/", so folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
                            // leaves the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio209708TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileInfoTask metadataTask = new FileInfoTask(listener);
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Audio209708TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu opens; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem findItem2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        MenuItem findItem3 = menu.findItem(R.id.repeat_mode);
        if (findItem3 != null) {
            SubMenu subMenu2 = findItem3.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem findItem4 = subMenu2.findItem(repeatMode == Playlist.RepeatMode.OFF ? R.id.repeat_mode_off : repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
                if (findItem4 != null) {
                    findItem4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type passed by requestStoragePermission. A grant sets that
     * sound for the stored row; a denial, an empty result or an unknown code sets nothing. The
     * pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Returning from the background, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED starts a new expansion, SAVED reloads the file with max
     * age 86400000, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio209708_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the state onCreate reads back. The scroll offset is taken from the live dialog view,
     * and only while the info dialog is showing; pendingItem is stored only when non-null, so a
     * restored null means no fetch was running.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO_KEY, this.pendingItem);
        }
        bundle.putString(LAST_BAD7_HTML_KEY, this.lastHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO_KEY, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y_KEY, this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM_KEY, this.trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST_KEY, this.trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR_KEY, this.trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST_KEY, this.trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION_KEY, this.trackInfoDescription);
        bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, this.progressPending);
        bundle.putBoolean(NEED_REFRESH_ACTION_KEY, this.needRefreshAction);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, this.playlistExpandable);
        bundle.putString(STATUS_TEXT, this.statusText);
    }

    /**
     * Binds the cache and the player, then registers receivers for service, ringtone and
     * playlist-manager broadcasts, each only if not already present; onStop undoes all of these.
     * updateSeekBar runs with whatever service reference is held, and onServiceConnected runs it
     * again once binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.obmelix.nada.adzan.kids.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obmelix.nada.adzan.kids.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                registerAppReceiver(this.serviceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerAppReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerAppReceiver(this.playlistReceiver, intentFilter4);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // background cache work, unbinds both services, unregisters the three receivers, and
        // clears the cached title and seek bar views so they are looked up again. The audioService
        // reference stays until onDestroy, and the refresh progress is hidden.
        super.onStop();
        if (this.playlistExpandable && !Audio209708_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.serviceReceiver != null) {
            unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the control bar colour unchanged; the text colour goes to
     * applyThemeColor, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Applies the playlist manager's results. For LOADED and EXPANDED, attach is decided against
     * the previous playlist: false without a service or when the service holds a different
     * non-null playlist. The manager's current playlist then replaces the activity's, takes the
     * persisted repeat and shuffle modes, is reconciled by playlistLoadedUpdate and shown, and
     * when attach holds it is also given to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean attach = true;
            String action = intent.getAction();
            if ("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio209708.this.audioService == null
                        || Audio209708.this.audioService.getPlaylist() != null && !Audio209708.this.audioService.getPlaylist().isSamePlaylist(Audio209708.this.playlist)) {
                    attach = false;
                }
                Playlist.RepeatMode repeatMode = Audio209708.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio209708.this.getShuffleMode();
                Playlist loaded = Audio209708_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio209708.this.playlist = loaded;
                    Audio209708.this.playlist.repeatMode = repeatMode;
                    Audio209708.this.playlist.shuffleMode = shuffleMode;
                    Audio209708.this.playlistLoadedUpdate(Audio209708.this.playlist);
                    Audio209708.this.refreshTrackList();
                    Audio209708.this.updateShuffleIndicator(Audio209708.this.getShuffleMode());
                    Audio209708.this.updateRepeatIndicator(Audio209708.this.getRepeatMode());
                    // Only a loaded playlist is saved straight back here; the expand intent
                    // already asks the manager to save through SAVE_AFTER_EXPANDING.
                    Audio209708.this.savePlaylistFile();
                    if (attach) {
                        Audio209708.this.audioService.setPlaylist(Audio209708.this.playlist);
                        Audio209708.this.audioService.startIndex = 0;
                    }
                    // After a load the seek bar is rebuilt, and blinking restarts when the service
                    // is paused on this playlist.
                    Audio209708.this.updateSeekBar();
                    if (Audio209708.this.audioService != null && Audio209708.this.isServicePlayingPlaylist()
                            && Audio209708.this.audioService.getState() == AudioService.PlaybackState.Paused
                            && Audio209708.this.blinker != null) {
                        Audio209708.this.blinker.start();
                    }
                }
            } else if ("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is built by expansion instead.
                Audio209708.this.expandPlaylist();
            } else if ("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio209708.this.audioService == null
                        || Audio209708.this.audioService.getPlaylist() != null && !Audio209708.this.audioService.getPlaylist().isSamePlaylist(Audio209708.this.playlist)) {
                    attach = false;
                }
                Playlist.RepeatMode repeatMode = Audio209708.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio209708.this.getShuffleMode();
                Playlist expanded = Audio209708_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio209708.this.playlist = expanded;
                    Audio209708.this.playlist.repeatMode = repeatMode;
                    Audio209708.this.playlist.shuffleMode = shuffleMode;
                    Audio209708.this.playlistLoadedUpdate(Audio209708.this.playlist);
                    Audio209708.this.refreshTrackList();
                    Audio209708.this.updateShuffleIndicator(Audio209708.this.getShuffleMode());
                    Audio209708.this.updateRepeatIndicator(Audio209708.this.getRepeatMode());
                    if (attach) {
                        Audio209708.this.audioService.setPlaylist(Audio209708.this.playlist);
                        Audio209708.this.audioService.startIndex = 0;
                    }
                }
                Audio209708.this.hideRefreshAction();
            } else if (!"com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast carries a PlaylistStatus name; only ERROR_EXPANDING has an
                // effect, hiding the refresh progress. PLAYLIST_SAVED needs no action.
                String stringExtra = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            Audio209708.this.hideRefreshAction();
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
     * Mirrors playback broadcasts into the control bar, but only while the service holds this
     * activity's playlist; otherwise every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio209708.this.isServicePlayingPlaylist()) {
                if ("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.STATE");
                    intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                    // Preparing shows the pause button, the new title and a reset time; Stopped
                    // resets the time, shows play and blanks the title unless it is no_track;
                    // Playing rebuilds the seek bar, which restarts the one-second poll; Paused
                    // shows play and starts the blink. The list then redraws so row states follow.
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        case Preparing:
                            if (Audio209708.this.audioService != null) {
                                Audio209708.this.setTrackTitle(Audio209708.this.audioService.getNowPlayingText());
                            }
                            Audio209708.this.updatePlayButtons(true);
                            if (Audio209708.this.blinker != null && Audio209708.this.currentTimeView != null) {
                                Audio209708.this.blinker.stop();
                                Audio209708.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio209708.this.seekBar != null) {
                                Audio209708.this.seekBar.setProgress(0);
                            }
                            Audio209708.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (Audio209708.this.seekBar == null) {
                                Audio209708.this.seekBar = (SeekBar) Audio209708.this.findViewById(R.id.seekbar);
                            }
                            if (Audio209708.this.seekBar != null) {
                                Audio209708.this.seekBar.setProgress(0);
                            }
                            Audio209708.this.setCurrentTimeText("0:00");
                            Audio209708.this.updatePlayButtons(false);
                            if (Audio209708.this.blinker != null && Audio209708.this.currentTimeView != null) {
                                Audio209708.this.blinker.stop();
                                Audio209708.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio209708.this.statusText != null
                                    && !Audio209708.this.statusText.equals(Audio209708.this.getString(R.string.no_track))) {
                                Audio209708.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio209708.this.updateSeekBar();
                            Audio209708.this.updatePlayButtons(true);
                            if (Audio209708.this.blinker != null && Audio209708.this.currentTimeView != null) {
                                Audio209708.this.blinker.stop();
                                Audio209708.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio209708.this.updatePlayButtons(false);
                            if (Audio209708.this.blinker != null) {
                                Audio209708.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter2 = Audio209708.this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else if ("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio209708.this.seekBar != null) {
                        int intExtra = intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.SEEK_POSITION", 0);
                        Audio209708.this.seekBar.setProgress(intExtra);
                        Audio209708.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                    }
                } else if ("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track string. A non-empty one is blanked while
                    // the service is stopped and the title is not already no_track, matching the
                    // Stopped handling above.
                    String stringExtra = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.NOW_PLAYING_TEXT");
                    if (stringExtra == null || stringExtra.length() == 0) {
                        stringExtra = Audio209708.this.getString(R.string.no_track);
                    } else if (Audio209708.this.audioService != null && Audio209708.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio209708.this.statusText != null && !Audio209708.this.statusText.equals(Audio209708.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                    Audio209708.this.setTrackTitle(stringExtra);
                } else if (!"com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED".equals(action)
                        && "com.obmelix.nada.adzan.kids.broadcast.ERROR".equals(action)) {
                    // An ERROR broadcast's message replaces the title; TRACK_CHANGED needs no
                    // action here.
                    String stringExtra2 = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.ERROR_MESSAGE");
                    if (stringExtra2 != null) {
                        Audio209708.this.setTrackTitle(stringExtra2);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings cache entries into line with the playlist and with playback,
     * returning whether anything changed so onPostExecute can redraw the list. Both loops stop
     * early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio209708 owner;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean z;
            if (this.owner.playlist != null && this.owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isAutoDeleteEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean samePlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    AudioItem audioItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    z = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String str = item.uri;
                            boolean isCurrent = item.isSameAs(audioItem);
                            if (this.owner.cacheService.contains(str)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(str);
                                // A completed entry keeps its complete flag only when
                                // CacheSettings.isAutoDeleteEnabled() is true and hasCachedFile
                                // still finds the file; otherwise the flag is cleared.
                                if (cacheItem.complete && !(cacheEnabled && this.owner.hasCachedFile(str))) {
                                    this.owner.cacheService.setItemComplete(str, false);
                                    z = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry starts downloading when auto-download is on and
                                // the item is downloadable and not live; an entry still marked
                                // playing or streaming that is not the service's current track is
                                // marked stopped.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.owner.cacheService.setItemStatus(str, CacheItem.CacheState.STOPPED);
                                    z = true;
                                }
                            }
                            // The service's current track is marked streaming or playing while it
                            // plays, or paused while paused; a stopped service leaves its entry
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setItemStatus(str, CacheItem.CacheState.STREAMING);
                                        z = true;
                                    } else {
                                        this.owner.cacheService.setItemStatus(str, CacheItem.CacheState.PLAYING);
                                        z = true;
                                    }
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setItemStatus(str, CacheItem.CacheState.PAUSED);
                                    z = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the complete flags are checked.
                    int count = this.owner.playlist.size();
                    z = false;
                    for (int i2 = 0; i2 < count && !isCancelled(); i2++) {
                        AudioItem item = this.owner.playlist.getItem(i2);
                        if (item != null) {
                            String str2 = item.uri;
                            if (this.owner.cacheService.contains(str2) && this.owner.cacheService.getItem(str2).complete && !(cacheEnabled && this.owner.hasCachedFile(str2))) {
                                this.owner.cacheService.setItemComplete(str2, false);
                                z = true;
                            }
                        }
                    }
                }
            } else {
                if (this.owner.playlist != null) {
                    AudioCacheService audioCacheService = this.owner.cacheService;
                }
                z = false;
            }
            return new Boolean(z);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for a pass that was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
