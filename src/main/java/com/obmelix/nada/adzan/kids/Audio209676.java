/*
 * Drives an audio playlist screen: it shows the tracks in a RecyclerView, runs play, pause, next,
 * previous, seek, shuffle and repeat controls, and offers per-track actions such as track info,
 * sharing, caching and setting a track as ringtone, notification or alarm sound. onStart binds to
 * AudioService and AudioCacheService and registers three broadcast receivers, and onStop undoes
 * all of it, so service references are only usable between those calls. The playlist is either
 * built directly from resource arrays or loaded, expanded and saved by
 * Audio209676_PlaylistManager, whose results come back as broadcasts. Shuffle and repeat choices
 * persist in SharedPreferences, and sound-setting passes write-settings and storage permission
 * checks before SetRingtoneService is started.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener; refreshPlaylistView passes this for all three roles when it creates the
 * PlaylistAdapter.
 */
public class Audio209676 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Playlist
    private int toolbarColor;
    /**
     * Filled in by playerConnection once the bind completes and cleared in onDestroy; until then
     * it is null, which is why nearly every control path checks it before sending intents to the
     * service.
     */
    private AudioService audioService;
    /**
     * Registered in onStart only while null and unregistered then nulled in onStop, so repeated
     * onStart calls never register a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true by cacheConnection when the cache service connects; onStart binds only while it is
     * false and onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * When this is non-null, download, cancel and delete actions call the cache service directly;
     * when it is null the same actions are sent as intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;

    /**
     * Load, expand and save all send this same name to the playlist manager, so a saved expansion
     * is the file a later load reads back.
     */
    private static final String AUDIO_FILENAME = "Audio209676_playlist.json";
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * onStop cancels this task and drops the reference, which also makes its item loop stop at the
     * next isCancelled check.
     */
    private CacheSyncTask cacheCheckTask;

    /**
     * Inflated once when dialog 2 is created and kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; saved and restored with the instance state,
     * applied by a posted scroll in onPrepareDialog, and reset to 0 each time showTrackInfo fills
     * new data.
     */
    int trackInfoScrollY;
    /**
     * These six fields hold what dialog 2 displays; showTrackInfo writes them, the instance state
     * carries them across recreation, and a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set before the progress dialog opens, saved as a
     * parcelable so a recreated activity resumes the fetch, and cleared once the result is shown,
     * the fetch fails or the user cancels.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isHtmlChanged against a live stream's uri before a remote fetch; an equal value
     * skips the fetch and shows empty stream info instead. It is volatile because task callbacks
     * may run off the main thread.
     */
    volatile String lastTrackInfoHtml;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it selects the load and expand path in onCreate and makes onRestart refresh and
     * onStop save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView and onServiceConnected start playing from index 0 and then
     * clear it; onCreate always resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set when a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only when the menu keeps the refresh item; while it is null, startRefreshAnimation can
     * only record the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it once the item is found, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 marks the value as not yet loaded; onCreate fills it from the theme once, and the sharing
     * text passes it to AppInfo.getAppName.
     */
    int defaultColor = -1;

    /**
     * These values serve both as context menu group ids and as permission request codes, so
     * onContextItemSelected, ensureStoragePermission and onRequestPermissionsResult all switch on
     * the same numbers.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; it differs from the sound codes so
     * onActivityResult can tell the return from that screen apart.
     */
    private static final int PERMISSION_REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Together with pendingItemIndex this remembers which sound type and playlist index are
     * waiting on a permission; -1 in either means nothing is pending, and every grant, denial or
     * cancel resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * True while dialog 2 is open; the OK button and cancel clear it, it is saved with the
     * instance state, and it makes onCreate reload the playlist with no age limit.
     */
    boolean showingTrackInfo;
    private static boolean initialFlag = true;

    /**
     * Can be replaced by the service's own playlist object in onServiceConnected, after which the
     * activity and service share one instance and its current index.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection pendingCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Play/pause
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Overwritten from PodcastPreferences on every onStart, so this initial value only holds
     * before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of a visible one
     * instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Tint for enabled controls and text; applyColorScheme recomputes it from the theme or the
     * toolbar swatch, so this initial value only applies before that runs.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyColorScheme derives
     * it from activeColor.
     */
    private int inactiveColor = -536870913;

    /**
     * serviceBound becomes true only in onServiceConnected, while serviceStartRequested is set as
     * soon as bindService is called, so the gap between the two calls cannot trigger a second
     * bind.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Each menu flag is checked twice: when the context menu is built and again when its item is
     * handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item entirely.
     */
    private boolean showShareAction = true;

    /**
     * Last text passed to setTrackTitle; it is saved and restored with the instance state and
     * compared with the no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;

    /**
     * Flipped by each blink tick to alternate the current time view between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted here run on the main thread even when a task
     * callback arrives from elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured in onCreate, or -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Forwards to the private showTrackInfo so code holding only an activity reference can deliver
     * a fetched result.
     */
    static void showTrackInfo(Audio209676 audio, AudioItem item, ShoutcastInfo trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    /**
     * Resets the dialog scroll offset and returns the new value 0 so the call can be used as an
     * expression.
     */
    static int resetTrackInfoScrollY(Audio209676 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Drops the pending item and returns null so the call can be used as an assignment value.
     */
    static AudioItem clearPendingTrackInfo(Audio209676 audio) {
        audio.pendingTrackItem = null;
        return null;
    }

    /**
     * Drops the running info task reference and returns null so the call can be used as an
     * assignment value.
     */
    static TrackInfoTask clearTrackInfoTask(Audio209676 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    // Handles state changes and updates the controller
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is processed only when isPlaybackActive is true, meaning the service
            // is bound and playing from the same playlist as this activity; broadcasts about
            // another playlist leave these controls unchanged.
            String action = intent.getAction();

            if (isPlaybackActive()) {
                // Player state changed
                if ("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.STATE");
                    intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);

                    // Enum valueOf throws when the extra is missing or names no PlaybackState
                    // constant, so the service must always send a valid state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the now playing text, switches to the pause button,
                        // stops blinking and zeroes the seek bar and time, since a new track
                        // starts from the beginning.
                        case Preparing:
                            if (Audio209676.this.audioService != null) {
                                setTrackTitle(Audio209676.this.audioService.getNowPlayingText());
                            }

                            // Update controller to show pause button
                            updatePlayPauseVisibility(true);

                            // Stop blinking and show the current time
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Player is initializing, surely to start playing soon
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // updateSeekBar re-reads duration and position from the service and
                            // restarts the one-second progress updater, which had stopped
                            // re-posting itself while not playing.
                            updateSeekBar();

                            // Update controller to show pause button
                            updatePlayPauseVisibility(true);

                            // Stop blinking and show the current time
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused keeps the position but shows the play button and blinks the
                        // current time to signal the pause.
                        case Paused:
                            // Update controller to show play button
                            updatePlayPauseVisibility(false);

                            // Start blinking the current time
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        case Stopped:
                            // onStop nulls seekBar, so it is looked up again here before being
                            // reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            // Show start of track
                            setCurrentTime("0:00");

                            // Update controller to show play button
                            updatePlayPauseVisibility(false);

                            // Stop blinking and show the current time
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the title unless it shows that there is no track
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // recyclerView is set in onCreate, so only the adapter needs a null check;
                    // redrawing every row lets each one reflect the new player state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                // Playback position changed
                else if ("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED".equals(action)) {
                    // Change the seekbar position
                    if (seekBar != null) {
                        // The position is in the same units as getDuration, which set the seek bar
                        // maximum in updateSeekBar, so it can be applied directly.
                        int position = intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        // Change the textview to the new time
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }

                // Now playing text changed
                else if ("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no_track string. Non-empty text is blanked
                    // when the service is stopped and the title currently shows something other
                    // than no_track, so a late metadata update does not bring back a stopped
                    // track's name.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (Audio209676.this.audioService != null && Audio209676.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // The player has stopped, so ignore the incoming text
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                }

                else if ("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED".equals(action)) {

                }

                // Last requested track had an error
                else if ("com.obmelix.nada.adzan.kids.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the current title unchanged.
                    String errorMessage = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The manager reports load, expand, save and error outcomes here; the load and expand
            // branches install the manager's current playlist and then refresh the list,
            // indicators and service.
            String action = intent.getAction();

            // Playlist was loaded
            if ("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the service using the same playlist (or none at all)?
                boolean playlistChanged = Audio209676.this.audioService != null && (Audio209676.this.audioService.getPlaylist() == null || Audio209676.this.audioService.getPlaylist().isSamePlaylist(Audio209676.this.playlist));

                // Get users preferences
                Playlist.RepeatMode newRepeatMode = Audio209676.this.loadRepeatMode();
                Playlist.ShuffleMode newPlaylistMode = Audio209676.this.loadPlaylistMode();

                // Get playlist object
                Playlist newPlaylist = Audio209676_PlaylistManager.getCurrent();
                // A null playlist from the manager leaves the activity's existing playlist
                // untouched and skips every step below.
                if (newPlaylist != null) {
                    // Use the loaded playlist
                    Audio209676.this.playlist = newPlaylist;
                    // The saved user preferences override whatever shuffle and repeat modes were
                    // stored with the loaded playlist.
                    Audio209676.this.playlist.repeatMode = newRepeatMode;
                    Audio209676.this.playlist.shuffleMode = newPlaylistMode;

                    // Tell the audio service to use it
                    assignServicePlaylist(Audio209676.this.playlist);

                    // Display the playlist
                    refreshPlaylistView();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Save playlist to file
                    savePlaylist();

                    // playlistChanged was computed before the field was replaced: it is true when
                    // the service had no playlist or held the same playlist as this activity had;
                    // in that case the new object is handed to the service again with its start
                    // index reset.
                    if (playlistChanged) {
                        Audio209676.this.audioService.setPlaylist(Audio209676.this.playlist);
                        Audio209676.this.audioService.startIndex = 0;
                    }

                    // Reset seekbar and current time views
                    updateSeekBar();

                    // In case the player is paused, start the blinking
                    if (audioService != null && isPlaybackActive() && Audio209676.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no saved playlist was loaded, the activity falls
                // back to expanding one from the resource arrays.
                expandPlaylist();
            }
            else if ("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Is the service using the same playlist (or none at all)?
                boolean playlistChanged = Audio209676.this.audioService != null && (Audio209676.this.audioService.getPlaylist() == null || Audio209676.this.audioService.getPlaylist().isSamePlaylist(Audio209676.this.playlist));

                // Get users preferences
                Playlist.RepeatMode newRepeatMode = Audio209676.this.loadRepeatMode();
                // Same installation as for a loaded playlist, except that no save is requested
                // here, because expandPlaylist already asked the manager to save after expanding.
                Playlist.ShuffleMode newPlaylistMode = Audio209676.this.loadPlaylistMode();

                // Get playlist object
                Playlist newPlaylist = Audio209676_PlaylistManager.getCurrent();
                // If the manager holds no playlist the old one stays, but the refresh animation is
                // still stopped below.
                if (newPlaylist != null) {
                    // Use the loaded playlist
                    Audio209676.this.playlist = newPlaylist;
                    Audio209676.this.playlist.repeatMode = newRepeatMode;
                    Audio209676.this.playlist.shuffleMode = newPlaylistMode;

                    // Tell the audio service to use it
                    assignServicePlaylist(Audio209676.this.playlist);

                    // Display the playlist
                    refreshPlaylistView();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playlistChanged) {
                        Audio209676.this.audioService.setPlaylist(Audio209676.this.playlist);
                        Audio209676.this.audioService.startIndex = 0;
                    }
                }

                // Runs whether or not a playlist arrived, so the spinner started by expandPlaylist
                // always ends.
                stopRefreshAnimation();
            }
            else if ("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored; an unknown name makes valueOf throw. Only
                // ERROR_EXPANDING has handling, which ends the refresh animation.
                String statusName = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the bound service while keeping the item the service is playing marked
     * as current. If the service's playlist differs from the activity's old one, the swap goes
     * ahead only when it is the same playlist as newPlaylist; the current index is then reused
     * when it still points at the playing item, or found by item and then by uri. Example: the
     * service plays uri U and its index is -1, so indexOf and then indexOfUri locate U in
     * newPlaylist, say at 5, and index 5 is marked current.
     */
    private void assignServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // Is the playlist separated from the service playlist?
                if (!servicePlaylist.matches(playlist)) {
                    // Only continue if the service playlist is the one we just loaded
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is playing some other playlist, so it is left alone and
                        // newPlaylist is not given to it.
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // A service index of -1, or one pointing at a different item than the one
                    // playing, cannot be reused, so the position is searched for instead.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Attempt to find the index of the current playing item in our copy of the playlist
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                // Falls back to a uri match when the item object itself is not
                                // found.
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            // No playing item means no index to carry over, so the current index
                            // of newPlaylist stays as it was.
                            index = -1;
                        }
                    }
                    // Mark the currently active item
                    if (newPlaylist.isValidIndex(index)) {
                        // isValidIndex filters out -1 and out-of-range results from the searches.
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Keep the current player state
                newPlaylist.playerState = audioService.getState();
            }

            // Reached also when the service had no playlist at all, in which case the new one is
            // installed without any index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Background pass that reconciles the cache records of every playlist item with the files on
     * disk and with the service's playback state, returning a Boolean that tells onPostExecute
     * whether the list needs redrawing. The activity field must be assigned before execute, since
     * doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio209676 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listUpdated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // exists can only be true when isAutoDeleteEnabled returns true; when it returns
                // false every complete item is marked incomplete.
                final boolean keepCache = CacheSettings.isAutoDeleteEnabled();
                final boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();

                // Are we playing or paused, with the service playlist the same as ours?
                if (activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, and every use of isCurrentItem below is also guarded by
                    // isPlaylistService.
                    boolean isPlaylistService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass, so cancelling the task from onStop ends
                    // the walk between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        // Get the item
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Does the audio cache contain the item?
                            if (activity.audioCacheService.contains(source)) {
                                // Check if we still have the cached data saved locally
                                CacheItem cacheItem = activity.audioCacheService.getItem(source);
                                if (cacheItem.complete) {
                                    // A complete record whose file is gone, or whose source is
                                    // null or empty, is marked incomplete so the row stops showing
                                    // it as cached.
                                    boolean exists = keepCache && activity.audioCacheService != null && source != null && source.length() > 0 && new File(activity.audioCacheService.getPath(source)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemComplete(source, false);
                                        listUpdated = true;
                                    }
                                }

                                // Should we restore the queue?
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are re-queued only when auto-download is on and the
                                // item is downloadable and not a live stream; the two false
                                // arguments match the non-autoplay download action in the context
                                // menu.
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading the item
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                }

                                // Don't show the item as playing/streaming unless that really is the current item
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistService || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                                    listUpdated = true;
                                }
                            }

                            // Is this the currently playing track?
                            if (isPlaylistService && isCurrentItem) {
                                // Are we playing or paused?
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        // Audio is streaming
                                        activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STREAMING);
                                        listUpdated = true;
                                    } else {
                                        // Audio is playing
                                        activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.PLAYING);
                                        listUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // Audio is paused
                                    activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.PAUSED);
                                    listUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check if the stored data still exist
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        // Get the item
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;

                            // Does the audio cache contain the item?
                            if (activity.audioCacheService.contains(source)) {
                                // Check if we still have the cached data saved locally
                                CacheItem cacheItem = activity.audioCacheService.getItem(source);
                                if (cacheItem.complete) {
                                    boolean exists = keepCache && activity.audioCacheService != null && source != null && source.length() > 0 && new File(activity.audioCacheService.getPath(source)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemComplete(source, false);
                                        listUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The boxed result is what onPostExecute casts back to Boolean.
            return new Boolean(listUpdated);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the main thread after the background pass; a cancelled task or an unchanged list
         * causes no redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean listUpdated = (Boolean)result;
            if (!isCancelled()) {
                if (listUpdated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the analytics event name by lowercasing and joining the parts, giving audio_event.
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_" + "event";
        return eventName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio209676_activity_title);
    }

    /**
     * Return from the system write-settings screen: if the permission is now held, the remembered
     * sound request moves on to the storage permission step; otherwise the pending request is
     * dropped. The superclass is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_MANAGE_WRITE_SETTINGS) {
            // Was the permission granted?
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    ensureStoragePermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and asks it to play the playlist's
                // current index, or index 0 when there is no playlist.
                if (audioService != null) {
                    // Have the service use this playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Tell the service to play the track at the requested index
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Tell the service to pause playback
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    // Tell the service to stop playback
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the local cursor moves and the list redraws, without starting
                // playback.
                if (isPlaybackActive()) {
                    // Tell the service to play the previous track
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    // Synchronize the adapter with the updated playlist
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same split as previous: the service advances when it plays this playlist,
                // otherwise the local cursor advances with a MANUAL reason and the list redraws.
                if (isPlaybackActive()) {
                    // Tell the service to play the next track
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // Synchronize the adapter with the updated playlist
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Tap shuffle button for the next possible mode
                Playlist.ShuffleMode mode = loadPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting
                // each new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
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
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Play the selected item
        if (index >= 0) {
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu item carries the playlist index as its item id and the action as its group id,
     * which is how onContextItemSelected decodes it. The info entry needs a non-null item, and the
     * ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Create the context menu
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(PERMISSION_REQUEST_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(PERMISSION_REQUEST_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(PERMISSION_REQUEST_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isHandled = false;

        // The item id holds the playlist index; -1 means no index was attached, and those items go
        // to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Sound actions need write-settings permission first; with it the flow moves on to
                // the storage permission, without it the user is sent to the system settings
                // screen, and either way the type and index are remembered.
                case PERMISSION_REQUEST_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                        }
                    }
                    isHandled = true;
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                    }
                    isHandled = true;
                    break;

                case PERMISSION_REQUEST_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_REQUEST_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                        }
                    }
                    isHandled = true;
                    break;

                // Sharing uses describeItem's text for the chosen row, falling back to the app
                // name when that text is empty, and toasts an error when there is no playlist or
                // no item at the index.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                }

                                // Create sharing intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    isHandled = true;
                    break;

                // Track info stores the item and opens progress dialog 3; onPrepareDialog for that
                // dialog then starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }

                    isHandled = true;
                    break;

                // Download the item and play it automatically
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true);
                                    } else {
                                        Intent intent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    isHandled = true;
                    break;

                // Same download as above without autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    } else {
                                        Intent intent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    isHandled = true;
                    break;

                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    // Cancel the download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    isHandled = true;
                    break;

                // Both group ids start playback of the selected row through playTrackAt.
                case 14:
                    // Start playback of the selected item
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    isHandled = true;
                    break;

                case 15:
                    // Start playback of the selected item
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    isHandled = true;
                    break;

                // Pause only acts when the row is the current item of the playlist the service is
                // playing, and autoplay is turned off before the pause intent is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    isHandled = true;
                    break;

                // Stop follows the same current-item check as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    isHandled = true;
                    break;

                // Rewind seeks the service to 0 and clears the stored progress when the row is the
                // current item; for any other row it only clears the stored progress, which needs
                // a bound cache service. The list redraws only if one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        boolean isHandled2 = false;
                        if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            isHandled2 = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            isHandled2 = true;
                        }

                        if (isHandled2) {
                            // Synchronize the adapter with the updated playlist
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    isHandled = true;
                    break;

                // Deletes the cached copy with no confirmation, directly or through a DELETE
                // intent when the cache service is not bound.
                case 19:
                    // Clear the item from the cache with no confirmation warning
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    isHandled = true;
                    break;

                default:
                    isHandled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            isHandled = super.onContextItemSelected(item);
        }

        return isHandled;
    }

    /**
     * Builds the controls and list, restores saved dialog and menu state, then either asks the
     * playlist manager for the playlist or builds it from resources, before setting up ads,
     * display rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio209676_activity_title);

        // Inflate the appropriate music controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId with NO_ID keeps the id from the inflated layout instead of replacing it.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                // music controls are not available for this activity
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons on media controller
        if (playButton == null) {
            // The button may already be cached, so it is looked up only when the field is still
            // null.
            playButton = (ImageButton)findViewById(R.id.play);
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Setup the default layout and initialize the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler view; it is used without a null check here and in
        // later handlers.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up the app name resource used when sharing
        if (defaultColor == -1) {
            defaultColor = AppInfo.getThemeColor(this);
        }

        // Load the saved state
        boolean showTrackInfo = false;
        // A recreated activity restores the dialog, title and menu state saved by
        // onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            // Recreate the pending item if the user was getting track info
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means an info fetch was in progress, so the playlist below
            // is loaded with no age limit.
            if (pendingTrackItem != null) {
                showTrackInfo = true;
            }

            // Begin restoring track info, if necessary
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // When the manager is already loading, no new request is made; the flags are only restored
        // and the result arrives through the receiver registered in onStart.
        if (!Audio209676_PlaylistManager.isLoading(this)) {
            // Is the playlist expandable?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio209676_track_types, R.array.Audio209676_track_files);
            if (playlistExpandable) {
                // Show the refresh option in the action bar
                needRefreshAction = true;

                // Load the playlist
                long maxAge = 0L;
                // Example: a normal start passes 86400000 ms, which is 24 hours, while a return to
                // an open or pending track info dialog passes 0 as the age limit.
                if (!showingTrackInfo && !showTrackInfo) {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // Create playlist object for static playlists
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // The same id expandPlaylist uses, so the static and expanded paths describe the
                // same playlist to isSamePlaylist checks.
                expander.id = "Audio209676/playlist_686443_341420_209676";
                // The four resource arrays are read in parallel: files, titles, descriptions and
                // track types.
                Playlist.PlaylistBuilder trackExpander = expander.fromResources(this, R.array.Audio209676_track_files, R.array.Audio209676_track_titles, R.array.Audio209676_track_descriptions, R.array.Audio209676_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = loadPlaylistMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.className = getClass().getName();

                // Display the playlist
                playlist = trackExpander.build();
                // A static playlist is ready at once, so it is shown right away without waiting
                // for a manager broadcast.
                refreshPlaylistView();
            }
        } else {
            // Is the playlist expandable?
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here; on recreation the saved values are
                // kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio209676_track_types, R.array.Audio209676_track_files);
            }

            // An expansion already running gets its animation restored; the PLAYLIST_EXPANDED or
            // error broadcast stops it.
            if (Audio209676_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Configure volume buttons to control the music volume while the activity is running
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad layout
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad helper receives the container found in the layout.
        AdHelper.loadAd(this, adContainer);

        // The current display rotation is recorded for this instance.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 selects the theme's default colours until onToolbarSwatchReady supplies a content
        // colour.
        applyColorScheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // Show the track info dialog contents
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // Create the dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // Clearing the flag on OK or cancel means later saved state no
                                // longer records the dialog as open.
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

            case 3:
                // Show the progress dialog over the list
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner aborts the running task and removes dialog 3, so the next
                // track info request creates a fresh one; without a task nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the list menu, keeps or removes share, and keeps or removes refresh depending on
     * needRefreshAction, resuming any refresh animation requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu and add items to the action bar, if present
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            // Always show the share action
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

        // Disable the refresh button if necessary
        if (needRefreshAction) {
            // The item is remembered so start and stop animation calls can reach it, and any
            // animation requested earlier starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument superclass overload finishes the menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A running info task is cancelled and the service reference dropped, so later callbacks find
     * no task and no service.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                // Share text comes from the service's now playing text plus the uri of a remote
                // current item, otherwise from the selected playlist item, otherwise from the app
                // name.
                String text = "";

                // Show what is playing
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a track name.
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }

                    // Add source URI, if there is one
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            // A space separates the uri from any text already present.
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
                // Show selected item
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeItem(audioItem);
                }

                // Fall back to the app name
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

                // Create sharing intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // Add data/stream
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                isHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                isHandled = true;
                break;

            case R.id.refresh:
                // Save the list position and playback state
                savePlaybackState();

                // Expand the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes apply only when a playlist exists; otherwise they report the item
                // as unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.goto_current_track:
                // Scrolls to the current track only when the playlist has a valid current index,
                // otherwise toasts that there is none.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                isHandled = true;
                break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position and player state are persisted every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Update values if showing the dialog
            if (this.showingTrackInfo && trackInfoView != null) {
                // An empty title is replaced by the track_has_no_title string rather than hidden.
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section shows its heading, divider and text together only when its value is
                // non-empty; otherwise all three are set to GONE. Album, year, stream and
                // description follow the same pattern.
                View label = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album section, shown only when trackInfoAlbum is non-empty.
                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year section, shown only when trackInfoYear is non-empty.
                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Stream statistics section, filled by showTrackInfo for live streams and empty
                // otherwise.
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description section; only this one restores the saved scroll position.
                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to the previous position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted because the text has just changed and the
                        // ScrollView has not measured its new height yet.
                        if (scrollView != null) {
                            final Runnable scrollRestorer = new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(scrollRestorer);
                        }
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Without a pending item there is nothing to fetch, so an error toast is posted
            // instead.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Query the live stream for the metadata
                if (item.type.isLiveStream()) {
                    // For live streams the uri is what is queried for metadata.
                    String locationText = item.uri;
                    // A null uri or one equal to lastTrackInfoHtml skips the remote fetch and
                    // shows empty stream info at once.
                    if (isHtmlChanged(locationText)) {
                        pendingTrackItem = item;

                        // Start the new task
                        Audio209676StreamInfoCallback listener = new Audio209676StreamInfoCallback(this, item);
                        // The callback wraps this activity and the item so the task can deliver
                        // its result through showTrackInfo.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(locationText);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Start loading the file
                    pendingTrackItem = item;

                    // The same listener serves both the asset and the file task.
                    Audio209676TrackInfoReadyListener listener = new Audio209676TrackInfoReadyListener(this, item);

                    if (item.isAsset()) {
                        // Load the file asynchronously
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String source = item.uri;
                            // Example: with folder audio and uri a.mp3 the asset path becomes
                            // audio/a.mp3; a null or empty folder leaves the uri unchanged.
                            String assetPath = playlist != null ? playlist.folder : null;
                            if (assetPath != null && !"".equals(assetPath)) {
                                source = assetPath + "/" + source;
                            }
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // clears the task state and posts Audio209676TrackInfoFallback for the
                            // item.
                            AssetFileDescriptor file = getAssets().openFd(source);
                            task.execute(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio209676TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Items that are not assets are read from the path in their uri.
                        final FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio209676TrackInfoErrorToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Get shuffle menu values
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu =  shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                MenuItem shuffleMenuItem = shuffleModeSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        // Get repeat menu values
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu =  repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuItemResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuItemResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatMenuItem = repeatModeSubMenu.findItem(menuItemResId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            // Update the playlist
            PlaylistStatus status = Audio209676_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is less than a day old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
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
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Save the item that is getting info if necessary
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save dialog state in case we need to restore it later
        if (showingTrackInfo) {
            // The scroll offset is read only while dialog 2 is showing; otherwise no key is
            // written and onCreate restores 0.
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Save track info data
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

        // Get user preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // onStop unbinds and clears cacheBound, so each start binds again.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Connect to the audio service
        if (!serviceBound && !serviceStartRequested) {
            // The flag is set before binding so playTrackAt or a repeated onStart cannot bind
            // again before onServiceConnected sets serviceBound.
            serviceStartRequested = true;
            Intent intent = new Intent("com.obmelix.nada.adzan.kids.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Register the intent receiver to get broadcasted updates for the UI
            IntentFilter filter = new IntentFilter("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.ERROR");
            // Receives player state, position, now playing text, track change and error broadcasts
            // for AudioServiceReceiver.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Register the intent receiver to get broadcasted updates for the UI
            IntentFilter filter = new IntentFilter("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR");
            // Ringtone service results go to SetRingtoneReceiver.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Register the intent receiver to get broadcasted updates for the UI
            IntentFilter filter = new IntentFilter("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.broadcast.ERROR");
            // All five playlist manager outcomes are routed to PlaylistManagerReceiver.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the UI if the service is running
        updateSeekBar();
    }

    /**
     * Re-finds the seek bar each call because onStop nulls it. It is enabled only when the service
     * plays this playlist; the maximum becomes the duration, a position of -1 shows 0:00, the
     * progress updater restarts when playing, a fresh drag listener is attached, and the play or
     * pause button is chosen.
     */
    private void updateSeekBar() {
        // Update seek position
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        // Update current time, total time, and track title
        if (seekBar != null) {
            // Enable or disable the seekbar as necessary
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);

                // Make sure the service has a track loaded
                if (audioService.hasTrack()) {
                    // Update maximum
                    int max = audioService.getDuration();
                    // The maximum comes from the service duration, so the position values from the
                    // service fit its range.
                    seekBar.setMax(max);

                    // Update the media controller
                    if (trackTitleView == null) {
                        // The title is set only when the view has not been cached yet, which
                        // happens after onStop or playTrackAt reset it.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update current position
                    int position = audioService.getPosition();
                    // -1 marks an unknown position, shown as 0:00 with the bar at the start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Set total seekBar time
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Start checking the position again
                    if (audioService.isPlaying()) {
                        // The first tick comes after 1000 ms, and progressUpdater re-posts itself
                        // while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Enable dragging the seekbar if the user presses it
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so setProgress calls from broadcasts or the
                        // updater never send the position back to the service; the time text still
                        // follows a drag even when this playlist is not playing.
                        if (fromUser && audioService != null) {
                            // Restart playing from new position
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }

                            // Change the textview to the new time
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);

                // The service is non-null here because of the enclosing check.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if it hasn't been saved
        if (playlistExpandable) {
            if (Audio209676_PlaylistManager.isSaving(this) == false) {
                savePlaylist();
            }
        }

        // Cancel the cache sync task
        if (cacheCheckTask != null) {
            // Cancelling interrupts the task so its loop stops at the next isCancelled check and
            // onPostExecute does not redraw.
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Close the service connection
        if (serviceBound) {
            // serviceStartRequested is reset too, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // Unregister the receivers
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

        // Nullify UI objects
        trackTitleView = null;
        // Cleared so later code re-finds these views instead of reusing the old ones.
        seekBar = null;

        // Cancel the refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int contentColor) {
        // Use the title color as the controls background
        if (titleColor != -1) {
            toolbarColor = titleColor;

            LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (bottomLayout != null) {
                bottomLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the appropriate color scheme
        applyColorScheme(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Set the appropriate layout
        setContentView(R.layout.audio_main);
    }

    // Returns whether the location differs from the last fetched page
    private boolean isHtmlChanged(String html) {
        return html != null && !html.equals(lastTrackInfoHtml);
    }

    /**
     * Marks the index as current, reads the item from the adapter and, if it exists and the
     * service is bound, makes the service play this playlist at that index with autoplay off. If
     * the bind has not completed, the same intent is used to bind, otherwise the seek bar is
     * refreshed at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // Mark the selected item as the current one
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter item is used only to confirm something exists at the index before playback
        // is requested.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // Have the service use this playlist
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Tell the service to play the track at the requested index
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", index);
                startService(intent);

                // Reset the cached title view
                trackTitleView = null;

                // Bind to the audio service if necessary
                if (!serviceBound) {
                    // Marked before binding so onStart does not bind a second time while this bind
                    // is pending.
                    serviceStartRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    // Updates the seek bar and current time every second while playing
    private Runnable progressUpdater = new Runnable() {
        // Stops when the service is gone or the seek bar was nulled by onStop; otherwise it shows
        // the current position and re-posts itself every 1000 ms only while the service is
        // playing, so a pause or stop ends the chain.
        public void run() {
            if (Audio209676.this.audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Repeat every second
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Asks the playlist manager to load the saved playlist file, rejecting it when older than
     * maxAge milliseconds; the loaded and not-loaded broadcasts are handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        // Load playlist into memory
        Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.action.LOAD", null, this, Audio209676_PlaylistManager.class);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Places an empty playlist with the fixed id and current modes into the manager, then sends
     * the resource array ids so the manager can fill it and save it to AUDIO_FILENAME. The refresh
     * animation starts here and is stopped by the expanded or expansion error broadcast.
     */
    private void expandPlaylist() {
        // Expand the playlist
        Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio209676_PlaylistManager.class);

        // Setup the playlist expander object
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio209676/playlist_686443_341420_209676";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        // Pass the playlist to the manager
        Audio209676_PlaylistManager.setCurrent(expander.build());

        // Send the static playlist arrays
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209676_track_files);
        // The manager receives resource ids rather than the array contents.
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209676_track_titles);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209676_track_descriptions);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209676_track_types);

        // Save the playlist when it is done
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
        // Asks the manager to save the expanded playlist itself, so the expanded branch of the
        // receiver does not save it again.
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the intent service
        startService(intent);

        // Show the refresh animation
        startRefreshAnimation();
    }

    /**
     * Reads REPEAT_MODE from the shared preference file, defaulting to OFF; a stored name that
     * matches no RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // The same file name setRepeatMode and setShuffleMode write to, so all three methods see
        // the same values.
        SharedPreferences prefs = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String setting = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(setting);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE from the shared preference file, defaulting to SEQUENTIAL; a stored name
     * that matches no ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String setting = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(setting);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the list position in the activity's own preferences, separate from the shared mode
     * file, along with the player state and current index when a playlist exists;
     * refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the current position in the list, the player state and current item
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is returned when no row is fully visible, such as an empty list, so the position
            // falls back to the top.
            if (itemIndex == -1) {
                itemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save the current position of the list
                    editor.putInt("listIndex", itemIndex);

                    // Save the state of the playback
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // stops.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Maps the RingtoneManager ringtone, notification and alarm types to their display names and
     * throws for any other type.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundTypeName;
    }

    /**
     * The key check for whether controls may reflect and drive the service: the service must be
     * bound, a playlist must exist, and the service must be playing the same playlist.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The intent carries only the file name; the playlist object itself is handed to the manager
     * through setCurrent.
     */
    private void savePlaylist() {
        // Save the playlist to file
        Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.action.SAVE", null, this, Audio209676_PlaylistManager.class);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);

        // Pass the playlist to the manager
        Audio209676_PlaylistManager.setCurrent(playlist);

        startService(intent);
    }

    /**
     * Applies a shuffle mode to the activity and service playlists, reshuffling when SHUFFLE is
     * chosen, updates the indicator, saves the mode and toasts the message when one is given; menu
     * callers pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // Change the shuffle mode
            playlist.shuffleMode = shuffleMode;
            // Reorder the shuffle array
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply the mode to the service playlist too
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            // Change the shuffle mode
            servicePlaylist.shuffleMode = shuffleMode;

            // Shuffle the service playlist unless it has the same order as ours
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                // The service copy is reshuffled when there is no activity playlist or its order
                // differs from the activity playlist's.
                servicePlaylist.shuffle();
            }
        }

        // Update the indicator icon
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle state for the next session
        SharedPreferences userSettings = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (userSettings != null) {
            SharedPreferences.Editor editor = userSettings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Notify the user that the shuffle status changed
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the indicator, saves the
     * mode and toasts the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the indicator icon
        updateRepeatIndicator(repeatMode);

        SharedPreferences userSettings = getSharedPreferences("com.obmelix.nada.adzan.kids.AudioActivity", MODE_PRIVATE);
        if (userSettings != null) {
            SharedPreferences.Editor editor = userSettings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Remembers the sound type and index, then asks the user whether to open the system
     * write-settings screen; OK opens it for this package with the code that onActivityResult
     * matches, while the negative button and cancel drop the pending request.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        // Save the request params
        permissionRequestCode = type;
        pendingItemIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Open the system screen for the write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obmelix.nada.adzan.kids"));
                        startActivityForResult(intent, PERMISSION_REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * The parameters shadow the fields, hence the this qualifier when storing them. With storage
     * permission held the sound is applied at once and the pending request cleared; otherwise
     * permission is requested, after a rationale dialog when the system asks for one, and
     * onRequestPermissionsResult finishes the job.
     */
    private void ensureStoragePermission(int permissionRequestCode, int itemIndex) {
        // Save the request code
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemIndex = itemIndex;

        // Make sure we have permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show the rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio209676.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio209676.this.permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Leave the query flow
                                Audio209676.this.permissionRequestCode = -1;
                                Audio209676.this.pendingItemIndex = -1;
                                break;
                            default:
                                // Leave the query flow
                                Audio209676.this.permissionRequestCode = -1;
                                Audio209676.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Leave the query flow
                        Audio209676.this.permissionRequestCode = -1;
                        Audio209676.this.pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            // The permission is granted, so apply the change immediately
            switch (permissionRequestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }
    /**
     * -1 selects the toolbar theme's text colour, and a theme without a toolbar style keeps the
     * previous activeColor. inactiveColor is the theme's secondary text colour derived from
     * activeColor, or activeColor itself without a style. Transport buttons and time texts get the
     * active colour; shuffle and repeat start with the inactive one until their indicators are
     * updated.
     */
    private void applyColorScheme(int contentColor) {
        // Use the content color if applicable
        if (contentColor == -1) {
            // Revert to the default for the theme
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            activeColor = contentColor;
        }

        inactiveColor = activeColor;

        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleId), activeColor);
        }

        // Apply color filters to the controller buttons
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared Toast is reused with the new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Create the toast if necessary
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Without a menu item yet, the request is stored and onCreateOptionsMenu starts the animation
     * later.
     */
    private void startRefreshAnimation() {
        // Show the progress on the refresh menu item, or remember to do so once it exists
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu build does not start a
     * finished animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside taps reach the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Create an alert box to give the user a chance to approve or reject the query
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns true when the phone type is anything other than none, or when no telephony manager
     * is returned.
     */
    private boolean hasPhoneService() {
        boolean result = false;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            // If for some reason the phone service is not available, assume it is still there.
            result = true;
        } else {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * The write-settings permission check applies from API 23 onward; older versions always report
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still carries the
     * latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Blinks the current time view
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick flips the current time view between visible and invisible; callers that stop
        // blinking set it visible again, since the last tick may have left it hidden.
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
     * The view is looked up once and cached for later calls.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup and caching as setCurrentTime, for the total time view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has phone service; then
     * starts SetRingtoneService with the item, folder and type. Each failed check shows its own
     * toast.
     */
    private void setAsSound(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Ringtones can only be set on devices with phone service
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the task state at once, then posts to the main thread the work that removes the
     * spinner, fills the dialog fields and opens dialog 2. Example: item title T with stream song
     * S becomes T, two line separators and S; without stream info the title stays T and the stream
     * section is emptied.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;

        // Copy the data to local members
        final AudioItem item2 = item;
        final ShoutcastInfo info = trackInfo;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Is there any stream info?
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // The platform line separator joins the title parts and the statistics
                        // lines.
                        String defaultLineSeparator = System.getProperty("line.separator");

                        String text;

                        // Append the stream title if there is one
                        if (info.getSongTitle().length() > 0) {
                            text = item2.title + defaultLineSeparator + defaultLineSeparator + info.getSongTitle();
                        } else {
                            text = item2.title;
                        }
                        trackInfoTitle = text;

                        // A non-zero status is shown as online, zero as offline.
                        text = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        // The remaining statistics are formatted from the stream info fields and
                        // joined one per line after the status.
                        String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = text + defaultLineSeparator + listeners + defaultLineSeparator + peakListeners + defaultLineSeparator + maxListeners + defaultLineSeparator + bitrate;
                    } else {
                        trackInfoTitle = item2.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always emptied here, so those sections stay
                    // hidden for items shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item2.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isHtmlChanged(item2.uri);
                }
            });
        }
    }

    /**
     * Example: title T with album A, artist R and year Y gives T (A, R, Y); with only year Y it
     * gives T (Y); a remote item appends a space and its uri; an item without a title gives its
     * uri. The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";

                    if (hasAlbum) {
                        name += album;

                        if (hasArtist) {
                            name += ", " + artist;
                        }

                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            name += artist;

                            if (hasYear) {
                                name += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                name += year;
                            }
                        }
                    }

                    name += ")";
                }

                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
                text = name;
            }
            else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = path;
                }
            }
        }
        text = getString(R.string.listening_to, text);

        return text;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
     * tint, and ALL_TRACKS the repeat icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView favoriteImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (favoriteImageView != null) {
            switch (repeatMode) {
                case OFF:
                    favoriteImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    favoriteImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    favoriteImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    favoriteImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    favoriteImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    favoriteImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    favoriteImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    favoriteImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    favoriteImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable the view already has; SEQUENTIAL
     * and any other mode reset the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView favoriteImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (favoriteImageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    favoriteImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    favoriteImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    favoriteImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    favoriteImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    favoriteImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * list position saved by savePlaybackState. A pending refresh starts playing from index 0 when
     * the service is stopped, or paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Create the adapter
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio209676));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Should we begin playing the playlist?
            if (pendingRefresh && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Takes the service from the binder, marks it bound, refreshes the seek bar and blink, then
     * decides whose playlist wins: an empty service gets the activity's playlist, while a service
     * already playing the same playlist has its object adopted by the activity and the adapter so
     * both share the current index and state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();

            // Track that we are connected
            serviceBound = true;

            // Update the seek bar now that the service is connected
            updateSeekBar();

            // In case the player is paused, start the blinking
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // Does the playlist need to be set initially?
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given the activity's playlist
                // without autoplay.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Have the service use the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Is the passed playlist the same as the one the service is playing?
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The activity and service playlists are the same, so use the active service playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Give the adapter the active service playlist
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Should we begin playing the playlist?
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Update the indicator icons
            updateShuffleIndicator(loadPlaylistMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service from the binder and selects this activity's cache file at once, so
     * every later lookup reads this playlist's records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Set the shared service reference
            ServiceBinder binder = (ServiceBinder)service;
            Audio209676.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();

            // Track that we are connected
            cacheBound = true;

            // Select the cache immediately
            Audio209676.this.audioCacheService.selectCache("Audio209676_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Exactly one of play and pause is visible: pause only while playing this activity's playlist,
     * play in every other case, including playback of a different playlist.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean isPlayable = isPlaying && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

}
