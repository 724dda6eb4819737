/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It keeps the
 * result in a static field that callers share, and reports progress both as a status name in
 * private shared preferences and as broadcasts. LOAD reads a file through PlaylistLoader and
 * treats it as stale past a maximum age. EXPAND builds a new playlist from the current one plus
 * four string-array resources, optionally saving it afterwards. SAVE writes the current playlist.
 * A CANCEL intent is acted on in onStartCommand, and the static status queries let other
 * components check progress by reading the preferences.
 */
package com.obmelix.nada.adzan.kids;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio209683_PlaylistManager extends IntentService {
	/**
	 * Shared with callers. Only a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read
	 * it as their input.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * In-memory copy of the last value passed to setStatus. broadcastError and the not-loaded
	 * broadcast send its name, and onDestroy checks it. It is volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistLoader = null;

	private volatile Playlist.PlaylistBuilder playlistExpander = null;

	/**
	 * Only a CANCEL intent sets this, and nothing in this class clears it, so it holds for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled = false;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the status stored in the given context, indicating if a playlist
	 * is currently loading or expanding.
	 * 
	 * @param context
	 *            The context to check.
	 * @return true if the playlist manager in the given context is currently
	 *         loading or expanding a playlist; otherwise false.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads back what setStatus committed and falls back to UNKNOWN when the key is absent.
	 * valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences myPrefs = context.getSharedPreferences(
				"com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager", MODE_PRIVATE);
		if ((myPrefs != null) && myPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(myPrefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Loads the specified playlist file, unless it is older than the
	 * specified maximum age.
	 * 
	 * @param filename
	 *            The filename; required.
	 * @param maxAgeMs
	 *            The maximum age of the file in milliseconds; no limit if not
	 *            positive.
	 * @return Returns null if the file could not be loaded or is stale;
	 *         otherwise the loaded playlist.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader == null) {
			return null;
		}
		try {
			// The time is taken before the load, so the age is measured from the start of the
			// request rather than from the end of a slow read.
			final long now = System.currentTimeMillis();
			this.playlistLoader.load(this, filename);
			if (this.playlistLoader.isCancelled()
					|| this.playlistLoader.hasFailed()) {
				// On cancel or loader failure it returns null without a new status, so the
				// caller's LOADING stays in place.
				return playlist;
			}
			final long age = now - this.playlistLoader.timestamp;
			// A non-positive maxAgeMs skips the check. For example, with 86400000 and a file
			// stamped 25 hours ago, age is 90000000, which exceeds the limit, so the result is
			// STALE and null. A timestamp in the future gives a negative age and is also stale.
			if ((maxAgeMs > 0) && ((age < 0) || (age > maxAgeMs))) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (final FileNotFoundException e) {
			// FileNotFoundException must be caught before its superclass IOException, or Java
			// rejects the later catch as unreachable.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Saves the playlist to the specified filename.
	 * 
	 * @param playlist
	 *            The playlist to save; required.
	 * @param filename
	 *            The filename to use to store the playlist; required.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// This starts true so that every early break ends in ERROR_SAVING plus an error broadcast,
		// and only a completed save clears it. The do-while(false) acts as a block that break can
		// leave.
		boolean error = true;
		do {
			if ((playlist == null) || (filename == null)
					|| "".equals(filename)) {
				break;
			}
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				error = false;
				setStatus(PlaylistStatus.SAVED);
				final Intent saved = new Intent();
				saved.setAction("com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(saved);
			} catch (final IOException e) {
				e.printStackTrace();
			}
		} while (false);
		// Reached for a null playlist, a null or empty filename, or an IOException. The error
		// broadcast carries the filename even when it is null.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a static getStatus call made after this returns sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus s) {
		status = s;
		final SharedPreferences myPrefs = getSharedPreferences(
				"com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager", MODE_PRIVATE);
		if (myPrefs == null) {
			return;
		}
		final SharedPreferences.Editor preferencesEditor = myPrefs.edit();
		if (preferencesEditor == null) {
			return;
		}
		preferencesEditor.putString("STATUS", s.name());
		preferencesEditor.commit();
	}

	/**
	 * Sends the current status field, so callers set the status first. Filename and playlist id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	public Audio209683_PlaylistManager() {
		super("Audio209683_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is loading is marked cancelled on destroy. While the status is SAVING the
		// loader is left alone, so a save in progress is not cancelled here.
		if ((status != PlaylistStatus.SAVING)
				&& (playlistLoader != null)
				&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null)
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent i) {
		if (i != null) {
			final String action = i.getAction();
			if ("com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = i
						.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAgeMs = i.getLongExtra(
						"com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				Playlist playlist = null;
				do {
					if ((filename == null) || "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
						break;
					}

					playlist = loadPlaylist(filename, maxAgeMs);
					// The loader's cancelled state can be set by onStartCommand or onDestroy from
					// the main thread, so it is checked even when a playlist came back.
					if (cancelled
							|| ((playlistLoader != null) && playlistLoader
									.isCancelled())
							|| ((playlistExpander != null) && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						break;
					}

					if (playlist != null) {
						if (playlist != null) {
							final Intent loaded = new Intent();
							loaded.setAction("com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is replaced before the broadcast, so receivers can
							// read it through getCurrentPlaylist.
							currentPlaylist = playlist;
							loaded.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(loaded);
						}
					} else {
						// The status sent is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
						// or still LOADING when the loader reports failure without throwing.
						final Intent notLoaded = new Intent();
						notLoaded
								.setAction("com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS",
								status.name());
						notLoaded.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(notLoaded);
					}
				} while (false);
			} else if ("com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				String saveFilename = null;
				boolean doSave = false;
				do {
					// This returns rather than breaks, so the second block's broadcasts are
					// skipped.
					if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}

					playlistId = playlist.id;
					// All four resource ids default to 0 when the extra is missing.
					final int filesResId = i
							.getIntExtra(
									"com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = i
							.getIntExtra(
									"com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = i
							.getIntExtra(
									"com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = i
							.getIntExtra(
									"com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					saveFilename = i
							.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
					doSave = false;
					// Saving is only considered when the filename is not empty. A missing filename
					// is null, which passes this test, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(saveFilename)) {
						doSave = i
								.getBooleanExtra(
										"com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						break;
					}

					if (playlist == null) {
						break;
					}
					final Resources resources = getResources();
					if (resources == null) {
						break;
					}
					playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
							playlist.name);
					if (playlistExpander == null) {
						break;
					}
					final String[] files = resources
							.getStringArray(filesResId);
					final String[] titles = resources
							.getStringArray(titlesResId);
					final String[] descriptions = resources
							.getStringArray(descriptionsResId);
					final String[] trackTypes = resources
							.getStringArray(trackTypesResId);

					// The metadata is copied from the source playlist, while the tracks come from
					// the parallel resource arrays.
					playlistExpander.title = playlist.title;
					playlistExpander.author = playlist.author;
					playlistExpander.description = playlist.description;
					playlistExpander.category = playlist.category;
					expandedPlaylist = playlistExpander.addTracks(files, titles,
							descriptions, trackTypes).build();
				} while (false);
				// The second block decides the outcome. A cancelled builder takes priority over a
				// null result, and only a non-null result reaches EXPANDED.
				do {
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						break;
					}

					if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						break;
					}

					setStatus(PlaylistStatus.EXPANDED);

					if (expandedPlaylist != null) {
						final Intent expanded = new Intent();
						expanded.setAction("com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one before receivers are told.
						currentPlaylist = expandedPlaylist;
						expanded.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						sendBroadcast(expanded);
					}

					// The save runs after the expanded broadcast, so the stored status moves on
					// from EXPANDED to SAVED or ERROR_SAVING.
					if (doSave) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
				} while (false);
			} else if ("com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = i
						.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
				// This saves whatever is in the static field; if it is null, the result is
				// ERROR_SAVING with an error broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, before IntentService
			// queues it for the worker, so a cancel takes effect while an earlier intent is still
			// being handled. The CANCEL intent itself still reaches onHandleIntent, where it does
			// nothing.
			if ("com.obmelix.nada.adzan.kids.Audio209683.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
