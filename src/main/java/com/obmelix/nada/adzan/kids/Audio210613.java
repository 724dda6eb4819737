/*
 * Shows an audio playlist defined by resource arrays and plays it through a bound AudioService. A
 * control bar of play, pause, previous, next, seek bar, time labels and shuffle and repeat
 * indicators follows the service's state. An expandable playlist is loaded or expanded by
 * Audio210613_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver, which passes the
 * result to applyPlaylist and refreshPlaylistView; otherwise onCreate builds the list itself.
 * onStart binds the player and cache services and registers the receivers, and onStop releases
 * them. Context menu actions set ringtones after a write-settings then storage permission chain,
 * share text, manage cached files, or load track metadata into a dialog.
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

/**
 * Listens to its own control bar buttons and, through the PlaylistAdapter interfaces, to row
 * clicks and row context menus. The same instance is passed three times when the adapter is built
 * in refreshPlaylistView.
 */
public class Audio210613 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the cache file that cacheConnection selects on AudioCacheService as soon as the
     * cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio210613_cache.dat";
    /**
     * Private preferences file holding the shuffle and repeat choices. Each is stored as an enum
     * constant name under the key below and read back with valueOf.
     */
    private static final String PREFERENCES_NAME = "com.obmelix.nada.adzan.kids.AudioActivity";
    private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

    /**
     * Codes 1 to 3 do two jobs: they are the request codes for the storage permission request, and
     * onRequestPermissionsResult and ensureStoragePermission map them to a RingtoneManager type.
     * Code 50 marks the return from the system write-settings screen in onActivityResult.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;
    private static final int CAN_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. One shows
     * the track details; the other is the indeterminate progress dialog shown while the details
     * load.
     */
    private static final int FILE_TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    private static boolean controlsEnabled = true;

    /**
     * One static checker shared by all instances; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the colour has not been resolved yet; onCreate replaces it with the theme colour.
     * The value is passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;

    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set before bindService,
     * so a second onStart before the connection arrives does not bind twice. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean playlistExpandable;
    /**
     * Checked in onServiceConnected and refreshPlaylistView to start track 0 once the service and
     * playlist are both ready; onCreate resets it to false.
     */
    private boolean expandPending;
    /**
     * Whether the options menu keeps the refresh action. It is true only for expandable playlists
     * and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation request made before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Flipped on every blinker tick. It decides whether that tick shows or hides the elapsed time
     * view.
     */
    private boolean blinkOn = false;

    /**
     * true from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private boolean shareActionVisible = true;

    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle. It is saved with the instance state so the title comes
     * back after recreation, and the Stopped and now-playing handlers compare it with the no_track
     * string.
     */
    private String statusText;

    /**
     * -1 in both fields means no ringtone request is waiting. Despite its name,
     * pendingRingtoneType holds the playlist index chosen in the context menu;
     * setRingtoneFromTrack receives it as the track index, while the RingtoneManager type comes
     * from pendingRequestCode.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Colours for the control bar icons and text. applyToolbarColors recomputes them from the
     * toolbar theme or from a palette colour; the shuffle and repeat indicators use primaryTint
     * when active and secondaryTint when inactive.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;
    private int toolbarColor;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * cacheConnection clears playlistLoader when the cache service disconnects. onStop cancels
     * cacheSyncTask and drops it.
     */
    private CacheConnection playlistLoader;
    private CacheSyncTask cacheSyncTask;

    /**
     * Created when the activity is constructed, so it runs its work on the main thread. Track info
     * results are posted through it so the dialog calls happen on the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * State of the two track info dialogs. pendingTrackItem is the item being looked up,
     * trackInfoLoader the running task, and trackInfoScrollY the scroll offset to restore. All of
     * these except the loader are saved and restored across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    TrackInfoTask trackInfoLoader;
    AudioItem pendingTrackItem;
    /**
     * Restored from the saved state and compared with a stream URI in isNewErrorHtml; a live
     * stream whose URI equals it skips the remote lookup.
     */
    volatile String lastErrorHtml;

    /**
     * Texts shown by FILE_TRACK_INFO_DIALOG, filled by setTrackInfo and saved in
     * onSaveInstanceState. Empty or null fields hide their rows in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Reconciles the local playlist with whatever the service already holds. Binding can happen
     * while the service is already playing from an earlier visit.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder is this app's ServiceBinder, so the service object is read straight from
            // its reference instead of going through IPC.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            // Update the UI if the service is already playing this playlist
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If we have an existing playlist, make sure the state is correct
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        // Adopt the playlist already loaded into the service
                        playlist = newPlaylist;
                        // The start index is reset and auto-play is turned off, so the handover
                        // itself asks for no playback; playback is requested explicitly by
                        // playTrack or the play button through intents.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter must show the adopted instance, because later changes to the
                        // current index and player state happen on that object.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (expandPending) {
                    playTrack(0);
                    expandPending = false;
                }
            }

            // The indicators are redrawn from the stored preferences, so they match the modes
            // whichever playlist was kept.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // As soon as the cache service connects, it is pointed at this activity's cache file;
            // the cache calls in the context menu and CacheSyncTask act on that file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick shows or hides the elapsed time view and then flips blinkOn. Starting with blinkOn
     * false, the first tick hides the text, the second shows it, and so on. startBlinking runs it
     * while paused; stopBlinking stops it and forces the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Polls the service position once a second. It posts itself again only while the service
     * reports playing, so a pause or stop ends the loop after one more update. A position of -1 is
     * shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Check seekbar again in 1 second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Title "T" with album "A", artist "R" and year "Y" gives
     * "T (A, R, Y)"; title with only a year gives "T (Y)"; a bare title stays "T". Remote items
     * also get their URI appended after a space. An item without a title falls back to its URI
     * alone. The result always goes through the listening_to format, even for a null item, where
     * the argument is empty.
     */
    private String describeTrack(AudioItem item) {
        String trackText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    // Album and/or artist and/or year specified
                    StringBuilder trackTextBuilder = new StringBuilder(title + " (");
                    if (hasAlbum) {
                        trackTextBuilder.append(album);
                        if (hasArtist) {
                            trackTextBuilder.append(", ");
                            trackTextBuilder.append(artist);
                        }
                        if (hasYear) {
                            trackTextBuilder.append(", ");
                            trackTextBuilder.append(year);
                        }
                    } else if (hasArtist) {
                        trackTextBuilder.append(artist);
                        if (hasYear) {
                            trackTextBuilder.append(", ");
                            trackTextBuilder.append(year);
                        }

                    } else if (hasYear) {
                        // Only year is specified
                        trackTextBuilder.append(year);
                    }

                    trackTextBuilder.append(")");
                    trackText = trackTextBuilder.toString();
                } else {
                    // Just a title
                    trackText = title;
                }

                // Append the URI for items that provide one worth sharing
                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText = trackText.concat(" ");
                    }
                    trackText = trackText.concat(item.uri);
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        trackText = getString(R.string.listening_to, trackText);
        return trackText;
    }

    /**
     * Static helpers that act on an explicitly given activity instance. Each writes one field and
     * returns the value it wrote, so a caller can use the call as an expression.
     */
    static void showTrackInfo(Audio210613 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScrollY(Audio210613 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfo(Audio210613 audio) {
        audio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio210613 audio) {
        audio.trackInfoLoader = null;
        return null;
    }

    /**
     * With real Shoutcast data, the title becomes the playlist title, a blank line, and the
     * stream's current song title. The Shoutcast section lists online status (status non-zero
     * means online), current and unique listeners, peak, maximum, and bitrate, one per line. The
     * != test compares against the ShoutcastInfo.empty() instance by reference. Artist, album and
     * year are always cleared here, so those rows are hidden in the dialog.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator +
                        info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast =
                    (info.status != 0 ? getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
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
     * Called when a lookup finishes, possibly off the main thread. The loader and pending item are
     * cleared at once, so a later onSaveInstanceState does not restart the lookup. The dialog work
     * is posted to the handler: remove the progress dialog, fill the fields, reset the scroll,
     * then show the details dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(FILE_TRACK_INFO_DIALOG);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * False whenever the cache service is not connected or the URI is null or empty. Otherwise it
     * checks that a file exists at the path the service derives for that URI.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getPath(uri)).exists();
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The view is forced visible after stopping, so a blink tick that hid the time does not leave
     * it hidden. Nothing happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing seek bar is looked up again here because onStop clears the cached reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int track) {
        // Negative positions are ignored, so a click that resolves to no row starts nothing.
        if (track >= 0) {
            playTrack(track);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each action is added with the track index as its item id and a group id naming the action: 6
     * track info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on
     * the group and reads the index back from the item id. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int elementId) {
        if (playlist != null) {
            boolean valid = playlist.isValidIndex(elementId);
            if (valid) {
                AudioItem item = playlist.getItem(elementId);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, elementId, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // A ringtone action is offered only on devices with a phone radio, matching the
                // check setRingtoneFromTrack repeats later.
                if (ringtoneMenuEnabled && isPhoneCapable()) {
                    menu.add(1, elementId, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(2, elementId, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, elementId, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, elementId, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio210613_activity_title);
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
        // The base class uses this to decide if the parent screen can be reached, with the
        // "material" key passed to the shared checker.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs when the user returns from the system write-settings screen. The result code is
     * ignored; canWriteSettings is checked again directly. If the permission is now granted and a
     * request is still pending, the storage check continues; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAN_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands the local playlist to the service before sending the play action,
                    // so pressing play after browsing another list switches the service to this
                    // one. The current index is used, or 0 when no playlist exists.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        int track = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // When the service is on this playlist, previous and next go to it as intents.
                    // Otherwise only the local selection moves and the list redraws to show the
                    // new current row.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // The indicator toggles between sequential and shuffle and shows a toast naming
                // the new state.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode rm = getRepeatMode();
                    // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back
                    // to OFF, and shows a toast for each step.
                    switch (rm) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id carries the track index set in onCreateItemContextMenu; -1 means the item
        // did not come from that menu.
        int elementId = item.getItemId();
        if (elementId == -1) {
            return super.onContextItemSelected(item);
        } else {
            int category = item.getGroupId();
            // Every group that breaks out of the switch returns true, even when its enable flag is
            // off. Only unknown groups and a -1 item id are passed to the superclass.
            switch (category) {
                case 1:
                    // Setting a sound needs two permissions in order: write-settings first, then
                    // storage. Without the first, requestSettingsPermission records the request
                    // and onActivityResult resumes it.
                    if (ringtoneMenuEnabled) {
                        // Set audio file as default ringtone sound
                        if (canWriteSettings()) {
                            ensureStoragePermission(SET_RINGTONE_REQUEST, elementId);
                        } else {
                            requestSettingsPermission(SET_RINGTONE_REQUEST, elementId);
                        }
                        handled = true;
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        // Set audio file as default notification sound
                        if (canWriteSettings()) {
                            ensureStoragePermission(SET_NOTIFICATION_REQUEST, elementId);
                        } else {
                            requestSettingsPermission(SET_NOTIFICATION_REQUEST, elementId);
                        }
                        handled = true;
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        // Set audio file as default alarm sound
                        if (canWriteSettings()) {
                            ensureStoragePermission(SET_ALARM_REQUEST, elementId);
                        } else {
                            requestSettingsPermission(SET_ALARM_REQUEST, elementId);
                        }
                        handled = true;
                    }
                    break;

                case 4:
                    // Shares describeTrack's text as plain text through ACTION_SEND. A missing
                    // playlist or item shows an error toast and no chooser opens.
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(elementId);
                            if (item2 != null) {
                                String trackText = describeTrack(item2);
                                if (trackText.length() == 0) {
                                    trackText =
                                            getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Only records the item and shows the progress dialog. The lookup starts in
                // onPrepareDialog, so a dialog restored after recreation restarts it from the
                // restored pendingTrackItem.
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(elementId);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            pendingTrackItem = item2;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                // Cache track and play
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(elementId);
                        // Live streams and items that cannot be downloaded are skipped. With the
                        // cache service connected the call goes directly; otherwise a DOWNLOAD
                        // intent starts the service, and its AUTOPLAY extra carries the same flag
                        // as the third argument of the direct call.
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Cache track for later playback
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(elementId);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Clear cache entry but keep file
                case 13:
                    // Needs a connected cache service; there is no intent fallback for this group.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(elementId);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                case 14:
                    // Play individual clip
                    playTrack(elementId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    // Play individual clip
                    playTrack(elementId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing; for any other row they do nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(elementId)) {
                            // Pause this item
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }

                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(elementId)) {
                            // Stop this item
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }

                    break;

                case 18:
                    // Delete resume data
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && playlist.isCurrentIndex(elementId);

                        // Handle playing track
                        boolean mayHaveChanged = false;
                        if (sameTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(elementId), 0);
                            }

                            mayHaveChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(elementId), 0);
                                mayHaveChanged = true;
                            }
                        }

                        if (mayHaveChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case 19:
                    // Delete file and cache entry
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(elementId);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item2.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", item2.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
            return handled;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the control bar from a ViewStub, wires the buttons, sets up the list, restores
        // the dialog and status state, and then decides how to get the playlist.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio210613_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated layout keeps the id its own root
            // declares.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields because updatePlayPauseButtons toggles their visibility
        // on every state change.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getThemeColor(this);
        }

        boolean hasTrack;

        // Keys here mirror onSaveInstanceState. hasTrack is true when a track info lookup was
        // pending or its dialog was showing, so the playlist is then reloaded with a zero age
        // limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrack = pendingTrackItem != null || showingTrackInfo;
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
        } else {
            hasTrack = false;
        }

        expandPending = false;
        // When the manager is not already loading or expanding, an expandable playlist is loaded
        // from its saved JSON. The age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms when no track
        // info is being restored, and 0 otherwise. A non-expandable playlist is built here
        // directly from the resource arrays.
        if (!Audio210613_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio210613_track_types, R.array.Audio210613_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge =
                        (!showingTrackInfo && !hasTrack) ? 24L * 60L * 60L * 1000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // This fixed id must match the one expandPlaylist uses, so both ways of building
                // the playlist produce a list that the same-playlist checks can recognise.
                playlistBuilder.id = "Audio210613/playlist_686443_341420_210613";
                Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio210613_track_files,
                        R.array.Audio210613_track_titles,
                        R.array.Audio210613_track_descriptions,
                        R.array.Audio210613_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.className = getClass().getName();
                playlist = loadedBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start still works out the expandable flag; a
            // recreated activity keeps its restored flags. The refresh animation is restarted only
            // while an expansion runs, and the result arrives later through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio210613_track_types, R.array.Audio210613_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio210613_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // -1 means no palette colour yet, so the tints come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case FILE_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog gitidlg = new ProgressDialog(this);
                dlg = gitidlg;
                gitidlg.setMessage(getString(R.string.getting_track_info));
                gitidlg.setIndeterminate(true);
                gitidlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cleanup happens only while a loader exists; a cancel after the result
                        // arrived leaves the state to showTrackInfo.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share stays visible in the action bar or is removed from the menu altogether.
        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A refresh animation requested
        // before this menu existed is started now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater, the menu and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The lookup is cancelled so its result is not delivered to a destroyed activity, and the
        // service reference is dropped.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Compose description of the track or playlist
                String trackText = "";
                // The service's now-playing text is preferred unless it is empty or equals the
                // no_track string. The URI of a remote current item is appended. Without a track
                // in the service, the local current item is described instead, and the app name is
                // the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String npText = audioService.getNowPlayingText();
                    if (npText != null && npText.length() > 0 && !npText.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, npText);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText = trackText.concat(" ");
                        }
                        trackText = trackText.concat(item2.uri);
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackText = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so
                // refreshPlaylistView can scroll back to it afterwards.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when a playlist exists; the preference is
                // still written through setRepeatMode.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.goto_current_track:
                handled = true;
                // Scrolls only to the track of the playlist the service is playing, putting it at
                // the top of the list with offset 0; otherwise a toast says there is no current
                // track.
                int current = isPlayingThisPlaylist() ? audioService.getPlaylist().getCurrentIndex() : -1;
                if (current != -1 && layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(current, 0);
                    break;
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and player state are saved on every pause, so refreshPlaylistView can
        // scroll back after the activity returns.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case FILE_TRACK_INFO_DIALOG:
                // Each optional field has a heading, a divider line and a text view. All three are
                // shown when the text is non-empty and hidden with GONE otherwise, so no empty row
                // remains. The title always shows, with a placeholder when missing.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView contentTextView;

                    View artistHeading;
                    View artistLine;
                    TextView artistText;
                    View albumHeading;
                    View albumLine;
                    TextView albumText;
                    View yearHeading;
                    View yearLine;
                    TextView yearText;
                    View shoutcastHeading;
                    View shoutcastLine;
                    TextView shoutcastText;
                    View descriptionHeading;
                    View descriptionLine;
                    TextView descriptionText;

                    // Set title string or a placeholder if not available
                    contentTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (contentTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            contentTextView.setText(trackInfoTitle);
                        } else {
                            contentTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Set artist string or hide field if not available
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                    // Set album string or hide field if not available
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                    // Set year string or hide field if not available
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                    // Set Shoutcast metadata string or hide field if not available
                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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

                    // Set description string or hide field if not available
                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);

                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                            // Restore the scroll position once the scroll view has been laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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

            case GETTING_TRACK_INFO_DIALOG:
                AudioItem item = pendingTrackItem;
                // A live stream whose URI differs from lastErrorHtml is queried remotely for
                // Shoutcast data; otherwise the details show at once with empty stream info. Other
                // items read tags either from an asset or from the file or URI, each through its
                // own task with a listener that gets back to this activity.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewErrorHtml(item.uri)) {
                            pendingTrackItem = item;
                            Audio210613StreamInfoCallback listener = new Audio210613StreamInfoCallback(this, item);
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            trackInfoLoader = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        Audio210613TrackInfoReadyListener listener = new Audio210613TrackInfoReadyListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoLoader = assetTask;

                            try {
                                String filename = item.uri;
                                // The asset path is the playlist folder plus the file name when a
                                // folder is set: folder "audio" and name "a.mp3" open
                                // "audio/a.mp3"; with no folder, "a.mp3" is opened as is.
                                String assetFolder = playlist != null ? playlist.folder : null;
                                String path = assetFolder != null && !"".equals(assetFolder)
                                        ? assetFolder + "/" + filename : filename;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoLoader = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Audio210613TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            trackInfoLoader = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog gets no lookup and an error toast
                    // is posted instead.
                    if (handler != null) {
                        handler.post(new Audio210613TrackInfoErrorToast(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the stored preferences each
        // time the menu opens. OFF stays checked as the default if a repeat mode falls outside the
        // three cases.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                int optionId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(optionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                int optionId = R.id.repeat_mode_off;
                Playlist.RepeatMode rm = getRepeatMode();
                switch (rm) {
                    case OFF:
                        optionId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = submenu.findItem(optionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react here. An EXPANDED status from the manager starts a fresh
        // expansion, and a SAVED status reloads the saved file with the same 86,400,000 ms age
        // limit used in onCreate.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus s = Audio210613_PlaylistManager.getStatus(this);
            if (s == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (s == PlaylistStatus.SAVED) {
                long fileAge = 24L * 60L * 60L * 1000L;
                loadPlaylist(fileAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is in progress; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);

        // The pending item is stored only while a lookup is running. onCreate reads it back and,
        // since the managed progress dialog is prepared again, the lookup restarts.
        if (pendingTrackItem != null) {
            b.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        b.putString("LastBad7Html", lastErrorHtml);
        b.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the details dialog shows; otherwise the key is
        // not written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View s = trackInfoView.findViewById(R.id.scrollview);
            if (s != null) {
                trackInfoScrollY = s.getScrollY();
                b.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackInfoAlbum);
        b.putString("TrackInfoArtist", trackInfoArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackInfoDescription);

        b.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        b.putBoolean("NeedRefreshAction", needRefreshAction);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);
        b.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens in onStart and unbinding in onStop, so the services stay connected only
        // while the activity is visible.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries a START action and player type 0; playTrack binds again with
            // a play intent if the service was unbound.
            Intent playIntent = new Intent("com.obmelix.nada.adzan.kids.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED");
            filter.addAction("com.obmelix.nada.adzan.kids.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }

        // Get playlist state -- player may already be playing something
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio210613_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task, the service bindings and the receivers are all released. The cached title
        // and seek bar views are dropped so the next updateSeekBar and setTrackTitle look them up
        // again.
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int paletteRgb) {
        if (rgb != -1) {
            toolbarColor = rgb;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(paletteRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarColors(int paletteRgb) {
        // A paletteRgb of -1 takes the primary tint from the toolbar theme's text colour, and a
        // missing theme keeps the previous tint. The secondary tint is derived from the theme
        // relative to the primary, or equals it when no theme attribute is set.
        if (paletteRgb == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryTint = paletteRgb;
        }

        secondaryTint = primaryTint;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), primaryTint);
        }

        ImageView button;
        TextView text;

        // Transport buttons and time labels use the primary tint. The shuffle and repeat
        // indicators start with the secondary tint and are recoloured by their update methods when
        // a mode is active.
        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryTint);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryTint);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryTint);
        }
    }

    private void showToast(String text) {
        // Null or empty text is ignored, so callers may pass a null message to change a mode
        // without a toast.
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

    private boolean isNewErrorHtml(String uri) {
        // Returns false for a null URI and for one equal to lastErrorHtml. While lastErrorHtml is
        // null, every non-null URI counts as new.
        return uri != null && !uri.equals(lastErrorHtml);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Both the local playlist and the service's playlist get the mode. The service's list is
        // shuffled again only if its order differs from the local one or there is no local list.
        // When the two are the same object, as after onServiceConnected adopts the service's
        // playlist, it is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? (!svcPlaylist.hasSameOrder(playlist)) : true)) {
                // Only reshuffle the service's playlist if it differs from the local one
                // (or there is no local playlist)
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences p =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                // commit writes at once, so getShuffleMode reads the new value on its next call.
                editor.putString(PLAYLIST_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // getSharedPreferences supplies the stored name or SEQUENTIAL by default. valueOf never
        // returns null, so the fallback chain below runs only without a preferences object. A
        // stored name that is not a constant makes valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode mode = null;

        SharedPreferences p =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            mode = Playlist.ShuffleMode.valueOf(p.getString(PLAYLIST_MODE_PREFERENCE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Without preferences, take whatever the playlist or the Audio Service specifies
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

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // Sequential uses the secondary tint, and shuffle the primary tint on the same icon,
            // so only the colour shows the mode.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the new mode directly, so a track already playing follows it; the local
        // playlist and the stored preference are updated after.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences p =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getShuffleMode with OFF as the stored default; the fallback chain runs
        // only without a preferences object.
        Playlist.RepeatMode mode = null;

        SharedPreferences p =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            mode = Playlist.RepeatMode.valueOf(p.getString(REPEAT_MODE_PREFERENCE,
                    Playlist.RepeatMode.OFF.name()));
        }

        // Without preferences, take whatever the playlist or the Audio Service specifies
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

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain icon but uses
            // the primary tint; OFF uses the secondary tint.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel; callers tell them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestSettingsPermission(int requestCode, int ringtoneType) {
        // The pending request is stored before the dialog appears. Confirming opens the system
        // write-settings screen for this package, and the answer arrives in onActivityResult under
        // code 50. Declining or cancelling clears the pending request.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch(which){
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.obmelix.nada.adzan.kids"));
                            startActivityForResult(intent, CAN_WRITE_SETTINGS_REQUEST);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    private void ensureStoragePermission(int requestCode, int ringtoneType) {
        // The pending fields are written first, because the rationale dialog and the permission
        // callback both read them later. With the storage permission missing, either a rationale
        // dialog or a direct request runs, using requestCode so onRequestPermissionsResult can map
        // the answer back. With the permission granted, the sound is set at once and the pending
        // request is cleared.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch(which){
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio210613.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case SET_RINGTONE_REQUEST:
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_REQUEST:
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_REQUEST:
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // Nothing is attempted unless external storage is mounted. Live streams are refused, and
        // the ringtone type is refused on devices without a phone radio. Otherwise the item, the
        // playlist folder and the type are handed to SetRingtoneService, which reports back
        // through broadcasts.
        boolean mediaReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mediaReady) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    boolean liveStream = item.type.isLiveStream();
                    if (liveStream) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(ringtoneIntent);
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
                    getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Returns true if yes or SDK version too low, false otherwise
    private boolean canWriteSettings() {
        boolean canWrite = false;
        // Settings.System.canWrite exists from API 23; on older versions the write-settings
        // permission needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    private String getTypeLabel(int ringtoneType) {
        // Only the three RingtoneManager types used in this activity are accepted; any other value
        // throws.
        String s;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return s;
    }

    private boolean isPhoneCapable() {
        boolean isPhone = false;

        // A device whose phone type is PHONE_TYPE_NONE counts as not phone-capable; a missing
        // TelephonyManager counts as capable.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            // No info available, assume yes
            isPhone = true;
        } else {
            int phoneType = manager.getPhoneType();
            isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return isPhone;
    }

    private void loadPlaylist(long maxFileAgeMils) {
        // Asks the playlist manager to read the saved JSON if it is no older than the given age.
        // The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
        // expansion.
        Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.action.LOAD",
                null, this, Audio210613_PlaylistManager.class);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME",
                        "Audio210613_playlist.json");
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMils);
        startService(intent);
    }

    private void startRefreshAnimation() {
        // Before the options menu exists the request is only remembered, and onCreateOptionsMenu
        // starts it once the refresh item is found.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds the same playlist, by Playlist.isSamePlaylist, whether or
        // not audio is currently playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void playTrack(int track) {
        // The local current index is updated even when nothing can be played. The item comes from
        // the adapter, so playback starts only once the list has an adapter and the service is
        // connected.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", track);
            startService(playIntent);

            // Clearing the cached title view makes updateSeekBar set the title from the service's
            // now-playing text again.
            trackTitleView = null;

            // If the service is not bound, it is bound again with the play intent, and
            // onServiceConnected refreshes the UI when the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update the UI if the service is already playing this playlist
                updateSeekBar();
            }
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

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        SeekBar s = seekBar;
        if (s != null) {
            // The bar is enabled only while the service holds this playlist. Its maximum is the
            // service's duration, and progress, time labels and title are taken from the service.
            // A value of -1 for position or duration shows as 0:00.
            if (audioService != null && isPlayingThisPlaylist()) {
                s.setEnabled(true);

                if (audioService.hasTrack()) {
                    s.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        s.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        s.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Check seekbar again in 1 second
                    if (audioService.isPlaying()) {
                        s.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    s.setProgress(0);
                }

                s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only drags by the user seek, and only while the service is on this
                        // playlist. The elapsed time label follows the drag either way.
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                s.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible: pause while the service is playing this
        // playlist, play in every other case.
        isPlaying = isPlaying && isPlayingThisPlaylist();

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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Recording the text lets it be saved and restored, and the stopped-state handlers compare
        // against it.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Builds an empty playlist with the same fixed id and the stored modes, and hands it to
        // the manager through its static setter before starting the service. The intent carries
        // the resource arrays to expand from, the JSON file name, and a request to save after
        // expanding. The result arrives as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio210613_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio210613/playlist_686443_341420_210613";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();

        Audio210613_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio210613_track_files);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio210613_track_titles);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio210613_track_descriptions);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio210613_track_types);
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME",
                        "Audio210613_playlist.json");
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as its three listeners; later calls
            // only swap in the new playlist, so the list is not rebuilt.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio210613);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the first visible row that savePosition stored, or to row 0 when
                // nothing was saved.
                int firstVisibleIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleIndex);
                }
            }

            // A pending auto-start plays track 0 only if the service is stopped, or paused on a
            // different playlist. A paused session of this same playlist is left alone.
            if (expandPending && playlist != null && audioService != null) {
                boolean playerIsUsingOldPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playerIsUsingOldPlaylist)) {
                    playTrack(0);
                }

                expandPending = false;
            }
        }
    }

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION (-1), as with an empty list, is
            // stored as 0. When a playlist exists, its player state name and current index are
            // stored as well.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.action.SAVE",
                null, this, Audio210613_PlaylistManager.class);
        saveIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME",
                        "Audio210613_playlist.json");
        // The playlist is handed to the manager through its static setter before the service
        // starts, so the SAVE action finds it.
        Audio210613_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void applyPlaylist(Playlist newList) {
        // Moves the service's playback position and state onto a newly loaded or expanded list
        // before the service switches to it. Without an existing list in the service, the new one
        // is simply handed over.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();

            if (oldList != null) {
                Playlist.prepare();

                // If we're assigning the same playlist, only the state needs copying
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }

                    // Keep the currently playing track selected in the new list, if it can be found
                    int currentTrackIndex = oldList.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(oldList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentTrackIndex = newList.indexOf(current);
                            // Try once more using the URI
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newList.indexOfUri(current.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    if (newList.isValidIndex(currentTrackIndex)) {
                        newList.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Copy over the state
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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
     * Handles the playlist manager's replies. Load and expand results replace the local playlist,
     * keep the user's stored shuffle and repeat modes, move the service's state onto the new list,
     * and redraw the list and indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the local playlist is replaced, because afterwards the
                // comparison would be against the new list. It is true when the service has no
                // playlist or is on the old local one.
                boolean playerIsUsingOldPlaylist = (audioService != null && audioService.getPlaylist() == null) ||
                        (audioService != null && audioService.getPlaylist() != null &&
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Preserve old repeat and shuffle modes
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio210613_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    applyPlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    // A freshly loaded list is saved again; the expanded branch below skips this
                    // because the expand request already asked the manager to save after
                    // expanding.
                    savePlaylist();

                    // Make sure the service uses the latest version of the playlist
                    if (playerIsUsingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // After a load the seek bar is refreshed, and blinking starts again if the
                    // service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist by expansion.
                expandPlaylist();
            } else if ("com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerIsUsingOldPlaylist = (audioService != null && audioService.getPlaylist() == null) ||
                        (audioService != null && audioService.getPlaylist() != null &&
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Preserve old repeat and shuffle modes
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio210613_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    applyPlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    // Make sure the service uses the latest version of the playlist
                    if (playerIsUsingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation stops even when no new playlist came back.
                stopRefreshAnimation();
            } else if ("com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes anything here, by
                    // stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the player's broadcasts into the control bar. Every broadcast is dropped while the
     * service is on another playlist, so another screen's playback cannot change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only of interest when looking at the playlist that is playing
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.STATE");
                intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show the pause button and stop blinking; Stopped and
                // Paused show the play button. Stopped also resets the seek bar, Paused starts
                // blinking, and Playing refreshes the seek bar, which restarts the progress
                // polling.
                switch (AudioService.PlaybackState.valueOf(state)) {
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
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the track title unless it shows the "no track" text
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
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

                // Every state change redraws the whole list so the row state follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While stopped, other text is replaced by
                // an empty title when the current title already shows something other than
                // no_track.
                if (npText == null || npText.length() == 0) {
                    npText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Keep the status text currently shown
                        npText = "";
                    }
                }

                setTrackTitle(npText);
            } else if ("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obmelix.nada.adzan.kids.broadcast.ERROR".equals(action)) {
                // A player error message takes over the track title; without a message nothing
                // changes.
                String message = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache entries of the playlist's tracks in line with the files and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read by doInBackground and onPostExecute, so it must be set before execute runs.
         */
        Audio210613 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isAutoDeleteEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isCurrent is only used together with samePlaylist, so the item used for
                    // other playlists never marks a track as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem entry = activity.audioCacheService.getItem(uri);
                                // A cached entry keeps its complete flag only when
                                // CacheSettings.isAutoDeleteEnabled() returns true and the cached
                                // file exists; otherwise the flag is cleared.
                                if (entry.complete && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = entry.state;
                                // With auto-download on, queued entries start downloading, except
                                // live streams and items that cannot be downloaded. Entries left
                                // in PLAYING or STREAMING for tracks that are not the service's
                                // current one are set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the playlist the service is playing gets
                            // STREAMING or PLAYING while playing, depending on isStreaming, and
                            // PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the complete-flag check runs, as in the branch
                    // above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).complete
                                    && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setItemComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list redraws only for an uncancelled run that changed something and while the
            // list view exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
