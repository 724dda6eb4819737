/*
 * Runs playlist work on the worker thread of an IntentService: each incoming Intent's action
 * selects loading a playlist from a file, rebuilding the current playlist from string-array
 * resources, or saving the current playlist to a file. Each outcome is reported back through a
 * broadcast carrying a filename, playlist id or status name. One static current playlist is shared
 * across requests: loading and expanding replace it, while expanding and saving read it, so an
 * expand or save request only does useful work after a successful load or expand. Every status
 * change is kept both in a field and in a private preferences file, which the static query methods
 * read so other components can ask what the service is doing. A cancel request is caught in
 * onStartCommand on the main thread, where it marks the running reader or builder cancelled; the
 * worker checks those flags once the current step returns.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists in the background.
 */
public class Audio209682_PlaylistManager extends IntentService {
    /**
     * Actions a caller sets on Intents to start work; CANCEL is the only one acted on in
     * onStartCommand rather than on the worker thread.
     */
    public static final String ACTION_CANCEL =
            "com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
            "com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD =
            "com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.action.SAVE";
    /**
     * Actions of the broadcasts sent back to callers; every broadcast built in this class also
     * adds CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ACTION_ERROR =
            "com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            "com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            "com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            "com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            "com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys; the resource id extras are read as ints defaulting to 0, and MAX_AGE is read as
     * a long in milliseconds.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
            "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID =
            "com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Preferences key and file name under which the status is stored as the enum constant's name.
     */
    private static final String STATUS = "STATUS";
    private static final String STATUS_PREFS_FILE = "com.obmelix.nada.adzan.kids.Audio209682.PlaylistManager";
    /**
     * Static so a playlist survives from one request, and one service instance, to the next within
     * the process; it is written on the worker thread and read through the static getter.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides touch these fields.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistReader;
    /**
     * In-memory copy of the status; it starts UNKNOWN for each instance while the stored copy
     * persists, and broadcastError reports this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Empty constructor.
     */
    public Audio209682_PlaylistManager() {
        // The name given to the superclass names the worker thread that runs onHandleIntent.
        super("Audio209682_PlaylistManager");
    }

