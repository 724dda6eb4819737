/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread. It persists each
 * stage as a PlaylistStatus in SharedPreferences, so other components can poll it through the
 * static readStatus and is* helpers, and it announces results by broadcast. LOAD reads a file and
 * rejects it when older than a maximum age. EXPAND rebuilds the static current playlist with
 * tracks from four resource string arrays and can chain into a save. SAVE writes the current
 * playlist. CANCEL is caught in onStartCommand on the main thread, which flags cancellation and
 * cancels any active loader or builder.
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

public class Audio209675_PlaylistManager
	extends IntentService
{
	/**
	 * Static, so it is shared by every instance and outlives any single service run; it is
	 * replaced by a successful LOAD or EXPAND, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * NOTE: storage and expander are volatile because they are used both from the worker thread
	 * and from onStartCommand / onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader storage = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	
	/**
	 * In-memory copy of the last value passed to setStatus; the status extras in the broadcasts
	 * are read from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * NOTE: cancelled is volatile because onStartCommand sets it outside the worker thread.
	 */
	private volatile boolean cancelled = false;
	
	public Audio209675_PlaylistManager()
	{
		super("Audio209675_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load completes without cancellation or failure and the
	 * file's timestamp is within maxAge. Otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or with the caller's status left as is when the loader was cancelled or
	 * failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null)
		{
			try
			{
				// The time is taken before loading, so time spent reading the file does not add to
				// the computed age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed())
				{
					long age = now - storage.timestamp;
					
					// A maxAge of zero or less disables the check, and a timestamp in the future
					// counts as stale. Example: maxAge 86400000 and a timestamp 90000000 ms before
					// now give age 90000000 > maxAge, so the status is STALE and null is returned.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.obmelix.nada.adzan.kids.Audio209675.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			// valueOf throws IllegalArgumentException if the stored text is not a constant name;
			// the default only matters when the key is absent, which the contains check has
			// already excluded.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips to the ERROR_SAVING path below.
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null)
			{
				return;
			}
			try
			{
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.obmelix.nada.adzan.kids.Audio209675.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				
				// Returning here keeps a successful save from reaching the error status and
				// broadcast; only an IOException from save falls through.
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus called from another component sees the new value
	 * as soon as this returns. The preferences name must match the one in readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.obmelix.nada.adzan.kids.Audio209675.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra reports the current status field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obmelix.nada.adzan.kids.Audio209675.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expansion may end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// The loader is marked cancelled only when the status is not SAVING and the loader is
		// still loading or saving.
		if ((status != PlaylistStatus.SAVING) && (storage != null) && ((storage.isLoading()) || (storage.isSaving())))
		{
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent)
    {
		if (intent != null)
		{
	    	String action = intent.getAction();
	    	
			if ("com.obmelix.nada.adzan.kids.Audio209675.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
	    		String filename = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
				// When no maximum age is sent, the default is 86400000 ms, one day.
				long maxAge = intent.getLongExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist newPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns. A cancel from the flag, the
					// loader or the builder reports CANCELLED_LOADING even if a playlist was read,
					// and currentPlaylist is left unchanged.
					if ((cancelled) || ((storage != null) && (storage.isCancelled())) || ((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null)
					{
						if (newPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.obmelix.nada.adzan.kids.Audio209675.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// No playlist and no cancellation. The STATUS extra carries the reason
						// left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the loader failed without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.obmelix.nada.adzan.kids.Audio209675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.obmelix.nada.adzan.kids.Audio209675.PlaylistManager.action.EXPAND".equals(action))
	    	{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copying the static into a local keeps the expansion working on one playlist even
				// if setCurrentPlaylist is called meanwhile.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null)
				{
					String originalId = playlistToExpand.id;
		    		// Each resource id defaults to 0 when the extra is missing, and
		    		// Resources.getStringArray throws Resources.NotFoundException for an id that
		    		// does not exist.
		    		int filesId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
					String outputFilename = intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME");
					// Saving needs the flag plus a filename that is not empty. A null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean save = ((!"".equals(outputFilename)) && (intent.getBooleanExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
					
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistToExpand.id);
					}
					else if (playlistToExpand != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder takes the id and name up front. The descriptive fields
							// are copied next, then all four arrays are added in one call before
							// build.
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.title = playlistToExpand.title;
					    		expander.author = playlistToExpand.author;
					    		expander.description = playlistToExpand.description;
					    		expander.category = playlistToExpand.category;
					    		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled from onStartCommand or onDestroy takes precedence over
					// any playlist it produced.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, originalId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.obmelix.nada.adzan.kids.Audio209675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// optional save. The save reports its own PLAYLIST_SAVED or ERROR
								// broadcast afterwards.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID", ((expandedPlaylist == null) ? null : (expandedPlaylist.id)));
								sendBroadcast(broadcastIntent);
							}
							if (save)
							{
		    					savePlaylist(expandedPlaylist, outputFilename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, originalId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
	    	}
	    	else if ("com.obmelix.nada.adzan.kids.Audio209675.PlaylistManager.action.SAVE".equals(action))
	    	{
				// savePlaylist sets SAVING again itself when its inputs are valid; setting it here
				// also covers the path where it goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME"));
	    	}
	    	else if ("com.obmelix.nada.adzan.kids.Audio209675.PlaylistManager.action.CANCEL".equals(action))
	    	{
				// CANCEL is handled in onStartCommand.
	    	}
	    }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
    	if (intent != null)
    	{
	    	String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while the worker is still busy with an earlier intent. cancelled is never
			// reset, so any later LOAD or EXPAND handled by this instance is reported as
			// cancelled.
			if ("com.obmelix.nada.adzan.kids.Audio209675.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (storage != null)
				{
		    		storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the loader and builder
				// cancellation checks.
				stopSelf();
			}
    	}
		// The intent is still passed on and queued; onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
