package com.obmelix.nada.adzan.kids;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.obmelix.nada.adzan.kids.Playlist.PlaylistBuilder;
import com.obmelix.nada.adzan.kids.Playlist.PlaylistLoader;
import com.obmelix.nada.adzan.kids.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Background <code>IntentService</code> for loading, expanding and 
 * saving playlists. Broadcasts messages when the status (loading, etc.) 
 * of the current playlist changes due to one of those actions. The 
 * current status is also kept in SharedPreferences under 
 * <code>STATUS</code>.</p>
 */
public class Audio209669_PlaylistManager extends IntentService {
		
	/** Most recently loaded Playlist.
	 *  @see Playlist
	 */
	private static Playlist loadedPlaylist;	
	
	/** Current state of the current playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Set to <code>true</code> by <code>onStartCommand()</code> when a 
	 *  cancel action arrives, so that <code>onHandleIntent()</code> 
	 *  reports pending load and expand requests as cancelled.
	 */
	private volatile boolean cancelled;

	/** Task for reading or writing a playlist file. */
	private volatile PlaylistLoader loader;
	
	/** Task for expanding the loaded playlist with tracks from resource arrays. */
	private volatile PlaylistBuilder expander;
	
	public Audio209669_PlaylistManager() {
		super("Audio209669_PlaylistManager");
	}
	
	/** @return The most recently loaded Playlist. */
	static Playlist getLoadedPlaylist() { 
		return loadedPlaylist;
	}
	
	/** Called when the load action arrives. Loads the indicated 
	 *  file into a variable of type Playlist as long as the file's not too old.
	 *  @param filename - Name of the playlist file.
	 *  @param maxAgeMillisecs - If the file is older than this many 
	 *                           milliseconds, doesn't try to load it. 
	 *                           If <code>maxAgeMillisecs</code> is zero or 
	 *                           less, there is no age limit.
	 *  @return The loaded playlist or <code>null</code>.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward its
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure without an exception, no status is written here and null is
				// returned, so the caller's LOADING status remains.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long diff = now - loader.timestamp;
					// A timestamp in the future (negative diff) counts as stale unless there is no
					// age limit. With the default limit of 86,400,000 ms, a file written 25 hours
					// ago is STALE.
					if ((maxAgeMillisecs <= 0) || ((diff >= 0) && (diff <= maxAgeMillisecs))) {
						pl = loader.getPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);							
					} else
						writeStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException ffe) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		return pl;
	}

	/** @param caller - a Context or a ContextWrapper.
	 *  @return The status stored in SharedPreferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = caller.getSharedPreferences("com.obmelix.nada.adzan.kids.Audio209669.PlaylistManager", MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) 
		    newStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return newStatus;		
	}

	/** Assigns a value to variable <code>loadedPlaylist</code>. */
	static void setLoadedPlaylist(Playlist pl) { 
		loadedPlaylist = pl;
	}
	
