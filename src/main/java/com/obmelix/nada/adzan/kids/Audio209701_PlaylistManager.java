/*
 * Runs playlist load, expand and save commands one at a time on a background worker thread, and
 * handles a cancel command at once on the main thread. onHandleIntent dispatches on the Intent
 * action. LOAD reads a saved file through a PlaylistLoader and checks its age, EXPAND builds a
 * fuller playlist from string-array resources through a PlaylistBuilder, and SAVE writes the
 * shared playlist out. Playlists pass between commands and callers through a static field rather
 * than Intent extras, so an EXPAND or SAVE needs that field set first, by a load, an expansion or
 * setLoadedPlaylist. Each step records its status in a field and in SharedPreferences, and
 * outcomes go out as broadcasts carrying the file name, playlist id or status name.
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
 * Loads, expands and saves playlists on the IntentService worker thread.
 * Commands arrive as Intent actions; results and errors are reported back
 * through broadcasts, and the current status is kept in SharedPreferences.
 * A CANCEL action is handled in onStartCommand(Intent, int, int), so it takes
 * effect while another command is still being processed.
 */
public class Audio209701_PlaylistManager extends IntentService {

    // Class members

    /**
     * Playlist shared with other components through the static accessors,
     * rather than being passed in Intent extras.
     */
    private static Playlist loadedPlaylist;

    /**
     * Loader for the current load or save, kept in a field so that onStartCommand and onDestroy,
     * on the main thread, can mark it cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader store;  // Used for saving or loading
    /**
     * Builder for the current expansion, which the main thread cancels in the same way.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a CANCEL action in onStartCommand and read by the worker thread in onHandleIntent;
     * volatile makes the write visible across the two threads.
     */
    private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name, so callers set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    // Constructor & Service lifecycle control callback methods

