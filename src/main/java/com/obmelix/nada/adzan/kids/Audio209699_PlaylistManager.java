/*
 * Runs playlist loading, expanding and saving on a background worker thread, and reports each
 * outcome to listeners as a broadcast whose action is one of the BROADCAST_ constants.
 * onHandleIntent picks the work from the intent's action. A load puts its result in the static
 * current playlist, and both expand and save read from that playlist, so one of them only has
 * something to work on after a successful load or a setCurrentPlaylist call. Every step writes its
 * status to shared preferences through setStatus, so other components can check progress with
 * readStatus and the is… helpers. A cancel request is handled in onStartCommand on the main
 * thread: it sets flags that the worker thread checks between steps.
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
 * As an IntentService, it handles queued intents one at a time on a single worker thread, so a
 * load, an expand and a save never overlap. Cancel requests arrive on the main thread, which is
 * why the shared fields below are volatile.
 */
public class Audio209699_PlaylistManager extends IntentService
{	// Constants for specifying values in Intents:
	// Action constants:
	public static final String ACTION_LOAD = "com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.action.CANCEL";
	// Broadcast action constants:
	public static final String BROADCAST_PLAYLIST_SAVED = "com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS, so receivers can tell a missing file apart from a stale one or a read
	 * error.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager.broadcast.ERROR";
	// Extra data keys:
	public static final String EXTRA_PREFIX = "com.obmelix.nada.adzan.kids.PlaylistManager.extra";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID"; 
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME"; 
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	/**
	 * A long value; if it is absent, ACTION_LOAD uses one day. A value of zero or less turns off
	 * the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	/**
	 * These four extras are resource IDs of string arrays, and each one reads as 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	// Preference keys:
	public static final String PREFS_NAME = "com.obmelix.nada.adzan.kids.Audio209699.PlaylistManager";
	/**
	 * Stores a PlaylistStatus constant's name, which readStatus parses back with valueOf.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread. Nothing in this
	 * class sets it back to false, so once a cancel arrives, any later load or expand in the same
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by each load and save. onStartCommand and onDestroy cancel work by writing its
	 * state field directly.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * In-memory copy of the persisted status. broadcastError reads it, so each caller sets the
	 * status before broadcasting an error.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance for as long as the process lives. Load and
	 * expand assign it, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist()
	{	return currentPlaylist;
	}
	
	static void  setCurrentPlaylist( Playlist playlist )
	{	currentPlaylist = playlist;
	}
	
	// Constructor:
	public Audio209699_PlaylistManager() 
	{	
		super("Audio209699_PlaylistManager");
	}

	/**
	 * Returns null when the load was cancelled or failed, when the file is stale, when it is
	 * missing, or when an IOException occurs. Only a successful read sets FRESH.
	 */
	private Playlist loadPlaylist( String filename, final long max_age_millisecs )
	{	Playlist playlist = null;
	
		// (Re-)instantiate PlaylistStorage.  Do now so that a cancel request works even before loadPlaylist() returns:
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null)
		{   try
			{	// Get filename's last-modified date/time:
				// The time is captured before load, so the time spent loading does not count
				// toward the file's age.
				long nowMillis = System.currentTimeMillis();
				playlistStorage.load( this, filename );
				// Only read if there is a file and it's fresh enough:
				if  ( playlistStorage.isCancelled()  ||  playlistStorage.hasFailed() )
				{	playlist = null;   
				}
				else
				{	long age = nowMillis - playlistStorage.timestamp;
					// Example: with max_age 86,400,000 and a timestamp 90,000,000 ms before now,
					// the age exceeds the limit and the file is STALE. A timestamp in the future
					// gives a negative age, which also counts as stale.
					if  ( max_age_millisecs > 0  &&  (age < 0 || age > max_age_millisecs) )
					{	playlist = null;  
						setStatus( PlaylistStatus.STALE );
					}
					else
					{	playlist = playlistStorage.getPlaylist( this );  
						setStatus( PlaylistStatus.FRESH );
					}
				}
			}
			catch  ( FileNotFoundException e )
			{   playlist = null;  //not strictly necessary b/c already null
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch  ( IOException e )
			{   e.printStackTrace();
				playlist = null;  
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return  playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written. valueOf throws if the stored text is
	 * not a constant name.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{   PlaylistStatus status = PlaylistStatus.UNKNOWN;  
		SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if (prefs != null  &&  prefs.contains( KEY_STATUS))
		{	status = PlaylistStatus.valueOf( prefs.getString( KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}
		return  status;
	}

	private void setStatus( PlaylistStatus status )
	{	this.status = status;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if (prefs != null)
		{	editor = prefs.edit();
			if (editor != null )
			{	editor.putString( KEY_STATUS, status.name() );
				// commit writes synchronously, so the new status is already visible to readStatus
				// callers elsewhere by the time this returns.
				editor.commit();
		}	}
	}

	/**
	 * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast, and
	 * nothing is written. Otherwise the status moves from SAVING to SAVED or ERROR_SAVING.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{ 	if ( playlist == null  ||  filename == null  ||  filename.equals( "" ) )
		{	setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
		else  
		{	setStatus( PlaylistStatus.SAVING );
			// Wrapping the playlist in a fresh loader also points playlistStorage at it, so a
			// cancel request can reach the save in progress.
			playlistStorage = new Playlist.PlaylistLoader( playlist );
			if (playlistStorage != null)
			{   try
				{	playlistStorage.save( this, filename );
					setStatus( PlaylistStatus.SAVED );
					// Send BROADCAST_PLAYLIST_SAVED in an Intent to listeners:
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( EXTRA_FILENAME, filename );
					sendBroadcast( broadcastIntent );
				}
				catch ( IOException e )
				{   e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( filename, null );
		}	}	}
	}
	
	private void broadcastError( String filename, String playlist_id )
	{	// Send BROADCAST_ERROR with whatever info and status you've got in an Intent to listeners:
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if (filename != null)  broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		if  ( playlist_id != null )  broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist_id );
		sendBroadcast( broadcastIntent );
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so code outside this service
	 * instance can call them.
	 */
	static boolean isExpanding( ContextWrapper context )
	{	return readStatus( context ) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{	PlaylistStatus status = readStatus( context );
		return  (  status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING
				);
	}
	static boolean isSavingOrExpanding( ContextWrapper context )
	{	PlaylistStatus status = readStatus( context );
		return  (  status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING
				);
	}
	
	
	
	// Implementation methods for Service superclass:
	@Override
	public void onCreate()
	{	super.onCreate();
	}
	@Override
	public void onDestroy()
	{	// Stop its threads; a save in progress is left to finish:
		// The loader is left alone while saving, but the expander below is cancelled regardless of
		// status.
		if ( status != PlaylistStatus.SAVING )
		{ if (playlistStorage != null )
			{	if ( playlistStorage.isLoading() || playlistStorage.isSaving() )
				{	playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				}
		}	}	
		if ( playlistExpander != null )
		{	if ( playlistExpander.isRunning() || playlistExpander.isPending() )
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	
	// Class-specific methods:
	// Actual work for Service superclass to defer to when started/given a command:
	@Override
	protected void  onHandleIntent( Intent intent )
	{ 	if (intent != null) 
		{	final String action = intent.getAction();
			// Dispatches on the intent's action. ACTION_CANCEL does no work here, because
			// onStartCommand has already acted on it.
			if (ACTION_LOAD.equals( action ))
			{   setStatus( PlaylistStatus.LOADING );
				// extract parameters from intent:
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// 1000 × 60 × 60 × 24 = 86,400,000 ms, which still fits in int arithmetic before
				// being widened to long.
				final long DEFAULT_MAX_AGE_MILLISECS  =  1000 * 60 * 60 * 24;  // a day
				long max_age_millisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
				if	(  filename != null  &&  !filename.equals( "" )  )
				{	Playlist loadedPlaylist = loadPlaylist( filename, max_age_millisecs );
					// Cancellation is checked before the result, so a cancel that races a
					// successful load still reports CANCELLED_LOADING. An expander cancelled
					// during an earlier expand in this instance also makes this branch fire.
					if ( cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{	setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if  ( loadedPlaylist != null )
					{	if ( loadedPlaylist != null )
						{	Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The playlist is assigned before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist. The status stays FRESH
							// as loadPlaylist set it.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra( EXTRA_FILENAME, filename ); 
							sendBroadcast( broadcastIntent );
						}
					}	
					else
					{	Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// At this point the status is STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the loader reports failure without throwing.
						broadcastIntent.putExtra( EXTRA_STATUS, status.name() ); 
						broadcastIntent.putExtra( EXTRA_FILENAME, filename ); 
						sendBroadcast( broadcastIntent );
				}	}
				else
				{	setStatus( PlaylistStatus.ERROR_LOADING );
					// A null or empty filename never reaches loadPlaylist.
					broadcastError( filename, null );
				}
			}
			else if (ACTION_EXPAND.equals( action ))
			{   setStatus( PlaylistStatus.EXPANDING );
				// This local shadows the static field, which is why a successful expand assigns
				// the field through the class name.
				Playlist currentPlaylist = getCurrentPlaylist();
				if ( currentPlaylist != null )
				{	// extract parameters from intent:
					String playlist_id = currentPlaylist.id;
					final int files_res_id = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titles_res_id = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptions_res_id = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int track_types_res_id = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename passes this test, because "".equals(null) is false. The save
					// then fails in savePlaylist with ERROR_SAVING.
					boolean save_after_expanding = !"".equals( filename )
							&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					Playlist expandedPlaylist = null;
					// Don't start expanding if a cancel request has already arrived:
					if  ( cancelled )
					{	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						// The cancelled flag is checked before any resources are read or any
						// builder is created.
						broadcastError( null, currentPlaylist.id );
					}
					else 
					{	if	( currentPlaylist != null )
						{	Resources resources = getResources();
							if (resources != null)
							{	playlistExpander = new Playlist.PlaylistBuilder( currentPlaylist.id, currentPlaylist.name );
								if (playlistExpander != null)
								{	String[] file_urls = resources.getStringArray( files_res_id );
									String[] titles = resources.getStringArray( titles_res_id );
									String[] descriptions = resources.getStringArray( descriptions_res_id );
									String[] track_types = resources.getStringArray( track_types_res_id );
									playlistExpander.description  =  currentPlaylist.description;
									playlistExpander.author  = currentPlaylist.author;
									playlistExpander.title  = currentPlaylist.title;  playlistExpander.category  = currentPlaylist.category;
									playlistExpander.source  = currentPlaylist.source;
									expandedPlaylist = playlistExpander
											.addTracks( file_urls, titles, descriptions, track_types )
											.build();
								}
					}	}	}
					// A builder that reports cancellation takes precedence, even if build()
					// returned a playlist.
					if ( (playlistExpander != null && playlistExpander.isCancelled()) )
					{	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist_id ); 
					}
					else if  ( expandedPlaylist != null )
					{	setStatus( PlaylistStatus.EXPANDED );
						if ( expandedPlaylist != null )
						{	Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							Audio209699_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id ); 
							sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// listeners see EXPANDED and then either SAVED or an error.
						if (save_after_expanding  &&  expandedPlaylist != null)
						{	savePlaylist( expandedPlaylist, filename );
						}
					}
					else
					{	setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlist_id );
					}
				}
				else
				{	setStatus( PlaylistStatus.ERROR_EXPANDING );
					// With no current playlist there is nothing to expand, so a load or a
					// setCurrentPlaylist call must come first.
					broadcastError( null, null );
			}	}
			else if (ACTION_SAVE.equals( action ))
			{	setStatus( PlaylistStatus.SAVING );
				// extract parameters from intent:
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Saves whatever playlist the last load or expand left, which may be null.
				savePlaylist( currentPlaylist, filename );
			}
			else if ( ACTION_CANCEL.equals( action ))
			{ // Cancel requests are handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker thread is busy. The intent is still passed on to super and reaches onHandleIntent,
	 * where it does nothing.
	 */
	@Override
	public int  onStartCommand( Intent intent, int flags, int startId )
	{	if      (   intent != null
				&&  ACTION_CANCEL.equals( intent.getAction() )
				)
		{	cancelled = true;
			// Stop its threads:
			if ( playlistStorage != null)
			{	playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if  ( playlistExpander != null )
			{	playlistExpander.cancel();
			}
			// Asks the service to stop, which leads to onDestroy and its own cancellation of the
			// loader and the expander.
			stopSelf();
		}
		return  super.onStartCommand( intent, flags, startId );
	}

	
	
}