	/** Saves a playlist to a file.
	 * 
	 *  @param pl - The playlist to save.
	 *  @param filename - Name of the playlist file.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean bSavedSuccessfully = false;
		// A null playlist, a null filename or an empty filename skips SAVING and goes straight to
		// ERROR_SAVING with an error broadcast.
		if ((pl != null) && (filename != null) && !"".equals(filename)) {
			// Written before saving so that onDestroy() leaves the save running.
			writeStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(pl);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				bSavedSuccessfully = true;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			if (bSavedSuccessfully) {
				writeStatus(PlaylistStatus.SAVED);
				Intent broadcastSaved = new Intent();
				broadcastSaved.setAction("com.obmelix.nada.adzan.kids.Audio209669.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastSaved.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastSaved);					
			}
		}
		if (!bSavedSuccessfully) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** Writes STATUS to SharedPreferences. 
	 *  @param newStatus - The new value of variable 
	 *                     <code>Audio209669_PlaylistManager.status</code>
	 */
	private void writeStatus(PlaylistStatus newStatus) {
		// The field is updated even when preferences are unavailable, because broadcastError()
		// reads it.
		status = newStatus;
		SharedPreferences myPrefs = getSharedPreferences("com.obmelix.nada.adzan.kids.Audio209669.PlaylistManager", MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if ((myPrefs != null) && (editor = myPrefs.edit()) != null) {
			editor.putString("STATUS", newStatus.name());
			// commit() writes synchronously, so readStatus() from other components sees the new
			// value at once.
			editor.commit();
		}
	}
	
	/** Broadcasts an error message.
	 *  @param filename - name of the playlist file, if applicable
	 *  @param playlistId - the playlist <code>id</code>
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastError = new Intent();
		broadcastError.setAction("com.obmelix.nada.adzan.kids.Audio209669.PlaylistManager.broadcast.ERROR");
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the in-memory status, so writeStatus() must be called before this.
		broadcastError.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastError.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastError.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastError);
	}

	/** @param cxt - a Context or a ContextWrapper.
	 *  @return <code>true</code> iff status == EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper cxt) {
		return readStatus(cxt) == PlaylistStatus.EXPANDING;
	}

	/** @param cxt - a Context or a ContextWrapper.
	 *  @return <code>true</code> iff status == LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cxt) {
		PlaylistStatus newStatus = readStatus(cxt);
		return ((newStatus == PlaylistStatus.LOADING) || (newStatus == PlaylistStatus.EXPANDING));
	}

	/** @param cxt - a Context or a ContextWrapper.
	 *  @return <code>true</code> iff status == SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cxt) {
		PlaylistStatus newStatus = readStatus(cxt);
		return ((newStatus == PlaylistStatus.SAVING) || (newStatus == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left uncancelled when status is SAVING, so a playlist file is not
		// abandoned mid-write.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
			loader.state = LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.obmelix.nada.adzan.kids.Audio209669.PlaylistManager.action.LOAD".equals(action)) {
				//	ACTION_LOAD
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
				// Default is one day: 24*60*60*1000 = 86,400,000 ms, which still fits in an int.
				long maxAgeMillisecs = intent.getLongExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);				
				Playlist pl = null;
				if ((filename != null) && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAgeMillisecs);
					// A cancelled expander left over from an earlier expand also makes this load
					// count as cancelled.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (pl != null) {
							if (pl != null) {
								Intent broadcastLoaded = new Intent();
								broadcastLoaded.setAction("com.obmelix.nada.adzan.kids.Audio209669.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only after a successful,
								// uncancelled load.
								loadedPlaylist = pl;
								broadcastLoaded.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastLoaded);
							}
						} else {
							Intent broadcastNotLoaded = new Intent();
							broadcastNotLoaded.setAction("com.obmelix.nada.adzan.kids.Audio209669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastNotLoaded.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS", status.name());
							broadcastNotLoaded.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastNotLoaded);
						}
					} else {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// No filename given
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.obmelix.nada.adzan.kids.Audio209669.PlaylistManager.action.EXPAND".equals(action)) {
				//	ACTION_EXPAND
				writeStatus(PlaylistStatus.EXPANDING);
				final Playlist pl = loadedPlaylist;
				String playlistId = null;
				if (pl != null) {
					playlistId = pl.id;
					// Each id defaults to 0. getStringArray(0) throws Resources.NotFoundException,
					// so callers must supply all four array ids.
					int filesResId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
					// A missing (null) filename passes this check; savePlaylist() then reports
					// ERROR_SAVING.
					boolean bSaveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else if (pl != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistBuilder(pl.id, pl.name);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
								// Local copy, so a later reassignment of the field cannot swap
								// builders mid-chain.
								PlaylistBuilder currentExpander = expander;
								currentExpander.title = pl.title;
								currentExpander.author = pl.author;
								currentExpander.description = pl.description;
								currentExpander.category = pl.category;
								expandedPlaylist = 
									currentExpander.
										addTracks(filenames, titles, descriptions, trackTypeStrings).
										build(); 
							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastExpanded = new Intent();
							broadcastExpanded.setAction("com.obmelix.nada.adzan.kids.Audio209669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers calling
							// getLoadedPlaylist() get the expanded playlist.
							loadedPlaylist = expandedPlaylist;
							broadcastExpanded.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastExpanded);
						}
						if (bSaveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);					
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			} else if ("com.obmelix.nada.adzan.kids.Audio209669.PlaylistManager.action.SAVE".equals(action)) {
				//	ACTION_SAVE
				writeStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
				Playlist pl = loadedPlaylist;
				savePlaylist(pl, filename);
			} else if ("com.obmelix.nada.adzan.kids.Audio209669.PlaylistManager.action.CANCEL".equals(action)) {
				//	ACTION_CANCEL is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can reach work already
		// running in onHandleIntent(). The CANCEL intent is still passed to super and queued,
		// where onHandleIntent() ignores it.
		if ((intent != null) && "com.obmelix.nada.adzan.kids.Audio209669.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Never reset in this instance, so every later load or expand handled by it is
			// reported as cancelled.
			cancelled = true;
			if (loader != null)
				loader.state = LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();				
			// Stops the service without waiting for queued intents; onDestroy() then cancels
			// whatever is still active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
