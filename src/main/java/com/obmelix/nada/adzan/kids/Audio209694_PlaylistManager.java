/*
 * Runs playlist LOAD, EXPAND and SAVE requests on the service's worker thread, one intent at a
 * time. It reports each outcome through broadcasts and keeps a status in a private
 * SharedPreferences file, which other components read through the static getStatus and isLoading,
 * isSaving and isExpanding helpers. Loaded or expanded playlists are kept in a static field that
 * callers reach through getPlaylist and setPlaylist. A CANCEL intent is caught in onStartCommand
 * on the main thread, which flags the service, cancels the active loader or builder and stops the
 * service. EXPAND takes the current playlist as its source, so a LOAD or setPlaylist must come
 * first, and EXPAND can chain a save.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio209694_PlaylistManager extends IntentService {

    /**
     * Static, so a playlist outlives any single service instance; LOAD and EXPAND write it on
     * success, and EXPAND and SAVE read it as their source.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * In-memory copy of the last status passed to setStatus; the ERROR and PLAYLIST_NOT_LOADED
     * broadcasts send this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    public Audio209694_PlaylistManager() {

        // The name is used for the IntentService worker thread.
        super("Audio209694_PlaylistManager");
    }

    /**
     * Returns a playlist only when the file loads without cancellation or failure and is fresh;
     * otherwise it returns null and leaves a status giving the reason. Example: with the default
     * max age of 86400000 ms, a file last saved 90000000 ms ago is older than the limit, so the
     * status becomes STALE and null is returned. A negative age, from a timestamp later than now,
     * is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return playlist;

        try {
            // Time is taken before the load, so the age is measured from when the request started.
            long currentTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            // If the loader was cancelled or failed without throwing, no status is set here, so it
            // stays LOADING as set by onHandleIntent.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long lastModifiedAge = currentTime - playlistLoader.timestamp;
                // A non-positive max age means the saved playlist never goes stale
                if ((maxAgeMilliseconds <= 0)
                        || ((lastModifiedAge >= 0) && (lastModifiedAge <= maxAgeMilliseconds))) {
                    // Only a playlist that passed the age check is built from the loaded data.
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        }
        catch (FileNotFoundException e) {
            // This catch must come before the IOException catch because FileNotFoundException is a
            // subclass of IOException. A missing file gets its own status, which the
            // PLAYLIST_NOT_LOADED broadcast carries.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any component even when the
     * service is not running, and returns UNKNOWN when nothing is stored. The stored text must be
     * a PlaylistStatus constant name, because valueOf throws for any other string.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = cw.getSharedPreferences(
                "com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager", MODE_PRIVATE);
        // The file name and the STATUS key must match those used in setStatus.
        if ((preferences != null) && preferences.contains("STATUS")) {
            String value = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }

        return status;
    }

    /**
     * Lets other components supply the source for a later EXPAND or SAVE without a LOAD.
     */
    static void setPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * Any null or empty argument, or an IOException from the save, ends in ERROR_SAVING plus an
     * ERROR broadcast with the filename. Success sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean error = false;

        if ((playlist == null) || (filename == null) || "".equals(filename))
            error = true;

        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist replaces the field, so CANCEL and onDestroy now
            // act on the saving loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;

            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent
                        .setAction("com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME",
                        filename);
                sendBroadcast(broadcastIntent);

                // Returning here skips the error status and broadcast below, which are reached
                // only for bad arguments or a failed save.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the status with commit, which writes synchronously, so a
     * static status query made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status before calling; the
     * FILENAME and PLAYLIST_ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction("com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(broadcastIntent);

    }

    static boolean isExpanding(ContextWrapper cw) {

        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving here and in isSaving, so a client checking
     * either one sees an expansion as busy.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = Audio209694_PlaylistManager.getStatus(cw);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = Audio209694_PlaylistManager.getStatus(cw);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not marked cancelled, so a save already in
        // progress is left alone here.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread for every startService call before the intent is queued, so CANCEL
     * takes effect even while the worker is busy with an earlier intent. The CANCEL intent is
     * still passed on to super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // stopSelf without a start id stops the service even with intents still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the LOAD, EXPAND and SAVE requests on the worker thread, one
     * Intent at a time.
     * 
     * @param intent
     *            The value passed to
     *            {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so a status query sees LOADING
                // even for a request that then fails.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent
                        .getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
                // The default max age is 86400000 ms, which is 24 hours; zero or a negative value
                // accepts a saved file of any age.
                long maxAge = intent
                        .getLongExtra(
                                "com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked first, so a playlist that loaded before a cancel is
                    // dropped and not published. A builder left over from an earlier EXPAND in
                    // this instance also counts, if it was cancelled.
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    }
                    else if (playlist != null) {

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is published before the broadcast is sent, so receivers
                            // that call getPlaylist get the new playlist; the status stays FRESH,
                            // as loadPlaylist set it.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(
                                    "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // A null result carries the reason set by loadPlaylist, which is STALE,
                        // NOT_FOUND or ERROR_LOADING, or LOADING if the loader stopped without an
                        // exception.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent
                                .putExtra(
                                        "com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS",
                                        status.name());
                        broadcastIntent.putExtra(
                                "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Reached when the FILENAME extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.action.EXPAND"
                    .equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // A local snapshot of the static field, so the source cannot change partway
                // through expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {

                    String playlistId = sourcePlaylist.id;
                    // The four resource id extras default to 0, which is not a valid resource id,
                    // so callers must supply all of them for getStringArray to find the arrays.
                    int resIdFiles = intent
                            .getIntExtra(
                                    "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID",
                                    0);

                    int resIdTitles = intent
                            .getIntExtra(
                                    "com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    int resIdDescriptions = intent
                            .getIntExtra(
                                    "com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    int resIdTrackTypes = intent
                            .getIntExtra(
                                    "com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);

                    String filename = intent
                            .getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, so saveAfterExpanding can be true;
                    // savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent
                                .getBooleanExtra(
                                        "com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                    }

                    // A cancel received before this point skips building altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, sourcePlaylist.id);
                    }
                    else if (sourcePlaylist != null) {

                        Resources resources = getResources();
                        if (resources != null) {
                            // The id and name go to the builder, so the expanded playlist keeps
                            // the source's id, which the broadcasts report.
                            playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                    sourcePlaylist.name);
                            if (playlistBuilder != null) {
                                // The four arrays are handed to addTracks as parallel lists, so
                                // the caller keeps their order aligned.
                                String[] files = resources.getStringArray(resIdFiles);
                                String[] titles = resources.getStringArray(resIdTitles);
                                String[] descriptions = resources.getStringArray(resIdDescriptions);
                                String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                                Playlist.PlaylistBuilder builder = playlistBuilder;
                                builder.title = sourcePlaylist.title;
                                builder.description = sourcePlaylist.description;
                                builder.author = sourcePlaylist.author;
                                builder.category = sourcePlaylist.category;
                                playlist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that arrives during the build is detected after build returns, and
                    // any playlist built is dropped.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the source in the static field before
                            // PLAYLIST_EXPANDED is sent.
                            currentPlaylist = playlist;

                            broadcastIntent
                                    .putExtra(
                                            "com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID",
                                            playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs synchronously on this worker thread, so the status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is no id to report, so the ERROR broadcast
                    // has neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if ("com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist gets currentPlaylist as it is now; a null playlist or a missing
                // filename moves the status straight on to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.obmelix.nada.adzan.kids.Audio209694.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

}
