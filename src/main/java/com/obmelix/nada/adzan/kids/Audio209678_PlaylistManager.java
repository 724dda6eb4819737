/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, choosing the job
 * from the intent's action string and reporting results by broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static readStatus helpers without binding to the service. The working
 * playlist lives in a static field: loading fills it, expanding reads it, builds a larger copy
 * from resource string arrays and replaces it, and saving writes it out. Cancel intents are caught
 * in onStartCommand on the main thread, which sets flags and cancels the loader or expander that
 * the worker checks between steps.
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

public class Audio209678_PlaylistManager extends IntentService {
	
	// --- Members
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and save, and kept in a field so a cancel arriving on the main thread
	 * can reach the loader that is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent; load and expand check it before they broadcast success.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance and can be read through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;
	
	// --- Intent constants
	public final static String DAN_ACTION_LOAD =
		"com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.action.LOAD";
	public final static String DAN_ACTION_SAVE =
		"com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.action.SAVE";
	public final static String DAN_ACTION_EXPAND =
		"com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.action.EXPAND";
	public final static String DAN_ACTION_CANCEL =
		"com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.action.CANCEL";
	public final static String DAN_EXTRA_FILENAME =
		"com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME";
	public final static String DAN_EXTRA_MAX_AGE_MILLISECS =
		"com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String DAN_EXTRA_DESCRIPTIONS_RES_ID =
		"com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String DAN_EXTRA_TITLES_RES_ID =
		"com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID";
	public final static String DAN_EXTRA_FILES_RES_ID =
		"com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID";
	public final static String DAN_EXTRA_TRACK_TYPES_RES_ID =
		"com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String DAN_EXTRA_PLAYLIST_ID =
		"com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID";
	public final static String DAN_EXTRA_SAVE_AFTER_EXPANDING =
		"com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String DAN_EXTRA_STATUS =
		"com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS";
	
	// --- Broadcast constants
	public final static String DAN_BROADCAST_PLAYLIST_SAVED =
		"com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String DAN_BROADCAST_PLAYLIST_EXPANDED =
		"com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String DAN_BROADCAST_PLAYLIST_LOADED =
		"com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String DAN_BROADCAST_PLAYLIST_NOT_LOADED =
		"com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String DAN_BROADCAST_ERROR =
		"com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager.broadcast.ERROR";

	// --- Persistence constants
	public final static String DAN_PREF_FILE =
		"com.obmelix.nada.adzan.kids.Audio209678.PlaylistManager";
	public final static String DAN_PREF_STATUS = 
		"STATUS";
	
	// =================================================================
	// --- Constructor
	// =================================================================
	public Audio209678_PlaylistManager() {
		// IntentService uses this name for its worker thread, which runs intents one at a time in
		// arrival order.
		super("Audio209678_PlaylistManager");
	}
	
	// =================================================================
	// --- Static methods
	// =================================================================
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pref = cw.getSharedPreferences(DAN_PREF_FILE, MODE_PRIVATE);
		
		if (null != pref && pref.contains(DAN_PREF_STATUS))
			status = PlaylistStatus.valueOf(
				pref.getString(DAN_PREF_STATUS, PlaylistStatus.UNKNOWN.name())
			);
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as both loading and saving, so a caller checking either one sees an
		// expansion in progress.
		return ((status == PlaylistStatus.LOADING) || 
			(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) || 
			(status == PlaylistStatus.EXPANDING));
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// =================================================================
	// --- Private methods
	// =================================================================
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first so a broadcastError that follows reports the new value; commit
		// writes synchronously, so readStatus sees the value before any broadcast goes out.
		status = newStatus;
		SharedPreferences pref = 
			getSharedPreferences(DAN_PREF_FILE, Context.MODE_PRIVATE);
		
