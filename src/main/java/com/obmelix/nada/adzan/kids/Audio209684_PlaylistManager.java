/*
 * A background service that loads, expands and saves a playlist, handling one queued request at a
 * time on its worker thread. The current playlist is kept in a static field that callers share
 * through getPlaylist and setPlaylist. Each action records its progress as a PlaylistStatus in
 * private shared preferences, so other components can query it through the static isLoading,
 * isSaving and isExpanding helpers after the service has stopped. Results go out as broadcasts
 * carrying the filename, the playlist id or the status name. A cancel request is caught in
 * onStartCommand, which marks any running loader or builder as cancelled and stops the service;
 * the worker then reports the cancellation as an error.
 */
package com.obmelix.nada.adzan.kids;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio209684_PlaylistManager extends IntentService
{	
	/**
	 * Names the preferences file whose "STATUS" key is written by setStatus and read by getStatus.
	 */
	static final String PREFS_NAME = "com.obmelix.nada.adzan.kids." + "Audio209684.PlaylistManager";

	public static final String ACTION_CANCEL = "com.obmelix.nada.adzan.kids." + "Audio209684.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.obmelix.nada.adzan.kids." + "Audio209684.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.obmelix.nada.adzan.kids." + "Audio209684.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.obmelix.nada.adzan.kids." + "Audio209684.PlaylistManager.action.SAVE";

	static final String BROADCAST_PLAYLIST_LOADED = "com.obmelix.nada.adzan.kids." + "Audio209684.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obmelix.nada.adzan.kids." + "Audio209684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obmelix.nada.adzan.kids." + "Audio209684.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.obmelix.nada.adzan.kids." + "Audio209684.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Error broadcasts always carry EXTRA_STATUS, plus the filename or playlist id when one is
	 * known.
	 */
	public static final String BROADCAST_ERROR = "com.obmelix.nada.adzan.kids." + "Audio209684.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long: when it is absent, ACTION_LOAD uses 86,400,000 ms (one day), and a value of
	 * zero or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Takes effect only when EXTRA_FILENAME is also non-empty; a null filename passes that test
	 * and then ends in ERROR_SAVING inside savePlaylist.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obmelix.nada.adzan.kids.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread; volatile makes the write visible across those threads.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last persisted by setStatus; broadcastError reads it, so the status must
	 * be set before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives each service instance; only a successful load or expand
	 * replaces it.
	 */
	private static Playlist playlist;
	/**
	 * Held in fields rather than locals so that onStartCommand and onDestroy can cancel whatever
	 * is running.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder expander;

	static Playlist getPlaylist()
	{
		return playlist;
	}

	static void setPlaylist(final Playlist new_playlist)
	{
		playlist = new_playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	static boolean isExpanding(final ContextWrapper wrapper)
	{
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion may end in
	 * a save.
	 */
	static boolean isLoading(final ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// ------------------------------------------------------------------------
	//
	// CONSTRUCTORS
	//
	// ------------------------------------------------------------------------

	public Audio209684_PlaylistManager()
	{
		super("Audio209684_PlaylistManager");
	}

	// ------------------------------------------------------------------------
	//
	// ACTIONS
	//
	// ------------------------------------------------------------------------

	private Playlist loadPlaylist(final String filename, final long max_age_millisecs)
	{
		// Returns null when the file is missing, stale, unreadable, cancelled or failed; the
		// cancelled and failed cases set no status, so the status stays LOADING.
		Playlist new_playlist = null;

		store = new Playlist.PlaylistLoader();
		if (store != null)
		{
			try
			{
				// Captured before the load starts, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				store.load(this, filename);

				if (!store.isCancelled() && !store.hasFailed())
				{
					// For example, a timestamp one hour old gives a lag of 3,600,000, which is
					// within the one-day default, so the playlist is FRESH; a timestamp in the
					// future gives a negative lag and is STALE unless the limit is zero or less.
					long lag = (now - store.timestamp);
					if (max_age_millisecs <= 0 || (lag >= 0 && lag <= max_age_millisecs))
					{
						new_playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnf_ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException io_ex)
			{
				io_ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return new_playlist;
	}

	private void savePlaylist(final Playlist the_playlist, final String filename)
	{
		// Each failure path sets ERROR_SAVING before broadcasting, since broadcastError reports
		// the current status field.
		if (the_playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Replacing store lets onDestroy and a cancel request see the saver instead of an
			// earlier loader.
			store = new Playlist.PlaylistLoader(the_playlist);
			if (store != null)
			{
				try
				{
					store.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					if (true)
					{
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast_intent.putExtra(Audio209684_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(broadcast_intent);
					}
				}
				catch (IOException io_ex)
				{
					io_ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(BROADCAST_ERROR);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast_intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(broadcast_intent);
	}

	/**
	 * commit writes synchronously, so the status is persisted before any broadcast that follows is
	 * sent.
	 */
	private void setStatus(final PlaylistStatus new_status)
	{
		status = new_status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", new_status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	// ------------------------------------------------------------------------
	//
	// EVENT HANDLERS
	//
	// ------------------------------------------------------------------------

	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone; the builder, however, is cancelled if
		// it is pending or running.
		if ((status != PlaylistStatus.SAVING) && store != null && (store.isLoading() || store.isSaving()))
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000*60*60*24 is computed as an int (86,400,000) and widened to long.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

				if (filename != null && !"".equals(filename))
				{
					Playlist new_playlist = loadPlaylist(filename, max_age_millisecs);

					// Cancellation is checked after the load returns and takes priority, so a
					// playlist that loaded fully is discarded.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (new_playlist != null)
					{
						if (true)
						{
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so
							// receivers that call getPlaylist get the new one.
							playlist = new_playlist;
							broadcast_intent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast_intent);
						}
					}
					else
					{
						// Reached with a status of STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING if the loader failed without throwing.
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast_intent.putExtra(Audio209684_PlaylistManager.EXTRA_STATUS, status.name());
						broadcast_intent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast_intent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a setPlaylist call during the expansion cannot change its
				// input.
				final Playlist input_playlist = playlist;
				if (input_playlist != null)
				{
					String playlist_id = input_playlist.id;	// CANCEL NEEDS THIS
					// Missing ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String output_filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save_after_expanding = (!"".equals(output_filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist new_playlist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, input_playlist.id);
					}
					else if (input_playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistBuilder(input_playlist.id, input_playlist.name);
							if (expander != null)
							{
								String[] paths = res.getStringArray(files_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descriptions_res_id);
								String[] track_types = res.getStringArray(track_types_res_id);

								expander.author = input_playlist.author;
								expander.description = input_playlist.description;
								expander.title = input_playlist.title;
								expander.category = input_playlist.category;
								// The builder merges the four parallel string arrays into tracks,
								// and the new playlist keeps the input's id, name and metadata.
								new_playlist = expander.addTracks(paths, titles, descriptions, track_types).build();
							}
						}
					}

					// A cancelled builder overrides any result, matching how a cancelled load is
					// handled.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if (new_playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (true)
						{
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = new_playlist;
							broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
							sendBroadcast(broadcast_intent);
						}

						// The save runs after the EXPANDED broadcast, so listeners get that
						// broadcast first and then a SAVED or error broadcast.
						if (save_after_expanding)
							savePlaylist(new_playlist, output_filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the current static playlist; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as an intent arrives, unlike onHandleIntent, which waits
		// behind earlier requests; that is why the cancel is handled here. stopSelf then leads to
		// onDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			// Cancel any loader or builder that is still running
			if (store != null)
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		// The superclass still queues every intent, the cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
