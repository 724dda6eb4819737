/*
 * Drives a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView through a PlaylistAdapter, and hands playback to a bound AudioService; a second
 * binding reaches AudioCacheService for downloads and cache state. Tracks come straight from
 * resource arrays, or, when Playlist.isExpandable says so, through Audio209684_PlaylistManager,
 * which loads, expands and saves a JSON file and reports back by broadcast to
 * PlaylistManagerReceiver. Player state flows back the same way through AudioServiceReceiver,
 * which updates the seek bar, time labels, title and play/pause buttons, while shuffle and repeat
 * modes live in SharedPreferences and are copied into both the activity's and the service's
 * playlists. The per-row context menu can set a track as ringtone, notification or alarm sound
 * through a write-settings and storage permission chain, share it, or open a track info dialog
 * filled by background tasks.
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

public class Audio209684 extends AndromoActivity
 implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Handler() binds to the looper of the thread that constructs the activity, which is the main
     * thread, so runnables posted here from track info callbacks touch views and dialogs safely in
     * order.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own track list. It may be replaced by the service's instance when both
     * describe the same playlist (see onServiceConnected), after which the two share one object
     * and one current index.
     */
    private Playlist playlist;

    /**
     * Preference file for the shuffle and repeat modes. The scroll row and player state go to
     * getPreferences instead, which is a separate per-activity file.
     */
    private static final String PREFS_NAME = "com.obmelix.nada.adzan.kids.AudioActivity";
    /**
     * Keys written by savePlaylistRowState; only LIST_INDEX is read back, by loadPlaylistRowState.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Ids of the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog. Showing
     * PLEASE_WAIT_DIALOG is what starts a track info lookup, because onPrepareDialog launches the
     * task.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PLEASE_WAIT_DIALOG = 3;

    /**
     * Contents of the track info dialog, kept in fields and saved in onSaveInstanceState so the
     * dialog can be rebuilt with the same text and scroll offset after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched; it is non-null while a lookup runs. When it, or a visible
     * info dialog, is restored in onCreate, an expandable playlist is reloaded with a max age of
     * 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Compared with a stream uri by isNewBadHtml; a live stream whose uri equals it skips the
     * remote query and shows empty stream info. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    TrackInfoTask trackInfoTask;
    /**
     * Shared by all instances; answers isParentReachable for the "material" theme.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;
    /**
     * Set while the activity hands over its non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingConfiguration;

    /**
     * The refresh item exists only after onCreateOptionsMenu runs. Until then a request to show
     * progress is remembered in progressWhenReady and applied when the menu is built.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    /**
     * True for expandable playlists; decides whether the refresh item stays in the options menu at
     * all.
     */
    private boolean needRefreshAction;
    private boolean refreshPending;
    /**
     * True when the track resources must be expanded by the playlist manager. It controls loading
     * in onCreate, saving in onStop and reloading in onRestart, and is kept across recreation.
     */
    private boolean playlistExpandable;

    /**
     * REQUEST_WRITE_SETTINGS tags the system write-settings screen. The other three codes serve
     * both as runtime permission request codes and as the kind of sound to set;
     * saveWithPermissionCheck and onRequestPermissionsResult map them to RingtoneManager types.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_RINGTONE_SET = 1;
    private static final int REQUEST_NOTIFICATION_SET = 2;
    private static final int REQUEST_ALARM_SET = 3;
    /**
     * Carry which sound type and which track a permission flow is for, across the dialog, the
     * settings screen and the permission callback. -1 in either field means no flow is pending.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * -1 means not yet read; onCreate fills it from the app theme, and it is passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int defaultColor = -1;

    /**
     * Last text given to setTrackTitle. It survives recreation through the saved state, and the
     * state handlers compare it with the no_track string to decide whether a leftover title should
     * be cleared.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toolbar color received in onToolbarSwatchReady and used as the control bar background.
     */
    private int toolbarSwatchColor;
    /**
     * Views found lazily: the setters call findViewById while a reference is null, and onStop
     * clears titleView and seekBar so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Assigned when playerConnection connects and cleared in onDestroy; most callers check it for
     * null before use.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart only while null, and unregistered and nulled in onStop, so
     * each receiver is registered at most once per start.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * cacheBound guards the cache binding in onStart and onStop; pendingLoader is dropped when
     * that binding is lost.
     */
    private boolean cacheBound;
    private CacheConnection pendingLoader;

    /**
     * One Toast reused by showToast, so repeated messages change the text of the same toast
     * instead of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Tints for control icons and labels. applyThemeColors overwrites both; the shuffle and repeat
     * indicators use activeColor when their mode is on and inactiveColor when it is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true between connection and onStop; bindRequested stops onStart from binding
     * a second time while a bind is already in flight. Both are reset in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Player binding. On connect it takes the service out of the binder, refreshes the controls,
     * restarts the blinking time label for a paused player, and reconciles the activity's playlist
     * with the service's before applying the stored shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackControls();

            // A paused player is shown by blinking the current time label.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            // A service with no tracks takes this playlist without starting playback. A service
            // holding the same playlist is kept, and the activity adopts that instance and pushes
            // it into the adapter so both sides see one current index and state. A service holding
            // a different playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh waiting for the connection starts the first track once the playlist is
                // in place.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators follow the stored preferences rather than the modes the service
            // reports.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            serviceBound = false;
        }
    };

    /**
     * Cache binding. On connect it selects this screen's cache file name in the service, so later
     * contains, getItem and download calls from here refer to that cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("Audio209684_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Losing the binding also drops pendingLoader.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    private AudioCacheService audioCacheService;

    /**
     * Settings.System.canWrite exists from API 23 (M); on earlier releases the write-settings
     * right is treated as already held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Settings.System.canWrite(this) : true;
    }

    /**
     * Yields "audio_event" by lowercasing the type name and adding a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Storage step of the set-sound flow, reached once writing settings is allowed. It records the
     * request and track, then either asks for storage permission, with a rationale dialog first
     * when the platform says one is due, or, if permission is already held, sets the sound at once
     * and clears the pending fields. Example: REQUEST_ALARM_SET with track 4 and permission
     * granted calls startSetRingtone(4, TYPE_ALARM). A code outside the three known ones does
     * nothing in that branch.
     */
    private void saveWithPermissionCheck(int requestCode, int trackIndex) {
        pendingPermissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE permission is needed to save audio files for use as ringtones,
        // notification sounds, or alarms.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK asks the system using the stored code, so onRequestPermissionsResult later
                // knows which type to set; Cancel, or any other button, ends the flow by clearing
                // both pending fields.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio209684.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the rationale dialog without a button also ends the flow.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No rationale is due, so the system prompt appears directly; the pending fields
                // stay set until the result arrives.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_RINGTONE_SET:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SET:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SET:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The sound was requested here, so the pending request is finished.
            pendingPermissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Return from the system write-settings screen. If the right is now granted and a request is
     * pending, the flow resumes at the storage permission step; if it is still refused, the
     * pending request is dropped. Other request codes go only to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermissionCheck(pendingPermissionRequestCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * End of the storage permission step. Only a granted first result starts setting the sound for
     * the remembered track, with the RingtoneManager type chosen by the request code; an empty or
     * denied result does nothing. Unknown codes go to the base class, and the pending fields are
     * cleared in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Counts the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE,
     * so a missing telephony service still counts as having a phone. Used to hide the ringtone
     * entry and to refuse ringtones.
     */
    private boolean hasPhoneHardware() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * Switches for the sound, share and share-option menu entries; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Tapping a row plays that track; negative indices are ignored.
     */
    @Override public void onItemClick(int playlistIndex) {

        if (playlistIndex >= 0) {
            playTrackAt(playlistIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-row menu. Each entry's group id names the action and its item id carries the
     * playlist index, which onContextItemSelected reads back. Track info needs a non-null item;
     * the ringtone entry also needs phone hardware. Example: index 3 on a device reporting no
     * phone type gets groups 6, 2, 3 and 4 but not 1. An invalid index or missing playlist adds
     * nothing.
     */
    @Override public void onCreateItemContextMenu(ContextMenu contextMenu, int playlistIndex) {

        if (playlist != null && playlist.isValidIndex(playlistIndex)) {
            AudioItem item = playlist.getItem(playlistIndex);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, playlistIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneHardware()) {
                contextMenu.add(1, playlistIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.add(2, playlistIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(3, playlistIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(4, playlistIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSetTypeLabel(int type) {
        String typeLabel;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeLabel;
    }

    /**
     * Final step of the set-sound flow. It needs mounted external storage, a playlist and a valid
     * index; it refuses live streams, and refuses ringtones on devices without telephony;
     * otherwise it hands the item, the playlist folder and the type to SetRingtoneService. Each
     * failed check shows a long toast instead, and the service reports back by broadcast to
     * SetRingtoneReceiver.
     */
    private void startSetRingtone(int playlistIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.getItem(playlistIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent msgIntent = new Intent(this, SetRingtoneService.class);
                        msgIntent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_ITEM", item);
                        msgIntent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        msgIntent.putExtra("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(msgIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages are ignored. The shared toast is created once with empty text, then
     * each call replaces its text and shows it again.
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
     * The view is looked up until found and then cached; when the control bar is missing the call
     * does nothing.
     */
    private void setTotalTimeText(String timeText) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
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
     * statusText is updated even when the title view is missing, so the text is still saved with
     * the instance state and used in later comparisons.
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

    /**
     * Shows exactly one of play and pause. Pause appears only when the caller reports playing and
     * the service holds this screen's playlist, so playback of another playlist leaves the play
     * button visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        final boolean playing = isPlaying && isPlayingCurrentPlaylist();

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
     * Both buttons share one listener, which tells them apart by its which argument; Back or a
     * touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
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
     * Write-settings step of the set-sound flow, used when the app may not modify system settings.
     * It records the request, explains why, and on OK opens the system page for this package with
     * REQUEST_WRITE_SETTINGS so onActivityResult can resume the flow. Cancel or dismissal clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneRequestCode, int playlistItem) {
        pendingPermissionRequestCode = ringtoneRequestCode;
        pendingTrackIndex = playlistItem;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obmelix.nada.adzan.kids"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Background pass that reconciles the cache records with the playlist and the player. It reads
     * everything through its activity field, which must be set before execute. Complete records
     * can lose their complete flag, queued items may be downloaded, stale playing or streaming
     * marks are reset, and the current track gets a mark matching the live player state. It
     * returns whether any record changed, and onPostExecute then redraws the list.
     */
    final class CacheStatusTask extends AsyncTask {

        Audio209684 activity;

        @Override protected void onCancelled() {
        }

        @Override protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                int count;
                AudioItem playlistItem, curItem;
                boolean isCurrentTrack, isPlaying;
                String url;
                CacheItem item;
                CacheItem.CacheState cacheState;
                boolean autoDelete = CacheSettings.isAutoDeleteEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // isPlaying here means the service holds this playlist, not that audio is
                    // running; only then is the service's current item used to find the current
                    // row, otherwise curItem is AudioItem.empty().
                    isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (isPlaying) {
                        curItem = activity.audioService.getCurrentItem();
                    } else {
                        curItem = AudioItem.empty();
                    }

                    count = activity.playlist.size();

                    for (int itemIndex = 0; itemIndex < count; itemIndex++) {
                        // Cancellation, requested in onStop, is checked once per row, so a pass
                        // stops between items.
                        if (isCancelled()) break;
                        playlistItem = activity.playlist.getItem(itemIndex);

                        if (playlistItem != null) {
                            url = playlistItem.uri;
                            isCurrentTrack = playlistItem.isSameAs(curItem);

                            if (activity.audioCacheService.contains(url)) {
                                item = activity.audioCacheService.getItem(url);

                                // exists stays false unless auto-delete is on and the cached file
                                // is found at the service's path; a false value clears the
                                // complete flag and counts as a change.
                                if (item.complete) {
                                    boolean exists = false;

                                    if (autoDelete) {
                                        if (activity.audioCacheService != null && url != null && url.length() > 0) {
                                            File f = new File(activity.audioCacheService.getPath(url));
                                            exists = f.exists();
                                        }
                                    }

                                    if (!exists) {
                                        activity.audioCacheService.setItemComplete(url, false);
                                        changed = true;
                                    }
                                }

                                cacheState = item.state;

                                // Auto-download picks up only items already marked QUEUED, and
                                // skips live streams and items that are not downloadable. download
                                // is called with both flags false, the same call the
                                // download-without-playing menu action makes.
                                if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(playlistItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row's mark follows the service: streaming or playing
                            // while it plays, paused while paused. A stopped player leaves
                            // whatever mark was set above.
                            if (isPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    count = activity.playlist.size();

                    for (int itemIndex = 0; itemIndex < count; itemIndex++) {
                        if (isCancelled()) break;
                        playlistItem = activity.playlist.getItem(itemIndex);

                        if (playlistItem != null) {
                            url = playlistItem.uri;

                            if (activity.audioCacheService.contains(url)) {
                                item = activity.audioCacheService.getItem(url);

                                if (item.complete) {
                                    boolean exists = false;

                                    if (autoDelete) {
                                        if (activity.audioCacheService != null && url != null && url.length() > 0) {
                                            File f = new File(activity.audioCacheService.getPath(url));
                                            exists = f.exists();
                                        }
                                    }

                                    if (!exists) {
                                        activity.audioCacheService.setItemComplete(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * Runs on the main thread and redraws every row only when the pass was not cancelled and
         * changed a record.
         */
        @Override protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome broadcasts of SetRingtoneService; registered in onStart and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obmelix.nada.adzan.kids.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obmelix.nada.adzan.kids.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Tints the control bar: play, pause, previous, next and the three text labels get
     * activeColor, while the shuffle and repeat indicators start with inactiveColor. A swatchColor
     * of -1 means use the toolbar theme's text color; with no toolbar theme activeColor keeps its
     * previous value. inactiveColor comes from the theme's secondary text color based on
     * activeColor when a toolbar theme exists, and otherwise equals activeColor.
     */
    private void applyThemeColors(int swatchColor) {

        if (swatchColor == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeRes != 0) {
                Context styledContext = ThemeUtils.getThemedContext(this, themeRes);
                activeColor = ThemeUtils.getTextColor(styledContext);
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;

        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeRes != 0) {
            Context styledContext = ThemeUtils.getThemedContext(this, themeRes);
            inactiveColor = ThemeUtils.getSecondaryTextColor(styledContext, activeColor);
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
     * Base activity hook reporting the toolbar colors. A swatch of -1 leaves the control bar
     * background alone; the text color then drives the icon tints, where -1 again means use the
     * theme.
     */
    @Override protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override public String[] getParentClassNamesArray() {
        String[] classNames;
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio209684_activity_title);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE, defaulting to OFF when nothing is stored.
     * The fallback to the playlist, then the service, then OFF is reached only when prefs is null,
     * since valueOf either returns a constant or throws for an unknown name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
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

    /**
     * Applies a repeat mode in every place it lives: the service, the activity's playlist, the
     * indicator and the preferences, committed synchronously. A non-empty message is toasted; the
     * options menu passes null and stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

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
     * Reads the shuffle mode stored under PLAYLIST_MODE, defaulting to SEQUENTIAL. As with
     * loadRepeatMode, the fallback chain runs only when prefs is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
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
     * Sets the mode on the activity's playlist and on the service's playlist, shuffling on
     * SHUFFLE. The service copy is shuffled only when its order differs from the freshly shuffled
     * activity playlist, or when the activity has no playlist, so a list whose order already
     * matches is not shuffled a second time. The indicator and preferences are then updated, and a
     * non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = playlist != null? !servicePlaylist.hasSameOrder(playlist) : true;

                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to the JSON file. The playlist
     * travels through a static setter rather than the intent, so it is set before startService
     * queues the work.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.obmelix.nada.adzan.kids.Audio209684.PlaylistManager.action.SAVE", null, this,
                Audio209684_PlaylistManager.class);
        msgIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio209684_playlist.json");
        Audio209684_PlaylistManager.setPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * True when html is non-null and differs from lastBadHtml; null is never new. Example: with
     * lastBadHtml null, any non-null uri returns true.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNewBadHtmlFlag;

        if (html != null && !html.equals(lastBadHtml)) {
            isNewBadHtmlFlag = true;
        } else {
            isNewBadHtmlFlag = false;
        }

        return isNewBadHtmlFlag;
    }

    /**
     * Builds share text for an item. With a title, whichever of artist, album and year are present
     * follow in parentheses, separated by commas, and a remote item's uri is appended after a
     * space. Without a title the uri alone is used, or an empty string. Example: title "Adzan",
     * year "2001", no artist or album, local file gives listening_to applied to "Adzan (2001)". A
     * null item is formatted with an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            String artist, album, year, url;
            boolean hasTitle, hasArtist, hasAlbum, hasYear;
            trackTitle = item.title;
            hasTitle = (trackTitle != null && trackTitle.length() > 0);
            artist = item.artist;
            album = item.album;
            year = item.year;

            hasArtist = artist != null && artist.length() > 0;
            hasAlbum = album != null && album.length() > 0;
            hasYear = year != null && year.length() > 0;

            if (hasTitle) {
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";

                    if (hasArtist) {
                        trackTitle += artist;

                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }
            } else {
                url = item.uri;
                hasTitle = url != null && url.length() > 0;

                if (hasTitle) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Static entry points for helper classes that hold this activity; showTrackInfo forwards, and
     * the three below each clear one piece of lookup state and return the value they stored.
     */
    static void showTrackInfo(Audio209684 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScrollY(Audio209684 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfo(Audio209684 audio) {
        audio.gettingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio209684 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * Finishes a lookup. It clears the task and pending item at once, then on the main thread
     * closes the wait dialog, fills the dialog fields and shows the info dialog. With stream info
     * the song title goes under the track title after a blank line, and a status block lists
     * state, listeners, peak, maximum and bitrate, one per line; otherwise only the item title is
     * used. Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PLEASE_WAIT_DIALOG);

                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");

                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator
                                    + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online; the lines
                        // are joined with the platform line separator.
                        trackInfoShoutcast = (shoutcastInfo.status != 0?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + separator
                                + getString(R.string.metadata_current_listeners,
                                    shoutcastInfo.currentListeners,
                                    shoutcastInfo.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Starts a full rebuild of the playlist by the manager service. An empty playlist carrying the
     * id, the stored modes and this class name is handed over statically, the intent names the
     * four resource arrays to read, and the result is saved to the JSON file afterward. Completion
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh progress shows until
     * then.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.obmelix.nada.adzan.kids.Audio209684.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio209684_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio209684/playlist_686443_341420_209684";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        Audio209684_PlaylistManager.setPlaylist(builder.build());
        msgIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209684_track_files);
        msgIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209684_track_titles);
        msgIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209684_track_descriptions);
        msgIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209684_track_types);
        msgIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio209684_playlist.json");
        msgIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMillisecs along. The reply
     * is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver
     * start a full expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        Intent msgIntent = new Intent("com.obmelix.nada.adzan.kids.Audio209684.PlaylistManager.action.LOAD", null, this,
                Audio209684_PlaylistManager.class);
        msgIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", "Audio209684_playlist.json");
        msgIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(msgIntent);
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Before the menu exists the
     * request is stored in progressWhenReady and applied by onCreateOptionsMenu.
     */
    private void showRefreshAction() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view and cancels any request stored for a menu not yet built.
     */
    private void hideRefreshAction() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the player state
     * and current index, into the activity's own preferences with a synchronous commit. Nothing is
     * saved before the layout manager exists.
     */
    private void savePlaylistRowState() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved row; a missing value means row 0.
     */
    private void loadPlaylistRowState() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whatever its playback state;
     * false while either side is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Attaches a PlaylistAdapter on first call and swaps the playlist into the existing adapter
     * afterward, then restores the scroll row. A pending refresh starts track 0 only when the
     * service is stopped, or paused on a different playlist, so running playback is not
     * interrupted; the flag is cleared either way.
     */
    private void setupPlaylistList() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio209684));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            loadPlaylistRowState();

            if (refreshPending && playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    // Hands the given playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist activityPlaylist) {

        // Without a service or a playlist nothing happens. When the service has no playlist, the
        // new list is handed over as it is.
        if (audioService != null && activityPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    // Lists with different identities stop here, and the service keeps its own
                    // playlist.
                    if (!servicePlaylist.isSamePlaylist(activityPlaylist)) {
                        return;
                    }

                    // When the lists differ but share an identity, the service's current index is
                    // carried over. If that index is -1 or no longer points at the service's
                    // current item, the item is looked up in the new list by equality and then by
                    // uri. Example: service at index 5 playing item X, with X at index 7 in the
                    // new list, sets the new list's current index to 7. An unmatched item leaves
                    // the current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();

                        if (curItem != null) {
                            index = activityPlaylist.indexOf(curItem);

                            if (index == -1) {
                                index = activityPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (activityPlaylist.isValidIndex(index)) {
                        activityPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state before the service adopts
                // it.
                activityPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(activityPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Marks the index as current, then, if the adapter yields an item and the service is known,
     * gives the service this playlist without autoplay and sends a play intent carrying the index.
     * Clearing titleView makes the next controls update fetch the title again. When not yet bound,
     * the same intent is also used to bind, and the connection callback refreshes the controls.
     */
    private void playTrackAt(int playlistIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(playlistIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent msgIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            msgIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", playlistIndex);
            startService(msgIntent);
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(msgIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    /**
     * SHUFFLE tints the icon with activeColor and keeps the current drawable; every other mode
     * resets the shuffle drawable and tints it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS to the plain repeat drawable,
     * both tinted with activeColor; OFF and any other mode use the plain drawable with
     * inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Refreshes the seek bar from the service; the bar is enabled only while the service holds
     * this screen's playlist. With a track loaded it sets the maximum to the duration, shows
     * position and duration with 0:00 for -1, fetches the title once while titleView is unset, and
     * starts the one-second progress loop if playing. It installs a listener that seeks only for
     * touches and only while this playlist is the service's, then sets play/pause visibility.
     */
    private void updatePlaybackControls() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean isPlayingPlaylist = audioService != null && isPlayingCurrentPlaylist();
            seekBar.setEnabled(isPlayingPlaylist);

            if (isPlayingPlaylist) {
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (titleView == null) {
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

                    duration = audioService.getDuration();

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

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Toggles the current time label between visible and invisible on each tick; started for a
     * paused player and stopped on stop, play and prepare.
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
    private boolean blinkOn = false;

    /**
     * Runs on the seek bar's queue once per second while the service reports playing, moving the
     * bar and the time label; it stops rescheduling once playback stops.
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Inflates the control bar from its stub, wires each control button to onClick, sets up the
     * list, restores the track info and menu state, and then obtains the playlist. If the manager
     * is idle, an expandable playlist is loaded from its file, with a max age of 0 when track info
     * state was restored and one day otherwise, and any other playlist is built straight from the
     * resource arrays. If the manager is busy, only the refresh flags are set and its result
     * arrives later by broadcast.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio209684_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();

            if (musicControls == null) {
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

        // recyclerView must exist in audio_main; several methods use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getThemeColor(this);
        }

        boolean needSaveFlag = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending lookup or a visible info dialog sets needSaveFlag, which makes the load
            // below use a max age of 0.
            if (gettingTrackInfoItem != null || showingTrackInfo) {
                needSaveFlag = true;
            }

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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A refresh is never pending at creation.
        refreshPending = false;

        if (!Audio209684_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio209684_track_types,
                    R.array.Audio209684_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;

                if (needSaveFlag) {
                    maxAge = 0;
                } else {
                    maxAge = 24 * 60 * 60 * 1000;  // 1 day
                }

                loadPlaylistIfStale(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio209684/playlist_686443_341420_209684";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio209684_track_files,
                        R.array.Audio209684_track_titles,
                        R.array.Audio209684_track_descriptions,
                        R.array.Audio209684_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistList();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes them
            // from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio209684_track_types,
                        R.array.Audio209684_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running keeps the refresh progress visible across recreation.
            if (Audio209684_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme's text color.
        applyThemeColors(-1);
    }

    /**
     * Binds the cache service, binds the player service with a START action unless a bind is
     * already pending, registers the three receivers, and refreshes the controls. The refresh here
     * uses whatever service reference is held; the connection callback refreshes again once bound.
     */
    @Override protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioServiceIntent = new Intent("com.obmelix.nada.adzan.kids.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter intentFilter = new IntentFilter("com.obmelix.nada.adzan.kids.Audio209684.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obmelix.nada.adzan.kids.Audio209684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obmelix.nada.adzan.kids.Audio209684.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obmelix.nada.adzan.kids.Audio209684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obmelix.nada.adzan.kids.Audio209684.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackControls();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll row is saved on every pause, so both rotation and leaving the screen restore it.
     */
    @Override protected void onPause() {
        super.onPause();
        savePlaylistRowState();
        retainingConfiguration = false;
    }

    /**
     * Undoes onStart: it saves an expandable playlist unless a save is already running, cancels
     * the cache pass, unbinds both services, unregisters the receivers, forgets the cached title
     * and seek bar, and hides the refresh progress. Playlists built from resources are not saved.
     */
    @Override protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio209684_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound) {
            unbindService(playerConnection);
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

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a running info lookup with interruption and drops the service reference.
     */
    @Override protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Only for expandable playlists: an EXPANDED status starts a new expansion and a SAVED status
     * a reload with the one-day max age; other statuses do nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio209684_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);  // 1 day
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Saves everything onCreate restores. The scroll offset is read from the live dialog view only
     * while the info dialog is showing; otherwise it is left out and restores as 0.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dispatches on the group id set by the row menu, with the item id as the playlist index.
     * Sound groups 1 to 3 start the permission chain at write-settings or at storage depending on
     * canWriteSettings. The remaining groups share, look up info, download, play, pause, stop,
     * reset progress or delete. Known groups report handled even when a guard skips the action; an
     * item id of -1 or an unknown group goes to the base class.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case 1:  // tone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermissionCheck(REQUEST_RINGTONE_SET, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_SET, itemIndex);
                        }
                    }

                    handled = true;
                    break;

                case 2:  // notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermissionCheck(REQUEST_NOTIFICATION_SET, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SET, itemIndex);
                        }
                    }

                    handled = true;
                    break;

                case 3:  // alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermissionCheck(REQUEST_ALARM_SET, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SET, itemIndex);
                        }
                    }

                    handled = true;
                    break;

                case 4:  // share
                    if (shareMenuEnabled) {
                        String trackTitle;
                        Intent share = null;

                        // The text comes from buildNowPlayingText; an empty result is replaced by
                        // listening_to with the app name.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);

                            if (audioItem != null) {
                                trackTitle = buildNowPlayingText(audioItem);

                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }

                    handled = true;
                    break;

                case 6:  // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        // Recording the item and showing the wait dialog is enough, because
                        // onPrepareDialog starts the lookup for gettingTrackInfoItem.
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            showDialog(PLEASE_WAIT_DIALOG);
                        }
                    }

                    handled = true;
                    break;

                case 11:  // download
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);

                        // Live streams and items that are not downloadable are skipped silently.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                // Without a cache binding the request goes by intent to the cache
                                // service, here with AUTOPLAY true.
                                Intent msgIntent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD",
                                        null, Audio209684.this.getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
                                msgIntent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", true);
                                Audio209684.this.startService(msgIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    handled = true;
                    break;

                case 12:  // download without playing
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                // Same intent path as the download above, but with AUTOPLAY false.
                                Intent msgIntent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD",
                                        null, Audio209684.this.getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
                                msgIntent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", false);
                                Audio209684.this.startService(msgIntent);
                            }
                        }
                    }

                    handled = true;
                    break;

                case 13:  // cancel download
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    handled = true;
                    break;

                case 14:  // play
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 15:  // play
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pauses only when this row is the current track of the playlist the service
                // holds; a pause on any other row is ignored.
                case 16:  // pause
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemIndex)) {
                                isCurrentTrack = true;
                            }
                        }

                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent msgIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(msgIntent);
                        }
                    }

                    handled = true;
                    break;

                // Stop follows the same current-track rule as pause.
                case 17:  // stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemIndex)) {
                                isCurrentTrack = true;
                            }
                        }

                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent msgIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(msgIntent);
                        }
                    }

                    handled = true;
                    break;

                // For the current track the player also seeks to 0. For any row the cached
                // progress is reset to 0 when the cache service is bound, and the list is redrawn
                // after any change.
                case 18:  // reset progress
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemIndex)) {
                                isCurrentTrack = true;
                            }
                        }

                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;

                // Deletes the cached copy through the binding, or by intent to the cache service
                // when unbound.
                case 19:  // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent msgIntent = new Intent("com.obmelix.nada.adzan.kids.AudioCache.action.DELETE",
                                        null, Audio209684.this.getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", audioItem.uri);
                                Audio209684.this.startService(msgIntent);
                            }
                        }
                    }

                    handled = true;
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
     * Handles the control bar. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist. Previous and next go through the service only while it holds
     * this playlist; otherwise they move the local current index and redraw, so a later play
     * starts there. The shuffle button toggles between the two modes, and the repeat button cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back, each with a toast.
     */
    @Override public void onClick(View view) {

        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent msgIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    msgIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                    msgIntent.putExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                    startService(msgIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(msgIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(msgIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent msgIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(msgIntent);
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
                    Intent msgIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(msgIntent);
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
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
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
     * Builds the two managed dialogs. The info dialog's content view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and both OK and cancel mark it closed. Cancelling
     * the wait dialog cancels a running task with interruption, clears the pending item and
     * removes the dialog so the next showDialog builds it afresh.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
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

            case PLEASE_WAIT_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(PLEASE_WAIT_DIALOG);
                    }
                }
            });
            break;

            default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog, each section (artist, album,
     * year, stream, description) is shown with its heading and divider only when its text is
     * non-empty. For the wait dialog it starts the lookup: live streams query the remote stream
     * when isNewBadHtml accepts the uri, assets are opened through the asset manager under the
     * playlist folder, and any other item is read as a file.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (trackInfoTextView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoTextView.setText(trackInfoTitle);
                    } else {
                        trackInfoTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                // The artistText variable is reused for each section's text view from here on.
                artistText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoAlbum);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoYear);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoShoutcast);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoDescription);
                        artistText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied through a posted runnable, so it runs
                        // after the current pass has set the text.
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
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case PLEASE_WAIT_DIALOG:
            AudioItem item = gettingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Only a uri accepted by isNewBadHtml is queried remotely; otherwise the
                    // dialog opens at once with empty stream info.
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        AudioTrackCallback audioTrackCallback = new AudioTrackCallback(this, item);
                        RemoteTrackInfoTask trackTask = new RemoteTrackInfoTask(audioTrackCallback);
                        trackInfoTask = trackTask;
                        trackTask.execute(new String[]{ item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    AudioInfoLoadedListener listener = new AudioInfoLoadedListener(this,
                            item);

                    if (item.isAsset()) {
                        AssetInfoTask trackTask = new AssetInfoTask(listener);
                        trackInfoTask = trackTask;

                        try {
                            String path = item.uri;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens the uri as it is.
                            String basePath = playlist != null ? playlist.folder : null;

                            if (basePath != null && !"".equals(basePath)) {
                                path = basePath + "/" + path;
                            }

                            trackTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and
                            // AudioPlayRunnable is posted to the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new AudioPlayRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask trackTask = new FileInfoTask(listener);
                        trackInfoTask = trackTask;
                        trackTask.execute(new String[]{ item.uri });
                    }
                }
            } else if (handler != null) {
                // With no item to look up, an error runnable is posted.
                handler.post(new AudioInfoErrorRunnable(this));
            }
            break;
        }
    }

    /**
     * Share is kept as an always-visible action with its icon, or removed. The refresh item is
     * kept only when needRefreshAction is set, and a progress request made before the menu existed
     * is applied now; otherwise the item is removed and its reference cleared.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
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

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; unknown repeat modes check the off entry.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share prefers the service's now-playing text, skipping the no_track text, and appends the
     * uri of a remote current item. Without a loaded track it uses buildNowPlayingText on the
     * playlist's current item, and it falls back to listening_to with the app name. The shuffle
     * entries leave isHandled false, so the base class also sees them; the repeat entries act only
     * when a playlist exists.
     */
    @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean isHandled = false;

        switch (menuItem.getItemId()) {
            case R.id.share:
            String serviceTrackTitle = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    serviceTrackTitle = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (serviceTrackTitle.length() > 0) {
                            serviceTrackTitle += " ";
                        }

                        serviceTrackTitle += audioItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem curItem = playlist.getCurrentItem();
                serviceTrackTitle = buildNowPlayingText(curItem);
            }

            if (serviceTrackTitle.length() == 0) {
                serviceTrackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, serviceTrackTitle);
            startActivity(share);
            isHandled = true;
            break;

            case R.id.refresh:
            savePlaylistRowState();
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

            case R.id.stop:
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

            isHandled = true;
            break;

            case R.id.goto_current_track:
            // Brings the current track into view; the toast when there is none
            if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) && layoutManager != null)
                layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isHandled = true;
            break;
        }

        return isHandled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the activity's, takes
     * the stored modes, is reconciled with the service and shown, and is given to the service when
     * the service had none or held the same playlist as before. A loaded one is also saved back
     * and may restart the pause blink; a failed load falls back to expansion; success or an expand
     * error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obmelix.nada.adzan.kids.Audio209684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncPlayer = false;
                Playlist managerPlaylist;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // syncPlayer is decided against the old playlist, before it is replaced.
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        syncPlayer = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                managerPlaylist = Audio209684_PlaylistManager.getPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();

                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackControls();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.obmelix.nada.adzan.kids.Audio209684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.obmelix.nada.adzan.kids.Audio209684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlayer = false;
                Playlist managerPlaylist;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        syncPlayer = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                managerPlaylist = Audio209684_PlaylistManager.getPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.obmelix.nada.adzan.kids.Audio209684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obmelix.nada.adzan.kids.Audio209684.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for a status name outside PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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
     * Reacts to player broadcasts only while the service holds this playlist, so playback of
     * another playlist never changes this screen. State changes update the seek bar, time label,
     * buttons and blink and then redraw the list; position changes move the bar; text changes set
     * the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String serviceTrackTitle;
            final String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.STATE");
                    intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE", 0);
                    // A missing or unknown STATE makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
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

                        // After a stop a leftover title is cleared unless the no_track text is
                        // showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                        case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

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

                        case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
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
                        int seekPosition = intent.getIntExtra("com.obmelix.nada.adzan.kids.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    serviceTrackTitle = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.NOW_PLAYING_TEXT");

                    // An empty text shows no_track. For a stopped player a real title is blanked
                    // once a title is already showing, so a stopped player does not bring its old
                    // title back.
                    if (serviceTrackTitle == null || serviceTrackTitle.length() == 0) {
                        serviceTrackTitle = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            boolean hasStatusText = statusText != null && !statusText.equals(getString(R.string.no_track));

                            if (hasStatusText) {
                                serviceTrackTitle = "";
                            }
                        }
                    }

                    setTrackTitle(serviceTrackTitle);
                } else if ("com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.obmelix.nada.adzan.kids.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheStatusTask cacheStatusTask;
}
