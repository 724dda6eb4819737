/*
 * Loads a playlist from a file, rebuilds ("expands") it from string-array resources, and saves it
 * back to a file, reporting each outcome through broadcasts. Each step also writes a status into
 * shared preferences, where other components read it through getStatus and its helpers. As an
 * IntentService it handles queued intents one at a time on a worker thread. A cancel intent is
 * intercepted in onStartCommand on the main thread, so it can stop the loader or expander that the
 * worker thread is using. The current playlist lives in a static field: a successful load or
 * expand replaces it, an expand needs one to be present already, and a save writes it out.
 */
package com.obmelix.nada.adzan.kids;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles reading playlist from file system, expanding it and saving playlist
 * to file system.
 */
public class Audio209711_PlaylistManager extends IntentService {

    /**
     * Shared preferences file with the single "STATUS" key; setStatus writes it and getStatus
     * reads it.
     */
    private static final String PREFS_FILE = "com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager";
    public static final String ACTION_LOAD = "com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.action.CANCEL";
    /**
     * Carries the PlaylistStatus name that was current when an error or not-loaded broadcast was
     * sent.
     */
    public static final String EXTRA_STATUS = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.obmelix.nada.adzan.kids.Audio209711.PlaylistManager.broadcast.ERROR";


    /* Constants */
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000; // 24 hours
    /**
     * Added to every broadcast this service sends.
     */
    public static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, so it is
     * volatile. Once set to true, it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * A new loader is assigned on each load and each save, so a cancel always targets the most
     * recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last value that setStatus stored, and supplies EXTRA_STATUS for broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and other components in the process can
     * reach it through getPlaylist and setPlaylist.
     */
    private static Playlist playlist;

    public Audio209711_PlaylistManager() {
        super("Audio209711_PlaylistManager");
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // Get the current status from shared prefs
        SharedPreferences sp = wrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            return PlaylistStatus.valueOf(sp.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, because an expand can end in a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static void setPlaylist(Playlist pl) {
        playlist = pl;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier intent is still running on the worker thread. The intent is still passed to super,
     * so it also reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Cancel loading playlist
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    // Cancel expanding playlist
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so readers see that a load has
                // started.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE);
                Playlist pl = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    pl = loadPlaylist(filename, maxAge);
                    // Besides the flag, this checks the loader's own state and any expander left
                    // over from an earlier expand.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        if (pl != null) {
                            // Broadcast that the playlist was loaded.
                            Intent bi = new Intent();
                            bi.setAction(BROADCAST_PLAYLIST_LOADED);
                            bi.addCategory(CATEGORY_DEFAULT);
                            // Only a successful load that was not cancelled replaces the shared
                            // playlist; loadPlaylist has already set the status to FRESH.
                            playlist = pl;
                            bi.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bi);
                        }
                    } else {
                        // Broadcast that the playlist was not loaded.
                        Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bi.addCategory(CATEGORY_DEFAULT);
                        // Here status is the value loadPlaylist left behind: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        bi.putExtra(EXTRA_STATUS, status.name());
                        bi.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(bi);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist pl = null;
                setStatus(PlaylistStatus.EXPANDING);
                // An expand needs a playlist that was loaded or set earlier; without one it
                // reports ERROR_EXPANDING with no filename or id.
                if (playlist != null) {
                    // Keeps the original id for error broadcasts, because playlist may be replaced
                    // below.
                    String view = playlist.id;
                    // The four resource ids default to 0, so callers must supply all of them for
                    // getStringArray to find the arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. If saving was requested, savePlaylist
                    // then reports ERROR_SAVING instead of writing a file.
                    boolean saveAfter = !"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the id and name; the other metadata fields are
                            // copied across below.
                            expander = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] types = res.getStringArray(typesResId);
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                pl = expander
                                        .addTracks(files, titles, descs, types).build();
                            }
                        }
                    }
                    // Cancellation is checked after build returns, so a cancel that arrives during
                    // addTracks or build reports CANCELLED_EXPANDING even when pl is not null.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, view);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (pl != null) {
                            // Broadcast that the playlist was expanded.
                            Intent bi = new Intent();
                            bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bi.addCategory(CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one for every later expand
                            // and save.
                            playlist = pl;
                            bi.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            sendBroadcast(bi);
                        }
                        // Status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(pl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, view);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Saves the shared playlist; if nothing has been loaded or expanded it is null,
                // which gives ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns the loaded playlist only when it is fresh enough. The age is the time at the start
     * of loading minus loader.timestamp. For example, with the default maxAge of 86,400,000 ms, a
     * file stamped 25 hours earlier has an age of 90,000,000 ms, so it is marked STALE and null is
     * returned. A timestamp in the future gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled or failed without throwing leaves the status
                // unchanged and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loaded = loader.timestamp;
                    long age = timestamp - loaded;
                    // If we didn't get a maxAge parameter we will still
                    // load the playlist.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // The stored playlist is too old, so it is not used.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Requires a playlist and a non-empty filename; either one missing gives ERROR_SAVING and an
     * error broadcast, with no file written.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets a cancel or onDestroy see the loader that is doing
            // the save.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored only when save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast that the playlist was saved.
                    Intent bi = new Intent();
                    bi.setAction(BROADCAST_PLAYLIST_SAVED);
                    bi.addCategory(CATEGORY_DEFAULT);
                    bi.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(bi);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so the new value is already stored when this returns. That
     * blocking is acceptable on the worker thread, where almost every call happens.
     */
    private void setStatus(PlaylistStatus status) {
        // Save the current status in Shared Preferences, so that it can be read
        // from other components.
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the status field, so callers set the error status first. Filename and
     * id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the error status
        Intent bi = new Intent();
        bi.setAction(BROADCAST_ERROR);
        bi.addCategory(CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bi.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(bi);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress, the loader is left to finish; only load work is cancelled.
        // The expander is cancelled regardless of status whenever it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            // Cancel any loading
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Cancel any expanding
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        // Superclass cleanup runs after the cancellations, once the loader and expander have been
        // flagged.
        super.onDestroy();
    }

}
