/*
 * Runs playlist work on the background worker of an IntentService: loading a saved playlist file,
 * expanding the current playlist from string-array resources, and saving it to a file. Each step
 * records a PlaylistStatus in a field and in private shared preferences, so other components can
 * poll it through the static readStatus helpers, and each outcome is announced by broadcast. The
 * loaded or expanded playlist lives in a static field shared across the process. A CANCEL intent
 * is acted on in onStartCommand on the main thread, which flags the loader and builder that the
 * worker checks after each step.
 */
package com.obmelix.nada.adzan.kids;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio209676_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read these from the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent and never cleared in this class; LOAD and EXPAND both check it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance; EXPAND reads it as its source and replaces it
	 * with the expanded result.
	 */
	private static Playlist current;
	
	public Audio209676_PlaylistManager() {
		super("Audio209676_PlaylistManager");
	}

	static Playlist getCurrent() {
		return current;
	}
	
	/**
	 * Returns a playlist only when the file's timestamp is within maxAgeMillis; a value of zero or
	 * less turns the age check off. Example: a one-day limit of 86400000 and a file saved two
	 * hours earlier gives age 7200000, so FRESH. A timestamp in the future makes age negative and
	 * counts as STALE. A cancelled or failed load returns null without changing the status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playList = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) { return null; }
		try {
			// Taken before loading so the time spent reading the file is not counted in the age.
			long timeNow = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.hasFailed()) { return null; }
			long age = timeNow - loader.timestamp;
			if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
				playList = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playList;
	}
	
	/**
	 * Reads the shared preferences rather than the field, so callers get the last status even when
	 * no service instance exists; UNKNOWN when nothing was stored. valueOf throws if the stored
	 * text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}
	
	static void setCurrent(Playlist playlist) {
		current = playlist;
	}
	
	/**
	 * A null playlist or a null or empty fileName goes straight to ERROR_SAVING. On success it
	 * returns after the PLAYLIST_SAVED broadcast; an IOException falls through to the error path.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && (! fileName.equals(""))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) { return; }
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so the stored status is already in place when the broadcast
	 * that follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field as an extra, so callers set the failure status first.
	 */
	private void broadcastError(String fileName, String playListID) {
		Intent intent = new Intent();
		intent.setAction("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) { intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", fileName); }
		if (playListID != null) { intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID", playListID); }
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is not flagged while the status is SAVING; otherwise a loader that is still
		// loading or saving is marked CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		String action = intent.getAction();
		if ("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
			// The default limit of 86400000 ms is one day.
			long maxAgeMillis = intent.getLongExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			Playlist playList;
			if ((fileName == null) || (fileName.equals(""))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			playList = loadPlaylist(fileName, maxAgeMillis);
			// Checked after loading because a CANCEL can arrive from the main thread mid-load;
			// cancellation wins over any result.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (playList != null) {
				if (playList != null) {
					Intent i = new Intent();
					i.setAction("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					current = playList;
					i.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(i);
				}
			} else {
				// The status sent here is whatever loadPlaylist left, such as STALE or NOT_FOUND,
				// or still LOADING when the loader failed.
				Intent i = new Intent();
				i.setAction("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(i);
			}
		} else if ("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playList;
			// Read once so the rest of the expansion uses one source, even if setCurrent is called
			// meanwhile.
			Playlist source = current;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playListID = source.id;
			// Each resource ID defaults to 0, which getStringArray rejects with
			// Resources.NotFoundException.
			int filesResID = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResID = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResID = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResID = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding = false;
			// A null fileName passes this test, and savePlaylist then reports ERROR_SAVING.
			if ( ( ! ("".equals(fileName)) ) && intent.getBooleanExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
				saveAfterExpanding = true;
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				playList = null;
			} else if (source != null) {
				playList = null;
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistBuilder(source.id, source.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descriptions = res.getStringArray(descriptionsResID);
						String[] trackTypes = res.getStringArray(trackTypesResID);
						// Metadata comes from the source playlist; only the tracks come from the
						// resource arrays.
						expander.title = source.title;
						expander.category = source.category;
						expander.author = source.author;
						expander.description = source.description;
						playList = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			} else {
				playList = null;
			}
			// A builder cancelled from onStartCommand overrides any playlist it built.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playListID);
				return;
			}
			if (playList != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (playList != null) {
					Intent i = new Intent();
					i.setAction("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// current is replaced before the optional save, so the save writes the
					// expanded playlist.
					current = playList;
					i.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID", playList.id);
					sendBroadcast(i);
				}
				if (saveAfterExpanding) {
					savePlaylist(playList, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playListID);
			}
		} else if ("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// current may be null here, which savePlaylist turns into ERROR_SAVING and an error
			// broadcast.
			savePlaylist(current, intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME"));
		} else if ("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.action.CANCEL".equals(action)) {
			// Nothing to do here; cancelling is handled in onStartCommand.
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
	 * builder while the worker is still busy. The intent is still passed to super, and the worker
	 * later handles it as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.obmelix.nada.adzan.kids.Audio209676.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				if (expander != null) {  expander.cancel(); }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
