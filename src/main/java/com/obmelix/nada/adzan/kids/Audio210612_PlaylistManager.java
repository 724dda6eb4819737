package com.obmelix.nada.adzan.kids;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for loading, saving and expanding Playlists. This runs as an
 * IntentService, so it stops itself whenever its request is completed.
 */
public class Audio210612_PlaylistManager extends IntentService {
	
	// current playlist
	private static Playlist currentPlaylist;
	
	// helpers
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	// if CANCEL received...
	private volatile boolean cancelled;
	
	public Audio210612_PlaylistManager() {
		super("Audio210612_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Load a playlist from file, updating the status. Returns null when
	 * the playlist is not found, stale or can't be read.
	 * 
	 * @param filename
	 * @param maxAge
	 * @return
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load() so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed loader returns null without changing the status, so the
				// caller's LOADING status stays in place.
				if (loader.isCancelled() || loader.hasFailed()) {
					// no playlist is read in this case
				} else {
					// if the age is within specified max age, use it...
					// If "maxAge" is not above zero, then ignore age...
					long age = now - loader.timestamp;
					// With the default maxAge of 86400000 ms (24 hours), a file stamped 25 hours
					// ago is STALE. A stamp in the future gives a negative age and is also STALE.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// if more than maxAge, or for some odd reason
						// the last modified is in the future, the playlist 
						// is considered to be stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnf) {
				// no playlist or error. Caller handles...
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			context.getSharedPreferences("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}
	
	/**
	 * Saves the specified playlist. When successful, the filename
	 * is broadcast. Otherwise, an error status is set and broadcast.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent bcast = new Intent();
			bcast.setAction("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			bcast.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(bcast);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = 
			getSharedPreferences("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				// commit() writes synchronously, so the static getStatus callers see the new value
				// as soon as this returns.
				ed.commit();
			}
		}
	}
	
	private void broadcastError(
			String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so setStatus must be called before this method for the broadcast to
		// carry the current status.
		bcast.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bcast.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			bcast.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bcast);		
	}
	
	static boolean isExpanding(ContextWrapper prefsContext) {
		return getStatus(prefsContext) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper prefsContext) {
		boolean loading = false;
		PlaylistStatus status = getStatus(prefsContext);
		switch (status) {
		case LOADING:
		// EXPANDING counts as loading here and as saving in isSaving.
		case EXPANDING:
			loading = true;
			break;
		default:
			break;
		}
		return loading;
	}
	
	static boolean isSaving(ContextWrapper prefsContext) {
		boolean saving = false;
		PlaylistStatus status = getStatus(prefsContext);
		switch (status) {
		case SAVING:
		case EXPANDING:
			saving = true;
			break;
		default:
			break;
		}
		return saving;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while a save is in progress.
		if (status != PlaylistStatus.SAVING &&
			loader != null && 
			(loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// If the expander is still running, or it is "paused", 
		// then the expand is cancelled at this point.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		String action, filename;
		int filesResId, titlesResId, descriptionsResId, typesResId;
		long maxAge;
		boolean autoSave;

		if (intent != null) {
			// the intent action
			action = intent.getAction();
						
			if ("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Extra keys lack the Audio210612 segment that the action names have, so receivers
				// must use these exact strings.
				filename = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
				maxAge = intent.getLongExtra(
						"com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					if (cancelled	|| 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						// cancelled - broadcasts CANCELLED ERROR
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Broadcast whether or not a playlist was loaded.
						if (playlist != null) {
							// update the (service) "current playlist"...
							if (playlist != null) {
								Intent bcast = new Intent();
								bcast.setAction("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								// the current playlist is "set statically"; we 
								// use the filename as the result so 
								// listeners can inspect the manager if needed
								bcast.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(bcast);
							}
						} else {
							Intent bcast = new Intent();
							bcast.setAction("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here can be NOT_FOUND, STALE or ERROR_LOADING. It stays
							// LOADING when the loader was cancelled or failed without an
							// exception.
							bcast.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS", status.name());
							bcast.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.action.EXPAND".equals(action)) {
				// expansion of the playlist, if needed
				setStatus(PlaylistStatus.EXPANDING);
				// NOTE: the expanded playlist uses the same ID as
				// its "source" playlist.
				Playlist src = getCurrentPlaylist();
				if (src != null) {
					String srcId = src.id;
					// All four resource ids must be supplied. The default 0 is not a valid
					// resource id, so getStringArray throws Resources.NotFoundException.
					filesResId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesResId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns autoSave off. A missing one leaves it on, and
					// savePlaylist then fails with ERROR_SAVING.
					autoSave = ("".equals(filename)) ? false : 
						intent.getBooleanExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Checked before building, so a CANCEL that arrives before this point skips
					// the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src.id);
					} else if (src != null) {
						Resources res = getResources();
						if (res != null) {
							// The expanded playlist keeps the source id and name, so
							// PLAYLIST_EXPANDED reports the same id as the source.
							expander = new Playlist.PlaylistBuilder(src.id, src.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								expander.title = src.title;
								expander.author = src.author;
								expander.source = src.source;
								expander.description = src.description;
								expander.category = src.category;
								playlist = expander.addTracks(
										files, titles, descriptions, types).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcId);
					} else {
						// In case of successful expansion, we make this the current
						// playlist. Expansions that fail (the expanded
						// result is null) have their status assigned indicating
						// failure
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent bcast = new Intent();
								bcast.setAction("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								bcast.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(bcast);
							}
							if (autoSave) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, srcId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.action.SAVE".equals(action)) {
				// status is set here, prior to saving..
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
				// currentPlaylist may be null here, for example before any LOAD. savePlaylist then
				// sets and broadcasts ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			// CANCEL is acted on here, on the main thread, because onHandleIntent runs queued
			// intents one at a time on a worker thread, so a CANCEL queued there would wait until
			// the running load or expand had finished.
			if ("com.obmelix.nada.adzan.kids.Audio210612.PlaylistManager.action.CANCEL".equals(action)) {
				// mark as cancelled, then tell the loader and
				// expander to cancel themselves
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
