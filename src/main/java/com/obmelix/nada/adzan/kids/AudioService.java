/*
 * Keeps one MediaPlayer at a time for the current track and moves it through Stopped, Preparing,
 * Playing and Paused. Commands come in two ways: as intents in onStartCommand, or as direct calls
 * from a bound screen such as setPlaylist, setAutoPlay and seekTo. Both lead to playTrack or
 * startItem, which release the old player, pick assets, cache or network as the source and prepare
 * asynchronously. The MediaPlayer callbacks then start playback, advance through the playlist or
 * fail with an error broadcast, and they ignore any player other than the current one. Every state
 * change goes through setState. Play, previous and next intents do nothing until a playlist is
 * set.
 */
package com.obmelix.nada.adzan.kids;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The screens bind it (action START) to reach its state and
 * start it with the actions returned by getPlayAction() and the like; it tells them what happens by broadcasts.
 * A remote track whose download is complete in AudioCacheService (which this service binds) plays from the
 * cached file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing counts as playing in isPlaying() but not as having a track in hasTrack().
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * These are private, so other code reaches them only through getPlayAction() and the other
     * getters.
     */
    private static final String ACTION_PLAY = "com.obmelix.nada.adzan.kids.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.obmelix.nada.adzan.kids.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.obmelix.nada.adzan.kids.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.obmelix.nada.adzan.kids.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.obmelix.nada.adzan.kids.audio.action.NEXT";

    /**
     * The track index is read only by the PLAY command; the player type is read on every bind and
     * command.
     */
    private static final String EXTRA_TRACK_INDEX = "com.obmelix.nada.adzan.kids.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.obmelix.nada.adzan.kids.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.obmelix.nada.adzan.kids.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.obmelix.nada.adzan.kids.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.obmelix.nada.adzan.kids.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.obmelix.nada.adzan.kids.extra.ERROR_MESSAGE";

    /**
     * Each of these is sent only to this app's package, through newBroadcast.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.obmelix.nada.adzan.kids.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.obmelix.nada.adzan.kids.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.obmelix.nada.adzan.kids.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.obmelix.nada.adzan.kids.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.obmelix.nada.adzan.kids.broadcast.ERROR";

    // Playlist index that setAutoPlay(true) starts playing at
    public int startIndex;
    /**
     * Each time setPlaylist runs while this is true, auto play is tried again.
     */
    private boolean autoPlay;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only for a remote track that had no usable cached file when it was started.
     */
    private boolean streaming;
    /**
     * Set by a pause that arrives while the track is still preparing; onPrepared then stays paused
     * instead of starting.
     */
    private boolean pausePending;
    /**
     * Kept as an int and replaced only when a bind or command carries the extra; every state
     * broadcast echoes it.
     */
    private int playerType = PlayerType.STREAM.ordinal();
    /**
     * Used only while no playlist is set; otherwise the playlist's own mode is read and written.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Any other binder leaves cacheService null, so remote tracks then always stream from
            // their URI.
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    };
    private boolean cacheBound;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Records whether the bind succeeded, so onDestroy unbinds only then; until the connection
        // arrives, getCachedPath returns null.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // A new binder is made for each bind.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an intent with no action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            if (playlist != null) {
                // An absent extra gives -1. The code then falls back to the playlist's current
                // index, and then to 0; for example -1 with current index 3 plays track 3.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                if (!playlist.isValidIndex(index)) {
                    index = playlist.getCurrentIndex();
                }
                playTrack(playlist.isValidIndex(index) ? index : 0);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // A result of -1 leaves playback as it is. Otherwise startItem restarts the item
                // from the beginning, even when it is the same track.
                int index = playlist.previous();
                if (index != -1) {
                    startItem(playlist.getItem(index));
                }
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // MANUAL here and COMPLETED in onCompletion tell the playlist why it advances.
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                if (index != -1) {
                    startItem(playlist.getItem(index));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The player is released before the cache is unbound, so no player callback arrives after
        // teardown.
        releasePlayer();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheService = null;
        super.onDestroy();
    }

    /* Actions the screens start this service with */

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    /* State */

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    // The current track is played from the network (not from the assets nor from the cache)
    public boolean isStreaming()
    {
        // The flag keeps its value after a stop, so the state check hides it then.
        return state != PlaybackState.Stopped && streaming;
    }

    // A track is prepared: its position and duration can be read
    public boolean hasTrack()
    {
        // Preparing is excluded because a MediaPlayer can't report position or duration before it
        // is prepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (autoPlay) {
            startAutoPlay();
        }
    }

    // When on, a playlist held while stopped starts playing at startIndex
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
        if (autoPlay) {
            startAutoPlay();
        }
    }

    // The track last started (it stays after a stop), or null
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the URI.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    // Milliseconds, or -1 when no track is prepared
    public int getPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    // Milliseconds, or -1 when no track is prepared
    public int getDuration()
    {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        // Live streams and unprepared tracks ignore the seek and send no broadcast. The broadcast
        // carries the requested position, not the position read back from the player.
        if (hasTrack() && !currentItem.type.isLiveStream()) {
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /* Playing */

    private void startAutoPlay()
    {
        // Nothing happens while a track is preparing, playing or paused. An invalid startIndex
        // starts at track 0.
        if (state == PlaybackState.Stopped && playlist != null && playlist.size() > 0) {
            playTrack(playlist.isValidIndex(startIndex) ? startIndex : 0);
        }
    }

    // Plays the track at index; the track already started goes on (a paused one resumes)
    private void playTrack(int index)
    {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The index is stored even when the track is already loaded, so the playlist follows the
        // request.
        playlist.setCurrentIndex(index);
        if (player != null && state != PlaybackState.Stopped && item.isSameAs(currentItem)) {
            // A play after a pause that was requested during preparation cancels that pause. A
            // preparing track then starts in onPrepared, and a playing one goes on untouched.
            pausePending = false;
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startItem(item);
    }

    private void startItem(AudioItem item)
    {
        if (item == null) {
            return;
        }
        // Releasing first also detaches the old player's listeners, so its late callbacks can't
        // reach this service.
        releasePlayer();
        currentItem = item;
        pausePending = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // A folder "f" and a URI "a.mp3" give the asset path "f/a.mp3"; a null or empty
                // folder uses the URI alone.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player has already taken the descriptor, so closing it here doesn't stop
                    // playback.
                    afd.close();
                }
                streaming = false;
            } else {
                String cachedPath = getCachedPath(item);
                // With no cached path the player is given the URI itself and the track counts as
                // streaming.
                streaming = cachedPath == null;
                player.setDataSource(cachedPath != null ? cachedPath : item.uri);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure to open or set the source stops the service and broadcasts an error;
            // nothing is prepared.
            fail();
            return;
        }
        // Listeners get the track, then the text, then Preparing, all before prepareAsync, so
        // Preparing always comes before Playing or Paused.
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(textIntent);
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    // The path of a completed download of the track in AudioCacheService, or null
    private String getCachedPath(AudioItem item)
    {
        // Live streams are never served from the cache, whatever the cache holds.
        if (cacheService == null || item.type.isLiveStream() || !cacheService.isCached(item.uri)) {
            return null;
        }
        String path = cacheService.getPath(item.uri);
        // An entry marked cached whose file is gone falls back to streaming.
        return path != null && path.length() > 0 && new File(path).exists() ? path : null;
    }

    private void pause()
    {
        // Stopped and Paused states ignore a pause.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            pausePending = true;
        }
    }

    private void stop()
    {
        releasePlayer();
        // The check avoids sending a second Stopped broadcast when the service is already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // Stays alive while a screen is bound
        stopSelf();
    }

    private void fail()
    {
        // With no current item the error text is built with an empty title.
        String title = currentItem != null ? getNowPlayingText() : "";
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title));
        sendBroadcast(intent);
    }

    private void releasePlayer()
    {
        if (player != null) {
            // Listeners are cleared before release, so no callback fires for a released player.
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Callbacks from a player that has since been replaced are dropped.
        if (mp != player) {
            return;
        }
        if (pausePending) {
            pausePending = false;
            setState(PlaybackState.Paused);
        } else {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player) {
            return;
        }
        // A result of -1 from the playlist, or having no playlist, ends playback and stops the
        // service.
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (index == -1) {
            stop();
        } else {
            startItem(playlist.getItem(index));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion, even for a stale player.
        return true;
    }

    /* Broadcasts */

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null) {
            // The playlist gets a copy of every state, so holders of the playlist can read it
            // without a binding.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Setting the package keeps these broadcasts inside this app.
        intent.setPackage(getPackageName());
        return intent;
    }
}