		if (null != pref) {
			SharedPreferences.Editor redactor = pref.edit();
			
			if (null != redactor) {
				redactor.putString(DAN_PREF_STATUS, newStatus.name());
				redactor.commit();
			}
		}
	}
	
	/** Loads playlist from file.
	 * @param pFilename (String) Filename to load from.
	 * @param maxAge (long) If age of file data in milliseconds is older,
	 * file contents will not be loaded. Use zero to always load.
	 * @return (Playlist) Extracted playlist or null if not loaded.
	 */
	private Playlist loadPlaylist(String pFilename, long maxAge) {
		
		Playlist playlist = null;
		// Stored in the field before load starts so a concurrent cancel can mark this loader
		// cancelled.
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (null != playlistLoader) {
			try {
				// --- get file
				final long now =
					System.currentTimeMillis();				
				
				// Fills the loader's timestamp, which is used below to judge the data's age.
				playlistLoader.load(this, pFilename);

				// If the loader was cancelled or failed without throwing, no status is set here,
				// so it stays LOADING and null is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age =
						now - playlistLoader.timestamp;

					// Example: maxAge 86400000 and a timestamp 25 hours old give age 90000000,
					// which is over the limit, so the status becomes STALE and null is returned; a
					// future timestamp gives a negative age and is also treated as stale, and
					// maxAge 0 skips the check.
					if ((maxAge > 0) && 
						((age < 0) || (age > maxAge))) {
						
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist pPlaylist, String pFilename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING below.
		if (((pPlaylist != null) && (pFilename != null) && !"".equals(pFilename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(pPlaylist);
			
			if (null != playlistLoader) {
				try {
					playlistLoader.save(this, pFilename);
					setStatus(PlaylistStatus.SAVED);
					
					// --- Broadcast success message
					final Intent intent = new Intent();
			    	intent.setAction(DAN_BROADCAST_PLAYLIST_SAVED);
			    	intent.addCategory(Intent.CATEGORY_DEFAULT);
			    	intent.putExtra(DAN_EXTRA_FILENAME, pFilename);
			    	sendBroadcast(intent);					
					// Returning here keeps a successful save from falling through to the error
					// path.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Reached when the inputs were rejected or save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(pFilename, null);
	}
	
	/**
	 * The receiver learns the cause from the STATUS extra, which holds the current status name;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String pFilename, String pPlaylistId) {
    	final Intent intent = new Intent();
    	
    	intent.setAction(DAN_BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(DAN_EXTRA_STATUS, status.name());
    	
    	if (null != pFilename)
    		intent.putExtra(DAN_EXTRA_FILENAME, pFilename);
    	
    	if (null != pPlaylistId)
    		intent.putExtra(DAN_EXTRA_PLAYLIST_ID, pPlaylistId);
    	
    	sendBroadcast(intent);		
	}
	
	// =================================================================
	// --- Override methods
	// =================================================================
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (null != intent) {
			
			final String action = intent.getAction();
			
			if (DAN_ACTION_LOAD.equals(action)) {
				// --- Load playlist from file
				setStatus(PlaylistStatus.LOADING);
				
				final String filename =
					intent.getStringExtra(DAN_EXTRA_FILENAME);
				
				// Defaults to 86400000 ms, which is 24 hours, when the caller gives no maximum
				// age.
				final long max_age =
					intent.getLongExtra(
						DAN_EXTRA_MAX_AGE_MILLISECS,
						86400000L
					);
				
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, max_age);
					
					// A cancel flag or a cancelled loader or expander turns the result into
					// CANCELLED_LOADING, even when a playlist was read.
					if (!cancelled && 
						(playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled())) {
						
						// --- Broadcast playlist
						if (playlist != null) {
							// --- Broadcast success message
							if (playlist != null) {
								final Intent message = new Intent();
								message.setAction(DAN_BROADCAST_PLAYLIST_LOADED);
								message.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending so receivers that call getCurrentPlaylist
								// get the new playlist.
								currentPlaylist = playlist;
								message.putExtra(DAN_EXTRA_FILENAME, filename);
								sendBroadcast(message);
							}
						}
						else {
							// --- Broadcast message
							final Intent message = new Intent();
							message.setAction(DAN_BROADCAST_PLAYLIST_NOT_LOADED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here explains the miss, for example STALE, NOT_FOUND or
							// ERROR_LOADING, or LOADING if the loader stopped without an
							// exception.
							message.putExtra(DAN_EXTRA_STATUS, status.name());
							message.putExtra(DAN_EXTRA_FILENAME, filename);
							sendBroadcast(message);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else
				if (DAN_ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);					
					// A local copy of the static field, so the source stays the same while the new
					// playlist is built.
					final Playlist source = currentPlaylist;
					final String id;
					final Playlist playlist;
					
					if (source == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
					else {
						id = source.id;
						
						// --- Load playlist expander with resource contents
						final int files_res_id =
							intent.getIntExtra(DAN_EXTRA_FILES_RES_ID, 0);

						final int titles_res_id =
							intent.getIntExtra(DAN_EXTRA_TITLES_RES_ID, 0);

						final int descriptions_res_id =
							intent.getIntExtra(DAN_EXTRA_DESCRIPTIONS_RES_ID, 0);

						final int track_types_res_id =
							intent.getIntExtra(DAN_EXTRA_TRACK_TYPES_RES_ID, 0);

						// --- Filename
						final String filename =
							intent.getStringExtra(DAN_EXTRA_FILENAME);

						boolean saveAfter = false;

						// A null filename also passes this test, so saveAfter can be true with no
						// name, and savePlaylist then reports ERROR_SAVING.
						if (!"".equals(filename)) {
							saveAfter =
								intent.getBooleanExtra(
									DAN_EXTRA_SAVE_AFTER_EXPANDING, 
									false
								);
						}

						if (!cancelled) {
							final Resources resources = getResources();
							
							if (resources != null) {
								// Stored in the field before building so a cancel on the main
								// thread can stop it.
								playlistExpander = new Playlist.PlaylistBuilder(source.id, source.name);
								
								if (playlistExpander != null) {
									final String[] files = resources.getStringArray(files_res_id);
									final String[] titles = resources.getStringArray(titles_res_id);
									final String[] descriptions = resources.getStringArray(descriptions_res_id);
									final String[] track_types = resources.getStringArray(track_types_res_id);
									
									// --- Copy playlist properties to the expander
									final Playlist.PlaylistBuilder expander = playlistExpander;
									expander.title = source.title;
									expander.author = source.author;
									expander.category = source.category;
									expander.description = source.description;
									// The four arrays are handed to addTracks together, which
									// suggests each track takes one element from each array.
									playlist = expander.addTracks(files, titles, descriptions, track_types).build();
								}
								else {
									playlist = null;
								}
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, id);
						}

						// A cancel that hit the expander while it was building wins over any
						// playlist it produced.
						if ((playlistExpander != null) && playlistExpander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, id);
						}
						else {
							if (playlist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								
								// --- Broadcast success message
								if (playlist != null) {
									final Intent message = new Intent();
									message.setAction(DAN_BROADCAST_PLAYLIST_EXPANDED);
									message.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = playlist;
									message.putExtra(DAN_EXTRA_PLAYLIST_ID, playlist.id);
									sendBroadcast(message);
								}

								// The expanded playlist is saved under the filename from the same
								// intent, after the EXPANDED broadcast.
								if (saveAfter)
									savePlaylist(playlist, filename);
							}
							else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, id);
							}
						}
					}
				}
				else if (DAN_ACTION_SAVE.equals(action)) {
        			// savePlaylist sets SAVING again and then sets either SAVED or ERROR_SAVING.
        			setStatus(PlaylistStatus.SAVING);
        			savePlaylist(currentPlaylist, intent.getStringExtra(DAN_EXTRA_FILENAME));
        		}
        		else if (DAN_ACTION_CANCEL.equals(action)) {
        			// --- Cancellation is handled in onStartCommand
        		}
		}
	}
	
	
	@Override
	public void onDestroy() {
		
		// --- Interrupt playlist loader?
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.isLoading() || playlistLoader.isSaving())) {
			
			// The loader's state is set directly; the loader's own code decides when it notices
			// the change.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// --- Interrupt playlist expander?
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			
			if (DAN_ACTION_CANCEL.equals(action)) {
        		// onStartCommand runs on the main thread before the intent is queued, so a cancel
        		// takes effect while an earlier intent is still running on the worker.
        		cancelled = true;
        		
        		// --- Interrupt playlist loader?
        		if (playlistLoader != null) {
        			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		
        		// --- Interrupt playlist expander?
        		if (playlistExpander != null) {
        			playlistExpander.cancel();
        		}
        		
        		// Asks the service to stop; onDestroy then repeats the cancellation for any loader
        		// or expander still active.
        		stopSelf();			
			}
		}
		
		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing more.
		return super.onStartCommand(intent, flags, startId);
	}
}
