package com.obmelix.nada.adzan.kids;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio210613_PlaylistManager extends IntentService {
	// Constants
	/**
	 * Shared preferences file used. 
	 */
	private static final String PREFS_FILE = "com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager";

	/**
	 * Key used in the shared preferences file for the status. 
	 */
	private static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * Action reserved for the function of loading a playlist from a given
 	 * filename. To actually specify this file, use the
 	 * {@link #EXTRA_FILENAME} extra.
	 */
	public static final String ACTION_LOAD = "com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.action.LOAD";

	/**
	 * Action reserved for expanding the current playlist. The current playlist
 	 * is replaced with the expanded playlist unless the operation is cancelled.
 	 * 
 	 * The resources this function uses can be passed using the
 	 * {@link #EXTRA_FILES_RES_ID},
 	 * {@link #EXTRA_TITLES_RES_ID},
 	 * {@link #EXTRA_DESCRIPTIONS_RES_ID}, and
 	 * {@link #EXTRA_TRACK_TYPES_RES_ID} extras; optionally,
 	 * the playlist may be saved upon completing the operation by using the
 	 * {@link #EXTRA_SAVE_AFTER_EXPANDING} and specifying
 	 * the file to save using the
 	 * {@link #EXTRA_FILENAME} extra.
	 */
	public static final String ACTION_EXPAND = "com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.action.EXPAND";

	/**
	 * Action reserved for the function of saving a playlist to a given
 	 * filename. To actually specify this file, use the
 	 * {@link #EXTRA_FILENAME} extra.
	 */
	public static final String ACTION_SAVE = "com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.action.SAVE";

	/**
	 * Action reserved for cancelling a save, expanding, or loading operation.
	 */
	public static final String ACTION_CANCEL = "com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.action.CANCEL";

	/**
	 * Extra used to specify the path to a file.
	 */
	public static final String EXTRA_FILENAME = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra used for methods that take a maximum age, specified in milliseconds.
	 * This is used, for example, in {@link #loadPlaylist(String, long)}.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra used to specify the resource ID for an array of filenames. The first
 	 * filename pertains to track #1, the second to track #2, and so on. This 
 	 * order corresponds to the {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID},
 	 * and {@link #EXTRA_TRACK_TYPES_RES_ID} extras.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Extra used to specify the resource ID for an array of strings that specify the titles
	 * of tracks. The first title pertains to track #1, the second to track #2, 
	 * and so on.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Extra used to specify the resource ID for an array of strings that specify the descriptions
	 * of tracks. The first description pertains to track #1, the second to track #2, 
	 * and so on.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra used to specify the resource ID for an array of strings that specify the types
	 * of tracks. The first type pertains to track #1, the second to track #2, 
	 * and so on.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra used to specify whether the playlist should be saved after expanding is 
	 * complete.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extra used to specify the unique ID of a playlist that is being worked with.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra used to specify the status of a playlist that is being worked with.
	 */
	public static final String EXTRA_STATUS = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast supplied by the playlist manager and sent to subscribers that a
 	 * playlist has been successfully loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast supplied by the playlist manager and sent to subscribers that a
 	 * playlist has not been loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast supplied by the playlist manager and sent to subscribers that a
 	 * playlist has been successfully expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast supplied by the playlist manager and sent to subscribers that a
 	 * playlist has been saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast supplied by the playlist manager and sent to subscribers if
 	 * an error occurred.
	 */
	public static final String BROADCAST_ERROR = "com.obmelix.nada.adzan.kids.Audio210613.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Gets the status of the current playlist
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	// This reads the persisted status, not the running instance's field. The result stays
    	// UNKNOWN until the first setStatus and keeps the last written value after the service is
    	// gone.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_FILE,
	    		ContextWrapper.MODE_PRIVATE);
	    if (preferences != null && preferences.contains(PREFS_STATUS_KEY))
	    	status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	    
	    return status;
	}
	
	/**
	 * Returns true if the playlist is currently being expanded, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if a playlist is currently being loaded or expanded, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if a playlist is currently being saved or expanded, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	
	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio210613_PlaylistManager.currentPlaylist = playlist;
	}
    
    private Playlist loadPlaylist(String fileName, long freshDataExpirationMilliSecs) {
        Playlist playlist = null;

    	if ((playlistLoader = new Playlist.PlaylistLoader()) != null) {
    		try {
	    		// The age is measured from when loading starts, not from when it ends.
	    		long now = System.currentTimeMillis();
	    		
	    		playlistLoader.load(this, fileName);
	
	    		// If the loader was cancelled or failed without throwing, the method returns null
	    		// and leaves the status as the caller set it.
	    		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistAge = now - playlistLoader.timestamp;
					// A limit of zero or less disables expiry. A negative age, meaning a timestamp
					// later than now, is treated as stale. For example, with the 24 h default of
					// 86,400,000 ms, data saved 25 h earlier is stale.
					if (freshDataExpirationMilliSecs <= 0 || playlistAge >= 0 && playlistAge <= freshDataExpirationMilliSecs) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// A stale playlist is not returned, so the caller broadcasts NOT_LOADED
						// carrying EXTRA_STATUS STALE.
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

    /**
     * Saves the given playlist.
     * @param playlist The playlist to save.
     * @param filename The filename to save to.
     */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast. When the filename is null, that broadcast carries no filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so onDestroy and a cancel request act on the save,
			// not on an earlier load.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
    		try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Tell everyone that the playlist finished saving.
				//
				Intent intent = new Intent();
			    intent.setAction(BROADCAST_PLAYLIST_SAVED);
			    intent.addCategory(Intent.CATEGORY_DEFAULT);
			    intent.putExtra(EXTRA_FILENAME, filename);
			    sendBroadcast(intent);

				// Returning here skips the error path below. Only an IOException or rejected
				// arguments reach it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Tell everyone that there was an error saving the playlist.
		//
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the status of the current playlist
	 */
	private void setStatus(PlaylistStatus status) {
    	// The status is committed synchronously, so any receiver that calls getStatus after a
    	// broadcast sees the new value. broadcastError reads this field, so setStatus must always
    	// be called before it.
    	this.status = status;
    	
        // Set shared preferences.
        //
	    SharedPreferences preferences;
    	if ((preferences = getSharedPreferences(PREFS_FILE, ContextWrapper.MODE_PRIVATE)) != null) {
	    	SharedPreferences.Editor editor;
	    	if ((editor = preferences.edit()) != null) {
		        editor.putString(PREFS_STATUS_KEY, status.name());
		        
		        editor.commit();
	    	}
    	}
    }
    
    private void broadcastError(String lastLoadedFilename, String lastProcessedPlaylistId) {
        // If there was a problem, tell everyone.
        //
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        // Null arguments are left out of the intent rather than stored as null extras.
        if (lastLoadedFilename != null)
            errorIntent.putExtra(EXTRA_FILENAME, lastLoadedFilename);
        if (lastProcessedPlaylistId != null)
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, lastProcessedPlaylistId);
        sendBroadcast(errorIntent);
	}
	
    public Audio210613_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio210613_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader is left running so that a save already under way is not cut off
        // when the service is destroyed. The expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
        	if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        	playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 h, which is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxDataAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 24 * 60 * 60 * 1000);
		        if (filename != null && !"".equals(filename)) {
			        Intent broadcastIntent = null;
			        
			        // The cancel flags are checked only after loading returns, so a playlist
			        // loaded in full is still dropped if a cancel arrived meanwhile.
			        Playlist playlist = loadPlaylist(filename, maxDataAgeMilliSecs);
			        // If loading was cancelled, drop the playlist we may have loaded.
		            if (cancelled
		            		|| playlistLoader != null && playlistLoader.isCancelled() 
			            	|| playlistExpander != null && playlistExpander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// Tell everyone that loading was cancelled.
						//
						broadcastError(filename, null);
		            } else {
						if (playlist == null) {
							// Tell everyone that the playlist was not loaded.
							//
							broadcastIntent = new Intent();
						    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						} else {
							// currentPlaylist is static, so it outlives this service instance. It
							// is replaced only after a load or an expansion succeeds.
							currentPlaylist = playlist;
							// Tell everyone that the playlist was loaded.
							//
							broadcastIntent = new Intent();
						    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						}
						sendBroadcast(broadcastIntent);
		            }
		        } else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Tell everyone that the playlist was not loaded.
					//
					broadcastError(filename, null);
				}
	        } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taking a snapshot means a later setCurrentPlaylist cannot change which playlist
				// this run expands.
				final Playlist playlistToExpand = currentPlaylist; 
				if (playlistToExpand != null) {
					final String playlistIdToExpand = playlistToExpand.id;
					// The four arrays are matched by index, so entry i of each describes track
					// i+1. A missing extra leaves the ID as 0, and getStringArray then throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. With the flag set, savePlaylist then
					// rejects it and reports ERROR_SAVING after EXPANDED has already been
					// broadcast.
					final boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					Intent broadcastIntent = null;

					Playlist expandedPlaylist = null;
					if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Tell everyone that expanding was cancelled.
						//
						broadcastError(null, playlistIdToExpand);
					} else if (playlistToExpand != null) {
			        	Resources resources = getResources();
		        		// Resources and the expander's metadata must be set before addTracks and
		        		// build produce the expanded playlist.
		        		if (resources != null && (playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name)) != null) {
                            String[] filesArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descsArray = resources.getStringArray(descsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            
                            // Carry the original playlist's data over to the expander.
                            //
                            playlistExpander.title = playlistToExpand.title;
                            playlistExpander.author = playlistToExpand.author;
                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.category = playlistToExpand.category;
                            
                            expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descsArray, trackTypesArray).build();
				        }
					}
					
					// If expanding was cancelled, drop the playlist we may have expanded.
		            if (playlistExpander != null && playlistExpander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Tell everyone that expanding was cancelled.
						//
						broadcastError(null, playlistIdToExpand);
		            } else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist == null) {
							
						} else {
							currentPlaylist = expandedPlaylist;
							// Tell everyone that the playlist was expanded.
							//
							broadcastIntent = new Intent();
						    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						}
						// The expanded broadcast goes out before any save. Listeners therefore see
						// EXPANDED first, and then SAVED or an error broadcast.
						sendBroadcast(broadcastIntent);
						
						// Save the expanded playlist if requested.
						//
						if (autoSave) {
							savePlaylist(expandedPlaylist, filename);
						}
		
		            } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// Tell everyone that there was an error.
						//
						broadcastError(null, playlistIdToExpand);
		            }
	        	} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Tell everyone that there was an error.
					//
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
    	}
    }

	/**
	 * Sets a flag so the service will cease working between stages of its operation,
 	 * and cancels any in-flight operation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker thread, so
		// cancelling works only by setting the shared volatile flags here. The cancel intent is
		// still queued afterwards, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (playlistLoader != null) {
        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

        	if (playlistExpander != null)
        		playlistExpander.cancel();

			// Request that this service get terminated.
			//
        	stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
