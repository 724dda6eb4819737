/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist and checks its age, EXPAND builds a new playlist from the current one plus tracks from
 * string-array resources, and SAVE writes the current playlist to a file. The last loaded or
 * expanded playlist lives in a static field, so EXPAND and SAVE work on what an earlier intent
 * produced. Each step writes its status to SharedPreferences before broadcasting, so other
 * components can poll the static status helpers. CANCEL arrives through onStartCommand on the main
 * thread and sets the volatile flags and the loader and builder states that the worker checks
 * after each step.
 */
package com.obmelix.nada.adzan.kids;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio209732_PlaylistManager extends IntentService {
	
	/**
	 * Static so it outlives the service, which IntentService stops once its queue is empty. It is
	 * set on LOAD or EXPAND success and by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	
	public Audio209732_PlaylistManager() {
		super("Audio209732_PlaylistManager");
		// UNKNOWN is held only in memory here. Nothing reaches SharedPreferences until setStatus
		// runs.
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the saved
	 * timestamp is within maxAge. Otherwise it returns null and sets the status to STALE,
	 * NOT_FOUND or ERROR_LOADING, or leaves it at LOADING on cancel or failure. For example, with
	 * maxAge 86400000 and a timestamp two hours old, the age is 7200000, so the result is FRESH. A
	 * maxAge of 0 or less skips the age check.
	 */
	private Playlist loadPlaylist(String audioFilename, long maxAge) {
		this.playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.playlistLoader != null) {
			try {
				// The time is taken before load, so the time spent loading does not count toward
				// the age. A negative age, from a timestamp later than now, counts as STALE.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, audioFilename);
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					long age = now - this.playlistLoader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = this.playlistLoader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
					else this.setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {this.setStatus(PlaylistStatus.NOT_FOUND);}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN if no status was ever persisted. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whatever is set here is what the next SAVE or EXPAND intent works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The playlist must be non-null and the filename non-empty. A failed precondition or an
	 * IOException both end at ERROR_SAVING with an error broadcast. Only success returns early,
	 * after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String audioFilename) {
		if (playlist != null && audioFilename != null && !"".equals(audioFilename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) return;
			try {
				this.playlistLoader.save(this, audioFilename);
				this.setStatus(PlaylistStatus.SAVED);
				
				// Broadcast that we've saved the playlist.
				Intent in = new Intent();
				in.setAction("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.broadcast.PLAYLIST_SAVED");
				in.addCategory(Intent.CATEGORY_DEFAULT);
				in.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", audioFilename);
				sendBroadcast(in);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(audioFilename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value. Callers set the status before broadcasting for that reason.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra reads the status field, so setStatus must run before this call for
	 * receivers to get the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent in = new Intent();
		in.setAction("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.broadcast.ERROR");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) in.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) in.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(in);
	}	
	
	@Override 
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While a save is under way, the loader is left running so the file write is not
		// interrupted.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Each branch sets a working status first (LOADING, EXPANDING or SAVING), then ends with a
	 * final status and a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist result = null;
		if (intent != null) {
			String action = intent.getAction();
			if ("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String audioFilename = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
				long maxAgeInMillis = intent.getLongExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (audioFilename != null && !"".equals(audioFilename)) {
					result = loadPlaylist(audioFilename, maxAgeInMillis);
					// This runs after load because CANCEL is flagged from the main thread while
					// load is in progress. Cancellation wins even when a playlist was read.
					if (this.cancelled || 
							(this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
							(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(audioFilename, null);
						return;
					}
					if (result != null) {
						if (result != null) {
							Intent in = new Intent();
							in.setAction("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.broadcast.PLAYLIST_LOADED");
							in.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							in.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", audioFilename);
							this.sendBroadcast(in);
						}
					}
					else {
						// STATUS tells receivers why nothing was loaded, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						Intent in = new Intent();
						in.setAction("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						in.addCategory(Intent.CATEGORY_DEFAULT);
						in.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS", this.status.name());
						in.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", audioFilename);
						this.sendBroadcast(in);
					}
					return;
				}
				// Reached only when the filename extra is missing or empty.
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(audioFilename, null);
			}
			else if ("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// The four resource ids default to 0, which is not a valid resource id.
					// getStringArray throws Resources.NotFoundException for it, so callers must
					// supply all four.
					int filesResId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String audioFilename = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(audioFilename)) 
						saveAfterExpanding = intent.getBooleanExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// A cancel received before building starts skips the build, so result stays
					// null.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							this.playlistExpander = 
								new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (this.playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.playlistExpander.description = playlist.description;
								this.playlistExpander.category = playlist.category;
								this.playlistExpander.author = playlist.author;
								this.playlistExpander.title = playlist.title;
								// The copied metadata keeps the expanded playlist's id, name and
								// descriptive fields equal to the current one's. Only the tracks
								// are added.
								result = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This is checked before result, so a build cancelled midway is never
					// published as the current playlist.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					if (result != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						/* Broadcast that we've expanded the playlist. */
						if (result != null) {
							Intent in = new Intent();
							in.setAction("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							in.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							in.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID", result.id);
							this.sendBroadcast(in);
						}
						/* End broadcast. */
						if (saveAfterExpanding) this.savePlaylist(result, audioFilename);
						return;
					}
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				// Reached when no current playlist exists, so LOAD or setCurrentPlaylist must come
				// before EXPAND.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}
			else if ("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				String audioFilename = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
				// Saves the static playlist, which may come from an earlier LOAD, an earlier
				// EXPAND or setCurrentPlaylist.
				savePlaylist(currentPlaylist, audioFilename);
			}
			else if ("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect while the
	 * worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.obmelix.nada.adzan.kids.Audio209732.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.playlistExpander != null) this.playlistExpander.cancel();
				this.stopSelf();
			}
		}
		// The super call still queues CANCEL, and onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
