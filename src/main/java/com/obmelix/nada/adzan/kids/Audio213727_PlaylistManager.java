/*
 * Runs playlist work sent as LOAD, EXPAND, SAVE and CANCEL intents: loading a saved playlist when
 * it is fresh enough, rebuilding the loaded playlist with tracks named by string-array resources,
 * and saving it. The result lives in the static loadedPlaylist, which the rest of the process
 * reaches through getPlaylist and setPlaylist. Each step records a PlaylistStatus both in a field
 * and in shared preferences, where the static readStatus helpers read it. Outcomes go out as
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR broadcasts. A
 * CANCEL takes effect in onStartCommand, while other intents run one at a time in onHandleIntent.
 */
package com.obmelix.nada.adzan.kids;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio213727_PlaylistManager extends IntentService {
    /**
     * Shared by every instance in the process; a LOAD or EXPAND sets it, and SAVE writes whatever
     * it holds.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * Volatile because onHandleIntent sets these on the worker thread, while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Set when a CANCEL arrives and not reset here, so a later LOAD or EXPAND handled by this same
     * instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Mirrors the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio213727_PlaylistManager() {
        super("Audio213727_PlaylistManager");
    }
    
    static Playlist getPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Returns the playlist only when the loader succeeds and the file is fresh. A stale file, a
     * missing file or an I/O error records STALE, NOT_FOUND or ERROR_LOADING and returns null; a
     * cancel or failure reported by the loader returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String name, long maxAge) {
        Playlist p = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the load started.
                long timeNow = System.currentTimeMillis();
                
                loader.load(this, name);
                
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                else {
                    long lastModified = loader.timestamp;
                    long age = timeNow - lastModified;
                    
                    // A maxAge of zero or less turns the check off. With the default of 86,400,000
                    // ms, a file stamped 25 hours ago has an age of 90,000,000 ms and is stale,
                    // and so is a stamp in the future, which gives a negative age.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        p = loader.getPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    
    /**
     * Reads the status that setStatus stores, so any component with a context can ask without a
     * reference to the service; it gives UNKNOWN when nothing was stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sp = context.getSharedPreferences("com.obmelix.nada.adzan.kids.Audio213727.PlaylistManager", MODE_PRIVATE);
        
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    static void setPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * Needs a playlist and a non-empty name. Success records SAVED and broadcasts PLAYLIST_SAVED
     * with the file name. A missing input, or an IOException from the loader's save, records
     * ERROR_SAVING and broadcasts an error carrying the name.
     */
    private void savePlaylist(Playlist playlist, String name) {
        if (playlist != null && name != null && !"".equals(name)) {
            setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader == null)
                return;
            
            try {
                loader.save(this, name);
                
                setStatus(PlaylistStatus.SAVED);
                
                Intent _new = new Intent();
                
                _new.setAction("com.obmelix.nada.adzan.kids.Audio213727.PlaylistManager.broadcast.PLAYLIST_SAVED");
                _new.addCategory(Intent.CATEGORY_DEFAULT);
                
                _new.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", name);
                
                sendBroadcast(_new);
                
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        
        broadcastError(name, null);
    }
    
    /**
     * Updates the field and stores the name with commit, which writes synchronously, so a
     * readStatus call made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences sp = getSharedPreferences("com.obmelix.nada.adzan.kids.Audio213727.PlaylistManager", MODE_PRIVATE);
        
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            
            if (e != null) {
                e.putString("STATUS", status.name());
                
                e.commit();
            }
        }
    }
    
    /**
     * Adds the file name and playlist id only when they are non-null; receivers tell which step
     * failed from the STATUS extra.
     */
    private void broadcastError(String playlistName, String playlistId) {
        Intent error = new Intent();
        
        error.setAction("com.obmelix.nada.adzan.kids.Audio213727.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        
        error.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS", status.name());
        
        if (playlistName != null)
            error.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", playlistName);
        
        if (playlistId != null)
            error.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        
        sendBroadcast(error);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // a running save is left to finish; anything else in progress is cancelled
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        // A pending or running builder is cancelled whatever the status, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Runs on the IntentService worker thread, one intent at a time, in the order the intents were
     * started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.obmelix.nada.adzan.kids.Audio213727.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                String playlistName = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000
                // ms.
                long maxAge = intent.getLongExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if (playlistName == null || "".equals(playlistName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistName, null);
                }
                else {
                    Playlist p = loadPlaylist(playlistName, maxAge);
                    
                    // Checked after loading, because a CANCEL sets these flags from the main
                    // thread while the load runs; a cancel wins over any playlist that was read.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistName, null);
                    }
                    else if (p != null) {
                        if (p != null) {
                            Intent loaded = new Intent();
                            
                            loaded.setAction("com.obmelix.nada.adzan.kids.Audio213727.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            setPlaylist(p);
                            
                            loaded.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", playlistName);
                            
                            sendBroadcast(loaded);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returned null without a cancel. The STATUS
                        // extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                        // loader itself reported failure.
                        Intent notloaded = new Intent();
                        
                        notloaded.setAction("com.obmelix.nada.adzan.kids.Audio213727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        notloaded.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS", status.name());
                        notloaded.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", playlistName);
                        
                        sendBroadcast(notloaded);
                    }
                }
            }
            else if ("com.obmelix.nada.adzan.kids.Audio213727.PlaylistManager.action.EXPAND".equals(action)) {
                // Builds a new playlist that keeps the loaded one's id, name, title, author,
                // description and category, with tracks from four string-array resources whose ids
                // come from the extras; with no loaded playlist it ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;

                Playlist p = loadedPlaylist;
                
                if (p != null) {
                    // Kept so the error broadcasts below can name the playlist.
                    String id = p.id;
                    
                    int filesResId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID", 0);
                    int labelsResId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int labelExtrasResId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String newPlaylistName = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
                    
                    // Needs SAVE_AFTER_EXPANDING set and a name that is not the empty string; a
                    // null name passes this test and then ends in savePlaylist's ERROR_SAVING.
                    boolean save = false;
                    
                    if (!"".equals(newPlaylistName) &&
                        intent.getBooleanExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        save = true;
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    }
                    else if (p != null) {
                        Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(p.id, p.name);
                            
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] labels = res.getStringArray(labelsResId);
                                String[] labelExtras = res.getStringArray(labelExtrasResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                expander.title = p.title;
                                expander.author = p.author;
                                expander.description = p.description;
                                expander.category = p.category;
                                
                                newPlaylist = expander.addTracks(files, labels, labelExtras, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancel from onStartCommand during the build is checked first, so a
                    // playlist that was still built is dropped instead of published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (newPlaylist != null) {
                            Intent expanded = new Intent();
                            
                            expanded.setAction("com.obmelix.nada.adzan.kids.Audio213727.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Replaced before the broadcast is sent, so a receiver that calls
                            // getPlaylist gets the new playlist.
                            setPlaylist(newPlaylist);
                            
                            expanded.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            
                            sendBroadcast(expanded);
                        }
                        
                        // Runs after the PLAYLIST_EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, newPlaylistName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.obmelix.nada.adzan.kids.Audio213727.PlaylistManager.action.SAVE".equals(action)) {
                // Writes whatever loadedPlaylist holds; savePlaylist reports ERROR_SAVING when
                // that is null or the name is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.obmelix.nada.adzan.kids.Audio213727.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An IntentService queues intents and handles them one by one, so a CANCEL would reach
        // onHandleIntent only after the work it should stop. Checking here, on the main thread as
        // the intent arrives, flags and cancels the running loader and builder at once.
        if (intent != null && "com.obmelix.nada.adzan.kids.Audio213727.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            
            if (expander != null)
                expander.cancel();
            
            // Asks the service to stop; when it does, onDestroy cancels whatever is still loading
            // or building.
            stopSelf();
        }
        
        // The CANCEL intent is still passed on, so it is queued as well and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
