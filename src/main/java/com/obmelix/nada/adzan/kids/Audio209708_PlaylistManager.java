package com.obmelix.nada.adzan.kids;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs LOAD, EXPAND and SAVE one at a time on a worker thread. CANCEL is caught
 * earlier in onStartCommand so it reaches work already running. The status is mirrored into shared
 * preferences so readStatus can see it from outside the service.
 */
public class Audio209708_PlaylistManager extends IntentService {
    /**
     * Complete playlist data from playlist current or last loaded
     */
    private static Playlist currentPlaylist = null;

    /*
     * Complete playlist storage handler.
     */
    private volatile Playlist.PlaylistLoader storage;

    /*
     * Complete playlist expander handler.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Local service flag for operation cancellation during long operations
     * (where the user exits the application while it is busy loading or saving)
     */
    private volatile boolean cancelled;

    /**
     * Local service status flag
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio209708_PlaylistManager() {
        super("Audio209708_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless a fresh playlist was read. Status becomes FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. On cancel or loader failure it returns null and leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        storage = new Playlist.PlaylistLoader();
        if (storage == null)
            return result;

        try {
            // Taken before load, so the time spent loading does not count towards the age.
            long now = System.currentTimeMillis();
            storage.load(this, filename);
            if (storage.isCancelled() || storage.hasFailed())
                return result;
            long age = now - storage.timestamp;
            // A maxAge of zero or less turns off the age check. A negative age (timestamp in the
            // future) counts as stale. Example: maxAge 86400000 with a file saved 90000000 ms ago
            // gives STALE.
            if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                result = storage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
            else {
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException fex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Gets the playlist manager current status
     *
     * @param context
     *        Application or activity that sustains the status
     *
     * @return
     *        One of the values in the PlaylistStatus enum type,
     *        stored in the shared preferences by this service
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN when nothing is stored yet. A stored string that names no PlaylistStatus
        // constant makes valueOf throw.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains("STATUS"))
                result = PlaylistStatus.valueOf(prefs.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast.
     * Success gives SAVED plus PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist source, String filename) {
        // Data validation
        if (source == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Prepare storage system for output use
        setStatus(PlaylistStatus.SAVING);
        // SAVING is set before storage is replaced, so onDestroy sees SAVING and lets the save
        // finish.
        storage = new Playlist.PlaylistLoader(source);
        if (storage == null)
            return;

        // Store playlist data
        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast a plain message (without data) to notify receivers that the current
            // playlist has been saved
            Intent msg = new Intent();
            msg.setAction("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.broadcast.PLAYLIST_SAVED");
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(msg);
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus sees the new value once this returns. It blocks
     * the worker thread only.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;

        SharedPreferences prefs = getSharedPreferences(
                "com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", value.name());
                ed.commit();
            }
        }
    }

    /**
     * Carries the current status, so set the error status before calling this. Filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String collectionId) {
        Intent msg = new Intent();
        msg.setAction("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            msg.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);

        if (collectionId != null)
            msg.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID", collectionId);

        sendBroadcast(msg);
    }

    /**
     * Checks if the playlist manager is currently expanding a playlist
     *
     * @param context
     *        Application or activity that sustains the status
     *
     * @return
     *        True if the playlist manager is currently expanding a playlist, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the playlist manager is currently loading or expanding a playlist
     *
     * @param context
     *        Application or activity that sustains the status
     *
     * @return
     *        True if the playlist manager is currently loading or expanding a playlist, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the playlist manager is currently saving or expanding a playlist
     *
     * @param context
     *        Application or activity that sustains the status
     *
     * @return
     *        True if the playlist manager is currently saving or expanding a playlist, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Attempt to cancel a running storage process when the service is destroyed
        if (status != PlaylistStatus.SAVING  // Saves should finish even if the user exits the application
                && storage != null && (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status, unlike storage above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
              expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform can hand a null intent to this method.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
            // Default age limit is 86400000 ms, which is 24 hours.
            final long maxAge = intent.getLongExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            // Data validation
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load from storage; a playlist older than maxAge is not loaded
            final Playlist result = loadPlaylist(filename, maxAge);

            // Make sure that the operation hasn't been cancelled
            if (cancelled
                    || ((storage != null && storage.isCancelled())
                    || (expander != null && expander.isCancelled()))) {
                // Cancellation overrides the status loadPlaylist set, and nothing is published.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Broadcast loaded playlist or error message
            if (result != null) {
                if (result != null) {
                    Intent msg = new Intent();
                    msg.setAction("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);

                    // Update the current playlist instance before broadcasting so it's immediately available
                    currentPlaylist = result;
                    msg.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(msg);
                }
            }
            else {
                Intent msg = new Intent();
                msg.setAction("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                // Lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
                msg.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS", status.name());
                msg.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(msg);
            }
        }
        else if ("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.action.EXPAND".equals(action)) {
            // Works on currentPlaylist, so a LOAD or setCurrentPlaylist must come first.
            setStatus(PlaylistStatus.EXPANDING);

            // Data and state validation
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String originUrl = playlist.id;
            int tracksResId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesResId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            // A null filename passes the save check below; savePlaylist then reports ERROR_SAVING.
            String filename = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");

            // Save the expanded playlist afterwards only when explicitly requested
            boolean save = !"".equals(filename)
                    && intent.getBooleanExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // Check the cancellation status before expanding
            Playlist result = null;
            // Cancellation is checked only before expanding; a cancel during the build is caught
            // through expander.isCancelled().
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            }
            else if (playlist != null) {
                // Expand tracks
                Resources res = getResources();
                if (res != null) {
                    // Load resources
                    expander = new Playlist.PlaylistBuilder(originUrl, playlist.name);
                    if (expander != null) {
                        final String[] tracks = res.getStringArray(tracksResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypeValues = res.getStringArray(typesResId);

                        // Carry the source playlist's metadata over to the result playlist
                        expander.source = playlist.source;
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expander.title = playlist.title;

                        result = expander
                                .addTracks(tracks, titles, descriptions, trackTypeValues)
                                .build();
                    }
                }
            }

            // Make sure that the operation hasn't been cancelled
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originUrl);
                return;
            }

            // Broadcast expanded playlist or error message, and optionally store it into a file
            if (result != null) {
                // EXPANDED is set before the broadcast, so a following save moves the status on to
                // SAVING and then SAVED.
                setStatus(PlaylistStatus.EXPANDED);

                if (result != null) {
                    Intent msg = new Intent();
                    msg.setAction("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);

                    // Update the current playlist instance before broadcasting so it's immediately available
                    currentPlaylist = result;
                    msg.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID", result.id);
                    sendBroadcast(msg);
                }

                // Runs after the broadcast, so receivers get the expanded playlist before it is
                // stored.
                if (save)
                    savePlaylist(result, filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originUrl);
            }
        }
        else if ("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.action.SAVE".equals(action)) {
            // Saves currentPlaylist; if it is null, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        }
        else if ("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.action.CANCEL".equals(action)) {
            // Do nothing: cancellation request is handled by onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.obmelix.nada.adzan.kids.Audio209708.PlaylistManager.action.CANCEL".equals(action)) {
                // Runs on the main thread before the intent is queued, so the running worker sees
                // it at once. It stays true for the rest of this service instance.
                cancelled = true;

                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // The service stops, so intents still waiting in the queue are dropped.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
