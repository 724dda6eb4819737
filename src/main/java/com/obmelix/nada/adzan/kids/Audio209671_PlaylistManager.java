/*
 * Runs playlist work on the IntentService worker thread: loading from a file, expanding the
 * current playlist with tracks from resource arrays, and saving it, with each outcome reported by
 * a broadcast. Every status change goes both into a field and into shared preferences, so other
 * components can read the state through the static is/get helpers. The static current playlist is
 * what expand and save work on, and a successful load or expand replaces it. A CANCEL intent is
 * handled in onStartCommand on the main thread, so its flags reach a job that is already running.
 */
package com.obmelix.nada.adzan.kids;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.obmelix.nada.adzan.kids.Playlist.PlaylistBuilder;
import com.obmelix.nada.adzan.kids.Playlist.PlaylistLoader;
import com.obmelix.nada.adzan.kids.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio209671_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds the persisted status under the key "STATUS"; setStatus writes it
	 * and getStatus reads it.
	 */
	private static final String PREFS_NAME = "com.obmelix.nada.adzan.kids.Audio209671.PlaylistManager";

	// intent actions
	private static final String ACTION_LOAD = "com.obmelix.nada.adzan.kids.Audio209671.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.obmelix.nada.adzan.kids.Audio209671.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.obmelix.nada.adzan.kids.Audio209671.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.obmelix.nada.adzan.kids.Audio209671.PlaylistManager.action.CANCEL";

	// broadcasts
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obmelix.nada.adzan.kids.Audio209671.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.obmelix.nada.adzan.kids.Audio209671.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obmelix.nada.adzan.kids.Audio209671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.obmelix.nada.adzan.kids.Audio209671.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.obmelix.nada.adzan.kids.Audio209671.PlaylistManager.broadcast.ERROR";

	// extras
	private static final String EXTRA_FILENAME = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	// state
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent. LOAD checks it after loading and EXPAND checks it before
	 * building.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the loader finishes without being cancelled or failing, and the
	 * file is fresh. Otherwise it returns null and leaves status as STALE, NOT_FOUND or
	 * ERROR_LOADING, or unchanged at LOADING if the loader was cancelled or failed. For example,
	 * with maxAgeMillis 86400000 a timestamp 2 hours old gives an age of 7200000, which is FRESH,
	 * while one 25 hours old is STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist pl = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from when the request began and not
				// from when reading finished.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;

					// 0 or less = never stale
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						pl = loader.getPlaylist(this);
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

		return pl;
	}

	/**
	 * Works from any ContextWrapper, and a missing key yields UNKNOWN. PlaylistStatus.valueOf
	 * throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			s = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return s;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Empty or null input gives ERROR_SAVING plus an error broadcast. A successful write gives
	 * SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if ((pl == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(pl);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// broadcast
				Intent i = new Intent();

				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);

				sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, so callers must call setStatus before
	 * calling this.
	 */
	private void broadcastError(final String filename, final String pID) {
		Intent i = new Intent();

		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (pID != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, pID);
		}

		sendBroadcast(i);
	}

	/**
	 * These helpers read the persisted status and not the instance field, which lets code outside
	 * the service query it.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = getStatus(cw);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = getStatus(cw);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	public Audio209671_PlaylistManager() {
		super("Audio209671_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is in the middle of a save is not marked cancelled when the service is
		// destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which lets a job already running in
		// onHandleIntent observe the cancel flags.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still queued by super, and onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist pl = null;
				setStatus(PlaylistStatus.LOADING);

				// extract params
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, which is 24 hours; a value of 0 or less disables the
				// staleness check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else { // file not null
					pl = loadPlaylist(filename, maxAgeMillis);

					// A cancel on the expander also counts here, since expander may remain from an
					// earlier EXPAND.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else { // not cancelled
						if (pl != null) {
							if (pl != null) {
								Intent i = new Intent();

								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = pl; // set global current

								i.putExtra(EXTRA_FILENAME, filename);

								sendBroadcast(i);
							}
						} else { // broadcast not loaded
							Intent i = new Intent();

							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing loaded.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist pl = null;
				setStatus(PlaylistStatus.EXPANDING);

				// validate current playlist
				Playlist oldPlaylist = currentPlaylist;
				String plID = null;

				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else { // oldPlaylist != null
					// ID is used to broadcast errors
					plID = oldPlaylist.id;

					// extract params
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else {
						if ((oldPlaylist != null)) {
							Resources r = this.getResources();
							if (r != null) {
								expander = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
								if (expander != null) {
									String files[] = r.getStringArray(filesResId);
									String titles[] = r.getStringArray(titlesResId);
									String descriptions[] = r.getStringArray(descriptionsResId);
									String trackTypes[] = r.getStringArray(trackTypesResId);

									// expand
									expander.description = oldPlaylist.description;
									expander.title = oldPlaylist.title;
									expander.author = oldPlaylist.author;
									expander.category = oldPlaylist.category;
									// The four arrays are passed in the same order, and the
									// builder pairs them by index.
									pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// cancelled while expanding?
					if ((expander != null) && expander.isCancelled()) {
						// The check runs even when nothing was built, so a cancel seen by the
						// builder takes priority over reporting an expand error.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plID);
					} else {
						if (pl != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (pl != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast is sent, so
								// receivers calling getCurrentPlaylist see the expanded version.
								currentPlaylist = pl; // set global current
								i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								sendBroadcast(i);
							}

							if (saveAfterExpanding) {
								// Saving moves the status on through SAVING to SAVED or
								// ERROR_SAVING, which overwrites EXPANDED.
								savePlaylist(pl, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, plID);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If no playlist is current, savePlaylist's guard reports ERROR_SAVING together
				// with the given filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
}
