/*
 * Runs playlist work on the IntentService worker thread, one request at a time: loading a playlist
 * file, expanding the cached playlist with tracks from string-array resources, and saving it back
 * to a file. Each step records a status both in the volatile status field and in private
 * SharedPreferences, so other components can poll it through readStatus and the helpers built on
 * it, while results arrive as broadcasts. The loaded or expanded playlist is kept in a static
 * field that outlives the service instance, and both expand and save act on it, so a load (or
 * setCurrentPlaylist) must come first for either to do useful work. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the running loader or expander before the queued
 * intent reaches onHandleIntent.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread.
 */
public class Audio209706_PlaylistManager extends IntentService {

	// action codes
	private static final String ACTION_LOAD = "com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.action.SAVE";
	/**
	 * Unlike the three other actions this one is public, so clients can send a cancel request
	 * directly.
	 */
	public static final String ACTION_CANCEL = "com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.action.CANCEL";
	

	// extras
	public static final String EXTRA_STATUS = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Maximum allowed age of a loaded file in milliseconds; zero or a negative value turns the age
	 * check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS";

	
	// shared prefs key
	private static final String PREFS = "com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager";
	/**
	 * Holds a PlaylistStatus constant name; readStatus passes it to valueOf, so only enum names
	 * may be written under this key.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	
	// broadcast intents
	public static final String BROADCAST_PLAYLIST_LOADED = "com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.obmelix.nada.adzan.kids.Audio209706.PlaylistManager.broadcast.ERROR";
	

	
	private static Playlist currentPlaylist;  // cached for the lifetime of the process
	/**
	 * Written on the worker thread but read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	
	
	/**
	 * Set only by a cancel request in onStartCommand; it is checked after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; error and not-loaded broadcasts
	 * report it as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	
	/**
	 * Reads the persisted status rather than the field, so any component with a context can call
	 * it; gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Replaces the cached playlist that the next expand or save request will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio209706_PlaylistManager() {
		super("Audio209706_PlaylistManager");
		
		
	}

	
	
	@Override
	public void onCreate() {
		super.onCreate();

		
	}


	@Override
	public void onDestroy() {
		// A loader that is loading or saving is marked cancelled when the service is destroyed,
		// except while status is SAVING, when the write is left to finish; a pending or running
		// expander is cancelled as well.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	
	/**
	 * Returns a playlist only when the file is read without cancellation or failure and is fresh
	 * enough; otherwise returns null, setting STALE, NOT_FOUND or ERROR_LOADING where one of those
	 * causes applies.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long milliseconds = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = milliseconds - loader.timestamp;
					// With the default one-day limit, a file stamped 90,000,000 ms before now has
					// age 90,000,000 > 86,400,000 and is STALE; a timestamp in the future gives a
					// negative age and is STALE too.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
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
	 * Writes the playlist through a loader built around it and broadcasts PLAYLIST_SAVED with the
	 * filename; a null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// save
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio209706_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here skips the error handling below, which every other path falls
				// through to.
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows
	 * is sent.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field for EXTRA_STATUS, so setStatus must be called first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio209706_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio209706_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio209706_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// A cancel received during the load shows up in the cancelled flag or as a
					// loader marked CANCELLED by onStartCommand; either way the result is dropped
					// below.
					Playlist playlist = loadPlaylist(filename, maxAge);
					// check for stop load
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// broadcast
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is cached statically because the broadcast carries
								// only the filename; receivers fetch it with getCurrentPlaylist.
								currentPlaylist = playlist;
								i.putExtra(Audio209706_PlaylistManager.EXTRA_FILENAME, filename);
								sendBroadcast(i);
							}
						} else {
							// Sent when the load gave no playlist, with the status naming the
							// cause, such as STALE or NOT_FOUND.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(Audio209706_PlaylistManager.EXTRA_STATUS, status.name());
							i.putExtra(Audio209706_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the cached playlist; without one it ends in
				// ERROR_EXPANDING with no id in the error broadcast.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;

					// get extras
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one does not, and savePlaylist
					// then reports ERROR_SAVING after the expansion.
					final boolean saveAfterExpand = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// check for cancellation before expanding
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (expander != null) {
									// Each id must name a string-array resource; a missing extra
									// leaves id 0, which getStringArray rejects with
									// Resources.NotFoundException.
									final String[] audioUrls = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Metadata is copied from the cached playlist so the built
									// playlist keeps its id, name, description, author, title and
									// category and only gains tracks.
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.title = playlist.title;
									expander.category = playlist.category;

									// The four arrays go to addTracks together as parallel
									// per-track data.
									newPlaylist = expander.addTracks(audioUrls, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// check for stop expand
					if (expander != null && expander.isCancelled()) {
						// A cancel during the build wins over its result, which is then neither
						// cached nor broadcast.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// broadcast
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (newPlaylist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the cache, so a later save
								// request writes the expanded version.
								currentPlaylist = newPlaylist;
								i.putExtra(Audio209706_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
								sendBroadcast(i);
							}

							// check if save then do it
							if (saveAfterExpand) {
								// Saving runs in the same request after the EXPANDED broadcast, so
								// receivers see expanded before saved.
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and turns a null cache or filename into a save
				// error.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// another request is still being handled; the cancel intent is still queued and later
		// reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
		
	

}
