/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome by broadcast. Loading and saving go through a
 * Playlist.PlaylistLoader. Expanding rebuilds the current playlist with a Playlist.PlaylistBuilder
 * from four string-array resources. The resulting playlist is kept in a static field that other
 * code reads and sets through the static accessors. Each phase is written to a status field and to
 * private shared preferences, so the static queries work from any context. A CANCEL intent is
 * acted on in onStartCommand on the main thread, so it can mark the loader or builder in use as
 * cancelled while the worker is still running.
 */
package com.obmelix.nada.adzan.kids;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio209693_PlaylistManager extends IntentService {
	
	/**
	 * onHandleIntent picks its branch by these action strings. ACTION_CANCEL takes effect in
	 * onStartCommand instead, so it does not wait behind earlier queued intents.
	 */
	static final String ACTION_LOAD = "com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.action.CANCEL";
	/**
	 * Every result broadcast is sent with CATEGORY_DEFAULT. Error broadcasts carry the status name
	 * in EXTRA_STATUS, plus the filename or playlist id when these are known.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 hours: 24 * 3,600,000 ms = 86,400,000 ms.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600000L;
	
	/**
	 * The status is kept in this preferences file so static queries from other components see the
	 * last phase even when no service instance exists.
	 */
	private static final String PREF_FILE_NAME = "com.obmelix.nada.adzan.kids.Audio209693.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";
	
	/**
	 * Static, so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty. It is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public Audio209693_PlaylistManager() {
		super("Audio209693_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// An in-flight load or save is stopped by setting the loader state directly, except while
		// the status is SAVING, so a save can finish. A pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the intent is queued, so it reaches the loader or builder that
		// onHandleIntent is using. The intent still goes to super and later reaches the empty
		// CANCEL branch.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// loadPlaylist then moves the status on to FRESH, STALE, NOT_FOUND or
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation from the flag, the loader or a builder discards the result and
				// reports CANCELLED_LOADING.
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so receivers that
							// call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							loaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loaded);
						}
					} else {
						// A null playlist comes from a stale, missing or unreadable file, or from
						// a loader that failed without an exception. The status name is sent so
						// receivers can tell these apart.
						Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoaded);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding needs a current playlist. It builds a new playlist with the same id
				// and name, and tracks taken from resource arrays.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					// A missing extra leaves the resource id at 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only a non-empty filename allows saving afterwards. A null filename still
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						expandedPlaylist = null;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in the field before building, so
							// onStartCommand or onDestroy can cancel it while the build is
							// running.
							playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// carry the old playlist's details over to the expanded one
								Playlist.PlaylistBuilder expander = playlistExpander;
								expander.description = oldPlaylist.description;
								expander.source = oldPlaylist.source;
								expander.category = oldPlaylist.category;
								expander.title = oldPlaylist.title;
								expander.author = oldPlaylist.author;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// Cancellation is checked before the null result, so a cancelled build reports
					// CANCELLED_EXPANDING whatever build returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						final Intent expanded = new Intent();
						expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(expanded);
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static playlist holds. If it is null, the result is
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only if the load finished without cancellation or failure and the file is
	 * fresh. The time now is taken before the load, so time spent loading does not add to the age.
	 * For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the status
	 * becomes STALE and the method returns null. A timestamp in the future gives a negative age
	 * and also counts as stale. A maxAge of 0 or less turns the check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. Otherwise
	 * playlistLoader is replaced by one wrapping the playlist, so a cancel or onDestroy acts on
	 * this save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (!(playlist == null || filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent saved = new Intent();
					saved.setAction(BROADCAST_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(saved);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status comes from the field, so callers set it before calling this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
	
	/**
	 * The field is updated first because broadcasts read it. commit writes synchronously, so
	 * getStatus reads the new value as soon as this method returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS_KEY, newStatus.name());
				edit.commit();
			}
		}
	}
}
