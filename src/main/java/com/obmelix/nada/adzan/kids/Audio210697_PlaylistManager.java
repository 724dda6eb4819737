/*
 * Handles load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast with the default category. Every step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through readStatus and the is* helpers. A load reads a file with a PlaylistLoader and keeps
 * it only if its timestamp is recent enough. An expand builds a new Playlist from the current one
 * plus four string-array resources, and can save it afterwards. The result lives in a static field
 * shared across instances, while cancel requests arrive on the main thread through onStartCommand
 * and flag the loader and builder in use.
 */
package com.obmelix.nada.adzan.kids;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves playlists.
 */
public class Audio210697_PlaylistManager extends IntentService {

  /** Intent to load a playlist file */
  private static final String ACTION_LOAD = 
    "com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.action.LOAD";
  /** Intent to save the current playlist to a specified file */
  private static final String ACTION_SAVE = 
    "com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.action.SAVE";
  /** Intent to expand the current playlist using the specified resources */
  private static final String ACTION_EXPAND = 
    "com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.action.EXPAND";
  /** Intent to cancel loading/expansion/saving of the playlist */
  private static final String ACTION_CANCEL = 
    "com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.action.CANCEL";
  /** Broadcast that the playlist has been loaded */
  private static final String BROADCAST_PLAYLIST_LOADED =
    "com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.broadcast.PLAYLIST_LOADED";
  /** Broadcast that the playlist could not be loaded */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  /** Broadcast that the playlist has been expanded */
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  /** Broadcast that an error occurred during playlist loading/expansion/saving */
  private static final String BROADCAST_ERROR =
    "com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.broadcast.ERROR";
  /** Broadcast that the current playlist has been saved */
  private static final String BROADCAST_PLAYLIST_SAVED =
    "com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Keys for extras in incoming requests and outgoing broadcasts; MAX_AGE is a long in
   * milliseconds that defaults to 86400000 (24 hours) when absent.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
    "com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS =
    "com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILENAME =
    "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME";
  /**
   * The caller must supply all four resource ids for an expand, because a missing one reads as 0
   * and getStringArray then throws Resources.NotFoundException.
   */
  private static final String EXTRA_FILES_RES_ID =
    "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    "com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID =
    "com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Keeping the status in preferences lets any ContextWrapper read it without binding to this
   * service, and it outlives the service instance.
   */
  private static final String PLAYLISTMANAGER_PREFS_NAME = 
    "com.obmelix.nada.adzan.kids.Audio210697.PlaylistManager";
  private static final String PREFS_STATUS_KEY = "STATUS";

  // Most recently loaded or expanded playlist
  private static Playlist currentPlaylist = null;

  /**
   * These fields are volatile because onHandleIntent writes them on the worker thread while
   * onStartCommand and onDestroy read them on the main thread; cancelled is set in onStartCommand
   * and never cleared by this class.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  /**
   * These hold the loader and builder of the latest operation, so a cancel can reach whichever one
   * is running.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistBuilder expander;
  
  /**
   * Returns the current playlist, which is the most recent one loaded or
   * expanded, or <code>null</code> if neither one has run yet.
   * 
   * @return the current loaded/expanded playlist
   */
  static Playlist getCurrentPlaylist() {
    // The field is static and unsynchronized, so every instance in the process shares it and it
    // survives the service being destroyed.
    return currentPlaylist;
  }