    public Audio209701_PlaylistManager() {
        super("Audio209701_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    // Private instance methods

    private Playlist loadPlaylist(String filename, long timeLimitMillis) {
        // This local shadows the static field; the static one is updated later by broadcastLoaded,
        // only after onHandleIntent has ruled out cancellation.
        Playlist loadedPlaylist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            // Open the saved playlist and read it if it is recent enough
            try {
                long currentTime = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled or failed load leaves the result null without setting a status here,
                // so a failed read keeps the LOADING status set by onHandleIntent.
                if (!store.isCancelled()) {
	                if (!store.hasFailed()) {
		                // Check age
		                long differenceTime = currentTime - store.timestamp;
		                // A limit of zero or less turns the age check off. Otherwise a file is
		                // stale when its timestamp is older than the limit or lies in the future:
		                // with the default limit of 86400000 ms, a difference of 90000000 ms and a
		                // difference of -5000 ms both give STALE and a null result.
		                if ( timeLimitMillis > 0L
		                  && ((differenceTime < 0L)
		                    || (differenceTime > timeLimitMillis))) {
			                setStatus(PlaylistStatus.STALE);
		                } else {
			                loadedPlaylist = store.getPlaylist(this);
			                setStatus(PlaylistStatus.FRESH);
		                }
	                }
                }
            } catch (FileNotFoundException fnfe) {
	            // A missing file is reported as NOT_FOUND without a stack trace, unlike other IO
	            // errors.
	            setStatus(PlaylistStatus.NOT_FOUND);
                loadedPlaylist = null;
            } catch (IOException ioe) {
                ioe.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
                loadedPlaylist = null;
            }
        }
        return loadedPlaylist;
    }

	/**
	 * Reads the status name written by setStatus, so other components can poll progress without
	 * binding to the service; UNKNOWN is returned when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
			SharedPreferences sp = cw.getSharedPreferences("com.obmelix.nada.adzan.kids.Audio209701.PlaylistManager", MODE_PRIVATE);
			if (sp != null
			 && sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		return status;
	}

    static void setLoadedPlaylist(Playlist cachedPlaylist) {
        loadedPlaylist = cachedPlaylist;
    }

    /**
     * A null playlist, or a null or empty name, gives ERROR_SAVING at once. Otherwise the status
     * goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING if the
     * write throws.
     */
    private void savePlaylist(Playlist newPlayList, String filename) {
	    Playlist loadedPlaylist = newPlayList;
	    String saveFilename = filename;

	    if (loadedPlaylist == null
	     || saveFilename == null || "".equals(saveFilename)) {
		    setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
	    } else {
			setStatus(PlaylistStatus.SAVING);

			// Instantiate a PlaylistLoader upon which to call methods
			store = new Playlist.PlaylistLoader(loadedPlaylist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Create an Intent and send a broadcast to notify save is done
					Intent intent = new Intent();
					intent.setAction("com.obmelix.nada.adzan.kids.Audio209701.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				    setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
	    }
    }

	/**
	 * Updates the field and persists the same name under STATUS; commit writes synchronously,
	 * which blocks only the worker thread that calls this.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
			SharedPreferences sp = getSharedPreferences("com.obmelix.nada.adzan.kids.Audio209701.PlaylistManager", MODE_PRIVATE);
			if (sp != null) {
				android.content.SharedPreferences.Editor spe = sp.edit();
				if (spe != null) {
					spe.putString("STATUS", newStatus.name());
					spe.commit();
				}
			}
	}

	/**
	 * The status name tells receivers which phase failed or was cancelled; filename and playlistId
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Create intent to broadcast a message that an error occurred
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obmelix.nada.adzan.kids.Audio209701.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
			sendBroadcast(broadcastIntent);
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from any
	 * component that holds a context, even with no service instance running.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return PlaylistStatus.EXPANDING == readStatus(cw);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus resolvedStatus = readStatus(cw);
		return PlaylistStatus.LOADING == resolvedStatus
		 || PlaylistStatus.EXPANDING == resolvedStatus;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus resolvedStatus = readStatus(cw);
		return PlaylistStatus.SAVING == resolvedStatus
		 || PlaylistStatus.EXPANDING == resolvedStatus;
	}


	// Overriding Service lifecycle control callback methods

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running load is marked cancelled on destroy, but not while the status is SAVING, so a
		// save in progress is not flagged as cancelled.
		if (status != PlaylistStatus.SAVING
		 && store != null
		 && (store.isLoading()
		  || store.isSaving())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
		 && (expander.isRunning()
		  || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	// Overriding IntentService method

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.obmelix.nada.adzan.kids.Audio209701.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String loadFilename = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
                // With no max-age extra the limit is one day in milliseconds; passing zero or less
                // turns off the age check in loadPlaylist.
                long timeLimitMillis = intent.getLongExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

	            if (loadFilename == null || "".equals(loadFilename)) {
		            setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(loadFilename, null);
	            } else {
		            Playlist loadedPlaylist = loadPlaylist(loadFilename, timeLimitMillis);

		            // Cancellation is checked before the null result, because a cancelled load
		            // also returns null and must be reported as CANCELLED_LOADING.
		            if (cancelled
		             || (store != null && store.isCancelled())
		             || (expander != null && expander.isCancelled())) {
			            setStatus(PlaylistStatus.CANCELLED_LOADING);
			            broadcastError(loadFilename, null);
		            } else if (loadedPlaylist == null) {
			            // Unable to load, i.e. error
			            Intent errorBroadcast = new Intent();
			            // A null result here covers a missing, stale or failed file; the STATUS
			            // extra carries NOT_FOUND, STALE, ERROR_LOADING or, for a failed read, the
			            // LOADING status still set.
			            errorBroadcast.setAction("com.obmelix.nada.adzan.kids.Audio209701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			            errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            errorBroadcast.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS", status.name());
	                    errorBroadcast.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", loadFilename);
			            sendBroadcast(errorBroadcast);
		            } else {
			            broadcastLoaded(loadFilename, loadedPlaylist);
		            }
	            }
            } else if ("com.obmelix.nada.adzan.kids.Audio209701.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

				// Use static loadedPlaylist to limit size of Intent used to call this service
				Playlist playlistToExpand = loadedPlaylist;

                if (playlistToExpand != null) {
	                String playlistId = playlistToExpand.id;
		            Playlist expandedPlaylist = null;

					// Unpack resource identifiers and other parameters from the intent extras
					int filesResourceId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID", 0);
					// Each of the four IDs must name a string-array resource; an absent extra
					// gives 0, for which getStringArray throws Resources.NotFoundException.
					int titlesResourceId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
					// A null filename still passes the empty-string test, and savePlaylist then
					// reports ERROR_SAVING after the expansion.
					boolean saveAfterExpanding = !"".equals(saveFilename)
					 && intent.getBooleanExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

		            if (cancelled) {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError((String) null, playlistToExpand.id);
		            } else {
						Resources res = getResources();
						if (res != null) {
							// Get & populate a new PlaylistBuilder to expand resources
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								// Get the resource arrays used to populate the PlaylistBuilder
								String [] files = res.getStringArray(filesResourceId);
								String [] titles = res.getStringArray(titlesResourceId);
								String [] descriptions = res.getStringArray(descriptionsResourceId);
								String [] trackTypes = res.getStringArray(trackTypesResourceId);

								// Populate key internal data with key external data from playlistToExpand
								expander.title = playlistToExpand.title;
								expander.author = playlistToExpand.author;
								expander.description = playlistToExpand.description;
								expander.category = playlistToExpand.category;

								// The top-level fields are copied first, then tracks are added
								// from the four parallel arrays and the result is built.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The builder's cancel flag wins over its result, so a CANCEL that arrives
					// mid-build is reported as CANCELLED_EXPANDING even if build returned a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpanded(expandedPlaylist);

						// Saving runs after broadcastExpanded has made the expanded playlist the
						// shared one, within the same command.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, saveFilename);
					}
                } else {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError((String) null, (String) null);
                }

            } else if ("com.obmelix.nada.adzan.kids.Audio209701.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

				// Use static loadedPlaylist to limit size of Intent used to call this service
                String filename = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds; a null field gives ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.obmelix.nada.adzan.kids.Audio209701.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL can reach loaders and
		// builders the worker thread is still using.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.obmelix.nada.adzan.kids.Audio209701.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                    if (store != null) {
                        store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }

                    if (expander != null) {
                        expander.cancel();
                    }

                    // stopSelf asks the system to stop the service, which leads to onDestroy and
                    // its own cancellation checks.
                    stopSelf();
			}
		}
		// The CANCEL intent is still passed on to IntentService, and its branch in onHandleIntent
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}


    // Private instance helper messaging methods

    private void broadcastLoaded(String loadFilename, Playlist loadedPlaylist) {
        // Create an Intent and send a broadcast to notify load is done
        Intent intent = new Intent();
        intent.setAction("com.obmelix.nada.adzan.kids.Audio209701.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (loadedPlaylist != null) {
                // The shared playlist is set before the broadcast, so a receiver can call
                // getLoadedPlaylist as soon as it hears PLAYLIST_LOADED.
                setLoadedPlaylist(loadedPlaylist);
        }
        intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", loadFilename);
        sendBroadcast(intent);
    }

	private void broadcastExpanded(Playlist expandedPlaylist) {
		// Create an Intent and send a broadcast to notify expansion is done
		Intent intent = new Intent();
		intent.setAction("com.obmelix.nada.adzan.kids.Audio209701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (expandedPlaylist != null) {
				// Replacing the shared playlist means a later SAVE with no new LOAD writes the
				// expanded version.
				setLoadedPlaylist(expandedPlaylist);
			intent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		}
		sendBroadcast(intent);
	}

}