    /**
     * Returns the current playlist.
     *
     * @return The current/most recently-loaded or expanded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Load a playlist from the specified file.
     *
     * @param filename
     *            The name of the file from which the playlist is to be loaded.
     * @param maxAge
     *            The maximum age in milliseconds of a fresh playlist; zero or less accepts any age.
     * @return A Playlist, loaded from the file, or null if it was not loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        // Held in a field so onStartCommand and onDestroy can reach the loader and mark it
        // cancelled while load runs.
        this.playlistReader = new Playlist.PlaylistLoader();
        if (this.playlistReader != null) {
            try {
                // The time is taken before reading, so time spent loading does not count toward
                // the playlist's age.
                final long now = System.currentTimeMillis();
                this.playlistReader.load(this, filename);
                // If the loader ends cancelled or failed without throwing, neither branch runs, so
                // the status stays as the caller left it and null is returned.
                if (!this.playlistReader.isCancelled() && !this.playlistReader.hasFailed()) {
                    // Check if the playlist is stale:
                    final long age = now - this.playlistReader.timestamp;
                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
                    // maxAge and the result is STALE with null returned; a negative age (timestamp
                    // after now) is also stale, and maxAge of zero or less skips both checks.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistReader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static convenience method to load the status of the PlaylistManager.
     *
     * @param context
     *            The calling Context.
     * @return The PlaylistManager status.
     */
    static PlaylistStatus loadStatus(final ContextWrapper context) {
        // Stays UNKNOWN when nothing has been stored yet.
        PlaylistStatus manStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(STATUS_PREFS_FILE, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            manStatus = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return manStatus;
    }

    /**
     * Sets the current playlist--i.e. after loading or expanding.
     *
     * @param plist
     *            The playlist to be set.
     */
    static void setCurrentPlaylist(final Playlist plist) {
        currentPlaylist = plist;
    }

    /**
     * Saves the playlist to the specified file.
     *
     * @param plist
     *            The Playlist to save.
     * @param filename
     *            The name of the file into which the playlist is to be saved.
     */
    private void savePlaylist(final Playlist plist, final String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
        // broadcast at the end.
        if (plist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to write it, and is stored in the field so a cancel
            // request can reach it.
            this.playlistReader = new Playlist.PlaylistLoader(plist);
            if (this.playlistReader == null) {
                return;
            }
            try {
                this.playlistReader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast an Intent to indicate successful saving of the playlist:
                final Intent saved = new Intent();
                saved.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(saved);
                // Returning here keeps the success path from falling into the error handling
                // below, which is reached only by invalid input or an IOException.
                return;
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
        // The error broadcast carries the filename as given, which may be null or empty.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the value of the status and saves in persistent storage.
     *
     * @param stat
     *            The PlaylistStatus to set.
     */
    private void setStatus(final PlaylistStatus stat) {
        // The field is set first so a following broadcastError reports the new value.
        this.status = stat;
        final SharedPreferences sp = getSharedPreferences(STATUS_PREFS_FILE, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(STATUS, stat.name());
                // commit writes synchronously, so loadStatus called from another component sees
                // the new status as soon as this returns.
                ed.commit();
            }
        }
    }

    /**
     * Convenience method to broadcast an error message.
     *
     * @param filename
     *            The current filename (optional).
     * @param playlistId
     *            The current playlist ID (optional).
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ACTION_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so callers set the status before calling this.
        errorBroadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorBroadcast);
    }

    /**
     * Convenience method indicating whether the PlaylistManager is expanding a playlist.
     *
     * @param context
     *            The calling Context.
     * @return True if the stored status is EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the stored status, so it reflects the last status written by any instance, even
        // one that is no longer running.
        final PlaylistStatus manStatus = loadStatus(context);
        return manStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method indicating whether the PlaylistManager is loading a playlist.
     *
     * @param context
     *            The calling Context.
     * @return True if the stored status is LOADING or EXPANDING.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus manStatus = loadStatus(context);
        return manStatus == PlaylistStatus.LOADING || manStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method indicating whether the PlaylistManager is saving a playlist.
     *
     * @param context
     *            The calling Context.
     * @return True if the stored status is SAVING or EXPANDING.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus manStatus = loadStatus(context);
        // EXPANDING counts as saving as well, since an expansion can end with a save.
        return manStatus == PlaylistStatus.SAVING || manStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // If a file read or write is currently in progress, cancel it:
        if (this.status != PlaylistStatus.SAVING && this.playlistReader != null && (this.playlistReader.isLoading()
                || this.playlistReader.isSaving())) {
            this.playlistReader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // If a playlist expansion is currently in progress, cancel it:
        if (this.playlistExpander != null && (this.playlistExpander.isPending()
                || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        // The superclass stops the worker thread after the flags above are set.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load path: status goes LOADING, then to whatever loadPlaylist or the cancel check
            // sets.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 24 × 3600 × 1000 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24l * 3600l * 1000l);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // dropped and not made current if a cancel arrived meanwhile.
                    if (this.cancelled || (this.playlistReader != null && this.playlistReader.isCancelled())
                            || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast an Intent to indicate successful loading of the playlist:
                            final Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loaded);
                        }
                    } else {
                        // A null result without cancellation leaves STALE, NOT_FOUND,
                        // ERROR_LOADING or LOADING as the status, sent in EXTRA_STATUS so
                        // receivers can tell these cases apart.
                        final Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(EXTRA_STATUS, this.status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoaded);
                    }
                } else {
                    // A missing or empty filename counts as a loading error with no file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand path: rebuilds the current playlist's tracks from four string-array
                // resources named by int extras.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentList = getCurrentPlaylist();
                Playlist newList = null;
                String filesResId = null;
                String titlesResId = null;
                String descriptionsResId = null;
                String trackTypesResId = null;
                String filename = null;
                boolean saveFile = false;
                // With no current playlist there is nothing to expand, so the else branch reports
                // ERROR_EXPANDING with no id.
                if (currentList != null) {
                    final String originalPlaylistId = currentList.id;
                    filesResId = EXTRA_FILES_RES_ID;
                    titlesResId = EXTRA_TITLES_RES_ID;
                    descriptionsResId = EXTRA_DESCRIPTIONS_RES_ID;
                    trackTypesResId = EXTRA_TRACK_TYPES_RES_ID;
                    filename = EXTRA_FILENAME;

                    final int filesRes = intent.getIntExtra(filesResId, 0);
                    final int titlesRes = intent.getIntExtra(titlesResId, 0);
                    final int descriptionsRes = intent.getIntExtra(descriptionsResId, 0);
                    final int trackTypesRes = intent.getIntExtra(trackTypesResId, 0);
                    filename = intent.getStringExtra(filename);
                    // Saving after expansion also needs the boolean extra to be true; savePlaylist
                    // reports ERROR_SAVING itself if the filename turns out null.
                    saveFile = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    // A cancel that arrived before building is reported here; one that arrives
                    // during building is caught by the builder check further down.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentList.id);
                    } else {
                        if (currentList != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The builder keeps the current playlist's id and name, so the
                                // expanded list replaces the current one under the same id.
                                this.playlistExpander =
                                        new Playlist.PlaylistBuilder(currentList.id,
                                                currentList.name);
                                if (this.playlistExpander != null) {
                                    // getStringArray throws Resources.NotFoundException for an id
                                    // that does not exist, which includes the default 0 when an
                                    // extra is absent.
                                    final String[] fileNames = res.getStringArray(filesRes);
                                    final String[] trackTitles = res.getStringArray(titlesRes);
                                    final String[] trackDescriptions =
                                            res.getStringArray(descriptionsRes);
                                    final String[] trackTypes = res.getStringArray(trackTypesRes);
                                    final Playlist.PlaylistBuilder expander = this.playlistExpander;
                                    // These fields are copied by hand because the builder was
                                    // given only the id and name.
                                    expander.description = currentList.description;
                                    expander.title = currentList.title;
                                    expander.author = currentList.author;
                                    expander.category = currentList.category;
                                    newList =
                                            expander.addTracks(fileNames, trackTitles,
                                                    trackDescriptions,
                                                    trackTypes).build();
                                }
                            }
                        }
                    }
                    // A builder cancelled during build takes priority over any list it produced.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (newList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newList != null) {
                            // Broadcast an Intent to indicate successful expansion of the playlist:
                            final Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The new list is made current before the broadcast, so receivers
                            // calling getCurrentPlaylist see it.
                            setCurrentPlaylist(newList);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, newList.id);
                            sendBroadcast(loaded);
                        }
                        // Saving comes after the EXPANDED broadcast; savePlaylist then moves the
                        // status through SAVING to SAVED or ERROR_SAVING and sends its own
                        // broadcast.
                        if (saveFile) {
                            savePlaylist(newList, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here so a null playlist or filename still passes through SAVING before
                // savePlaylist records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentList = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist, so this depends on an earlier load or expand
                // in the same process.
                savePlaylist(currentList, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String intentAction = intent.getAction();
            // This runs on the main thread as soon as the Intent arrives, so a cancel takes effect
            // even while another request is being handled on the worker.
            if (ACTION_CANCEL.equals(intentAction)) {
                // The flag is never reset, so any later load or expand that reaches this
                // instance's worker is reported as cancelled.
                this.cancelled = true;
                // If a file read or write is currently in progress, cancel it:
                if (this.playlistReader != null) {
                    this.playlistReader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // If a playlist expansion is currently in progress, cancel it:
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        // The superclass queues every Intent, cancel included, for onHandleIntent, where the
        // cancel action does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }

}