  /**
   * Returns the status (e.g. loading, expanding, etc.) of the last action run
   * by the Audio210697_PlaylistManager.
   * 
   * @param context
   * @return the Audio210697_PlaylistManager's status
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // When nothing has been stored yet, the result falls back to UNKNOWN.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
      String statusString = prefs.getString(PREFS_STATUS_KEY, 
          PlaylistStatus.UNKNOWN.name());
      // Values are written only by setStatus as enum names, so valueOf gets a valid constant name.
      result = PlaylistStatus.valueOf(statusString);
    }
    return result;
  }

  /**
   * Replaces the current playlist with a new one.
   * 
   * @param playlist the new Playlist
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns true if the Audio210697_PlaylistManager is in the process of expanding a
   * playlist.
   * 
   * @param context
   * @return the status
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns true if the Audio210697_PlaylistManager is in the process of loading or
   * expanding a playlist.
   * 
   * @param context
   * @return the status
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    // Preferences are read once, so both comparisons test the same snapshot.
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns true if the Audio210697_PlaylistManager is in the process of saving or
   * expanding a playlist.
   * 
   * @param context
   * @return the status
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }
  
  public Audio210697_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio210697_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // Cancel loading/expanding operations in progress; saving is left to finish
    if (status != PlaylistStatus.SAVING
        && playlistFile != null
        && (playlistFile.isLoading() || playlistFile.isSaving())) {
      // The state field is set directly, the same way onStartCommand marks a loader cancelled.
      playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      // Actions that match none of the branches are ignored.
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            86400000L);
        // A null or empty filename skips loading and reports ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // A cancel can show up as the flag, the loader's state or a leftover cancelled builder;
          // any of them overrides whatever status loadPlaylist set.
          if (!cancelled
              && (playlistFile == null || !playlistFile.isCancelled())
              && (expander == null || !expander.isCancelled())) {
            // A null playlist leaves the status set by loadPlaylist (NOT_FOUND, STALE,
            // ERROR_LOADING, or still LOADING if the loader failed without throwing), and that
            // name is sent in the NOT_LOADED broadcast.
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before the broadcast so receivers calling
                // getCurrentPlaylist see it; the status stays FRESH.
                setCurrentPlaylist(playlist);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.sendBroadcast(broadcastIntent);
              }
            } else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              this.sendBroadcast(broadcastIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Expansion always starts from the current playlist; without one the error broadcast
        // carries neither filename nor id.
        Playlist source = getCurrentPlaylist();
        if (source != null) {
          Resources resources = null;
          String playlistId = source.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test because "".equals(null) is false, so savePlaylist
          // receives null and reports ERROR_SAVING.
          boolean saveAfterExpanding = 
          	!"".equals(filename) && intent.getBooleanExtra(
            EXTRA_SAVE_AFTER_EXPANDING, false);
          // A cancel received earlier by this instance stops any new expansion.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
          } else if (source != null
                  && (resources = getResources()) != null) {
            // The builder goes into the field before addTracks and build run, so a cancel arriving
            // meanwhile can call expander.cancel().
            expander = new Playlist.PlaylistBuilder(source.id, source.name);
            if (expander != null) {
              final String[] files = resources.getStringArray(
                  filesResId);
              final String[] titles = resources.getStringArray(
                  titlesResId);
              final String[] descriptions = resources.getStringArray(
                  descrsResId);
              final String[] trackTypes = resources.getStringArray(
                  typesResId);
              // The builder's constructor takes only id and name, so the remaining metadata is
              // copied here.
              expander.title = source.title;
              expander.author = source.author;
              expander.description = source.description;
              expander.category = source.category;
              playlist = expander
                  .addTracks(files, titles, descriptions, trackTypes)
                  .build();
            }
          }

          // If the user cancelled the operation, broadcast the attempted
          // playlist's id with the cancelled status
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            // EXPANDED is broadcast before any save, which then moves the status on to SAVING and
            // SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, (String)null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // A null current playlist or a missing filename ends in ERROR_SAVING inside savePlaylist.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(), 
            intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Execute any cancel request here instead of onHandleIntent() so that it
    // takes effect while an operation is still in progress
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // The flag is sticky, so every later load or expand handled by this instance is reported as
      // cancelled.
      cancelled = true;
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf() without a start id ends the service; onDestroy runs and queued requests are
      // dropped.
      stopSelf();
    }
    // The superclass still queues the cancel intent, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile != null) {
      try {
        // The time is taken before load, so load time does not count toward age. With maxAge
        // 86400000 and a file stamped 90000000 ms ago, age exceeds the limit: STALE, null result.
        final long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
          final long age = now - playlistFile.timestamp;
          // A maxAge of 0 or less disables the age check; otherwise a timestamp in the future
          // (negative age) is treated as stale.
          if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
            playlist = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist source, String filename) {
    if (source != null && filename != null
        && !"".equals(filename)) {
      // SAVING is set again here because the expand path calls this directly.
      setStatus(PlaylistStatus.SAVING);
      // The field now points at the saving loader, which onDestroy leaves alone while the status
      // is SAVING.
      playlistFile = new Playlist.PlaylistLoader(source);
      try {
        if (playlistFile != null) {
          playlistFile.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          this.sendBroadcast(broadcastIntent);
          // This return is the only way to skip the error path.
          return;
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // This is reached on null source, null or empty filename, or an IOException while saving.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus status) {
    // The field is updated first because broadcastError reads it for EXTRA_STATUS.
    this.status = status;
    SharedPreferences prefs = this.getSharedPreferences(
        PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(PREFS_STATUS_KEY, status.name());
        // commit() writes synchronously on the worker thread, so the status is stored before any
        // broadcast that follows.
        prefsEditor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status name tells receivers which failure or cancel occurred.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.sendBroadcast(broadcastIntent);
  }
  
}
