/*
 * Keeps an in-memory audio cache map, answers CacheConnection queries from it, and drives three
 * helper services (AudioCacheLoader, AudioCacheSaver, FileDownloader) by starting them with
 * intents. It hears their results through three receivers registered in onCreate and re-announces
 * them as AudioCache.broadcast.* intents. The loading and saving name fields record the request in
 * flight, so duplicate requests are dropped and stale results ignored. Switching cache files goes
 * through selectCache: the current map is saved first, and the queued file is loaded when that
 * save reports any outcome. Each status change from the map is broadcast, then passed to the
 * listener set through setListener.
 */
package com.obmelix.nada.adzan.kids;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.obmelix.nada.adzan.kids.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheConnection {
	//Members 
	private final Handler handler;
	/**
	 * The map every CacheConnection method delegates to. It is replaced by the map from a LOADED
	 * result and set to null in onDestroy, so each delegate checks for null first.
	 */
	private CacheConnection cache;
	/**
	 * Name of the file the current map was loaded from. It is set only when a load succeeds, and
	 * selectCache and onDestroy save back to it.
	 */
	private String loadedFileName;
	/**
	 * Name of the pending load, or empty when idle. Loader results are accepted only when their
	 * FILENAME extra equals it.
	 */
	private String loadingFileName;
	/**
	 * Name of the pending save, or empty when idle. It plays the same matching role for saver
	 * results.
	 */
	private String savingFileName;
	/**
	 * File to load once the pending save finishes; empty when nothing is waiting.
	 */
	private String queuedFileName;
	/**
	 * Set true when a request starts and false when its result arrives or its receiver is
	 * unregistered.
	 */
	private boolean saving;
	private boolean loading;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Set through setListener; it is called after the broadcast for each status change.
	 */
	private CacheListener listener;
	
	/* Definisikan Konstruktor */

	public AudioCacheService()
	{
		super();
	 // An empty loadedFileName makes selectCache load directly instead of saving first.
	 loadedFileName = "";
	 queuedFileName = "";
		// Gives the delegate methods a map to work on before any load completes.
		cache = new AudioCacheMap();
		handler = new Handler();
	}
	
	/* Override methods */
	
	@Override
	public IBinder onBind(Intent intent) {
		// A bound client receives a binder wrapping this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onCreate() {
		// Runs before any receiver is registered, so no result can arrive before the settings
		// exist.
		CacheSettings.init(this);
		// Replaces a null map or the static EMPTY instance, so the listener below is never
		// attached to the shared EMPTY object.
		if (cache==null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
		// Sends the broadcast first, then the in-process listener. The same wrapper is attached
		// again when a load replaces the map, because a loaded map is a new object.
		cache.setListener(new CacheListener() {
			@Override
			public void onStatusChange(String filename, CacheState status) {
				broadcastStatusChange(filename, status);
				if (listener!=null)
				{
					listener.onStatusChange(filename, status);
				}
			}
		});
		// Each receiver is created and registered only while its field is null. onDestroy nulls
		// the fields, so a re-created service registers again.
		if (downloaderReceiver==null)
		{
			// These four actions match the four branches of FileDownloaderReceiver.
			IntentFilter downloaderFilter = new IntentFilter("com.obmelix.nada.adzan.kids.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.obmelix.nada.adzan.kids.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.obmelix.nada.adzan.kids.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.obmelix.nada.adzan.kids.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if ((downloaderReceiver!=null))
			{
				registerAppReceiver(downloaderReceiver, downloaderFilter);	
			}
		}
		if (saverReceiver==null)
		{
			IntentFilter saverFilter = new IntentFilter("com.obmelix.nada.adzan.kids.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.obmelix.nada.adzan.kids.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.obmelix.nada.adzan.kids.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if ((saverReceiver!=null))
			{
				registerAppReceiver(saverReceiver, saverFilter);
				// Starts from an idle save state once the receiver that clears it is listening.
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver==null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.obmelix.nada.adzan.kids.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.obmelix.nada.adzan.kids.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.obmelix.nada.adzan.kids.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if ((loaderReceiver!=null))
			{
				registerAppReceiver(loaderReceiver, loaderFilter);
				// Starts from an idle load state, for the same reason as the save state above.
				loading = false;
				loadingFileName = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			// All three receivers are unregistered before cache is nulled below. This is why the
			// receivers can use cache without a null check.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFileName here keeps the startSave call below from being skipped as a
			// duplicate.
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Saves the map back to the file it came from. This is a no-op when nothing was loaded,
		// since startSave ignores an empty name. The saver's result is not heard, because the
		// receivers are already gone.
		startSave(loadedFileName);
		if (cache!=null)
		{
			// Detaches the wrapper listener; after cache is null, the delegates return their
			// defaults.
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent action. START_NOT_STICKY means the system does not restart the
		// service for pending work after killing it.
		String action = intent.getAction();
		if (action.equals("com.obmelix.nada.adzan.kids.AudioCache.action.START"))
		{
			
		}
		else if (action.equals("com.obmelix.nada.adzan.kids.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file name.
			if ((filename==null) || (filename.length()==0))
			{
				filename = "com.obmelix.nada.adzan.kids_cache.dat";
			}
			startSave(filename);
		}
		else if (action.equals("com.obmelix.nada.adzan.kids.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.FILENAME");
			if ((filename==null) || (filename.length()==0))
			{
				filename = "com.obmelix.nada.adzan.kids_cache.dat";
			}
			loadCache(filename);			
		}
		else if (action.equals("com.obmelix.nada.adzan.kids.AudioCache.action.SET_ITEM"))		
		{}
		else if (action.equals("com.obmelix.nada.adzan.kids.AudioCache.action.DOWNLOAD"))
		{
			String from = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI");
			// Both flags default to false when the extra is absent.
			boolean overwrite = intent.getBooleanExtra("com.obmelix.nada.adzan.kids.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", false);
			download(from, overwrite, autoplay);
		}
		else if (action.equals("com.obmelix.nada.adzan.kids.AudioCache.action.DELETE"))
		{
			String from = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI");
			// deleteItem rejects a null or empty URI itself.
			deleteItem(from);
		}
		return START_NOT_STICKY;
	}

	/* Private methods */
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// On API 33 and later, receivers are registered as not exported. Older versions instead
		// require senders to hold the app's permission string.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter, "com.obmelix.nada.adzan.kids.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}
	
	/**
	 * Does nothing when the name is empty, when the service is destroyed (cache is null), or when
	 * a save of the same name is already pending. The saver gets the map itself as an extra,
	 * together with the target name.
	 */
	private void startSave(String file_name)	
	{
		if ((file_name!=null) && (file_name.length()>0))
		{
			if (cache!=null)
			{
				if (file_name.equals(savingFileName)==false) 
				{
					Intent saverIntent = new Intent(this, AudioCacheSaver.class);
					// The cast holds because every value assigned to cache in this class is an
					// AudioCacheMap.
					saverIntent.putExtra("com.obmelix.nada.adzan.kids.extra.AUDIO_CACHE", (AudioCacheMap)cache);
					saverIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FILENAME", file_name);
					saving = true;
					// The name is recorded before the service starts, so a repeat call is dropped
					// until a saver result clears it.
					savingFileName = file_name;
					startService(saverIntent);
				}
			}
		}
	}

	
	/* Override CacheConnection */
	
	@Override
	public void setListener(CacheListener l) {
		// Only stored here. The wrapper listeners attached to the map read it at each status
		// change, so it survives map replacement.
		listener = l;
	}

	@Override
	public String getCacheDirPath() {
		// Each CacheConnection method below delegates to cache. When cache is null after
		// onDestroy, it returns "", false, NONE or CacheItem.empty().
		return (cache!=null) ? cache.getCacheDirPath() : "";
	}

	@Override
	public boolean contains(String key) {
		return (cache!=null ? cache.contains(key) : false);
	}

	@Override
	public CacheItem getItem(String key) {
		// Returns CacheItem.empty() rather than null once the service is destroyed.
		return (cache!=null ? cache.getItem(key) : CacheItem.empty());
	}

	@Override
	public void setItemProgress(String key, int progress) {
		if (cache!=null){ cache.setItemProgress(key, progress); }
	}

	@Override
	public void setItemStatusAt(String key, int progress, CacheState status) {
		if (cache!=null) {cache.setItemStatusAt(key, progress, status);}
	}

	@Override
	public void setItemStatus(String key, CacheState status) {
		if (cache!=null) {cache.setItemStatus(key, status);}
	}

	@Override
	public void setItemPath(String key, String path) {
		if (cache!=null) {cache.setItemPath(key, path);}
	}

	@Override
	public void setItemComplete(String key, boolean value) {
		if (cache!=null) {cache.setItemComplete(key, value);}
	}

	@Override
	public boolean isCached(String key) {
		return (cache!=null) ? cache.isCached(key) : false;
	}

	@Override
	public CacheState getStatus(String key) {
		return (cache!=null) ? cache.getStatus(key) : CacheState.NONE;
	}

	@Override
	public String getPath(String key) {
		return (cache!=null) ? cache.getPath(key) : "";
	}

	@Override
	public String getFileName(String key) {
		return (cache!=null) ? cache.getFileName(key) : "";
	}

	@Override
	public String newTempName(String key) {
		return (cache!=null) ? cache.newTempName(key) : "";
	}

	
	/* Definisikan kelas broadcast receiver */
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A plain if rather than part of the else chain below. An intent carries a single
			// action, so at most one branch still runs.
			if ("com.obmelix.nada.adzan.kids.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String from = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI");
				if ((from!=null) && (from.length()>0) && (cache.contains(from)))
				{
					String toPath = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.TO_PATH");	
					// The status update reaches the listeners through the map's wrapper.
					// broadcastDownloading then sends the target path as well.
					cache.setItemStatus(from, CacheState.DOWNLOADING);
					broadcastDownloading(from, toPath);
				}
			}
			if ("com.obmelix.nada.adzan.kids.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String from = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI");
				if ((from!=null) && (from.length()>0) && (cache.contains(from)))
				{
					String toPath = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.TO_PATH");	
					cache.setItemComplete(from, true);
					cache.setItemStatus(from, CacheItem.CacheState.DOWNLOADED);
					// AUTOPLAY is echoed from the downloader's result, which carries the value
					// download() put in its request.
					boolean autoplay = intent.getBooleanExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", false);
					broadcastDownloaded(from, toPath, autoplay);
				}
			}
			else if ("com.obmelix.nada.adzan.kids.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI");
				if ((from!=null) && (from.length()>0) && (cache.contains(from)))
				{
					cache.setItemStatus(from, CacheItem.CacheState.CANCELLED);
				}
			}
			else if ("com.obmelix.nada.adzan.kids.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI");
				if ((from!=null) && (from.length()>0) && (cache.contains(from))) 
				{
					// The item is marked ERROR before the error broadcast goes out. The broadcast
					// carries the downloader's message when one is present.
					cache.setItemStatus(from, CacheItem.CacheState.ERROR);	
					String error_message = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.ERROR_MESSAGE");
					if ((error_message!=null) && (error_message.length()>0))
					{
						broadcastError(error_message);
					}
					else
					{
						broadcastError();
					}
				}
			}
		}
	}
	
	/**
	 * Accepts only results whose FILENAME equals loadingFileName, so a result for a superseded
	 * load is dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obmelix.nada.adzan.kids.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String file_name = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.FILENAME");
				if ((file_name!=null) && (file_name.equals(loadingFileName)) )
				{
					loadedFileName = file_name;
					// The loaded map replaces the current one entirely. The wrapper listener must
					// be attached again below, or the new map's status changes would reach no one.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.obmelix.nada.adzan.kids.extra.AUDIO_CACHE");
					// Drops the queue entry if it names this file, so the same file is not loaded
					// twice.
					if (file_name.equals(queuedFileName))
					{
						queuedFileName = "";
					}
					cache.setListener(new CacheListener() {
						@Override
						public void onStatusChange(String filename, CacheState status) {
							broadcastStatusChange(filename, status);
							if (listener!=null)
							{
								listener.onStatusChange(filename, status);
							}
						}
					});
					broadcastLoaded(file_name);
					// The state is cleared after the LOADED broadcast. A new loadCache call for
					// this name is skipped until this point.
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.obmelix.nada.adzan.kids.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String file_name = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.FILENAME");
				if ((file_name!=null) && (file_name.equals(loadingFileName)) )
				{
					// Loader cancellation and error leave the current map and loadedFileName
					// unchanged.
					broadcastCancelled(file_name);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.obmelix.nada.adzan.kids.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String file_name = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.FILENAME");
				if ((file_name!=null) && (file_name.equals(loadingFileName)) )
				{
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Every outcome of the matching save (saved, cancelled or error) clears the save state and
	 * then loads any queued file. A cache switch therefore proceeds even when the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obmelix.nada.adzan.kids.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String file_name = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.FILENAME");
				if ((file_name!=null) && (file_name.equals(savingFileName)))
				{
					broadcastSaved(file_name);
					saving = false;
					savingFileName = "";
					if ((queuedFileName!=null)&&(queuedFileName.length()>0))
					{
						// loadCache clears queuedFileName itself; the assignment below covers the
						// case where loadCache skipped the request.
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.obmelix.nada.adzan.kids.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String file_name = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.FILENAME");
				if ((file_name!=null) && (file_name.equals(savingFileName)))
				{
					broadcastCancelled(file_name);
					saving = false;
					savingFileName = "";
					if ((queuedFileName!=null)&&(queuedFileName.length()>0))
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.obmelix.nada.adzan.kids.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String file_name = intent.getStringExtra("com.obmelix.nada.adzan.kids.extra.FILENAME");
				if ((file_name!=null) && (file_name.equals(savingFileName)))
				{
					broadcastError();
					saving = false;
					savingFileName = "";
					if ((queuedFileName!=null)&&(queuedFileName.length()>0))
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}
	
	/* Methods */
	
	public void selectCache(String file_name)
	{
		if (file_name.length()>0)
		{
			if ((loadedFileName!=null) && (loadedFileName.length()!=0))
			{
				if (file_name.equals(loadedFileName)==false)
				{
					queuedFileName = file_name;
					startSave(loadedFileName);
				}
				else
				{
					queuedFileName = "";
				}
			}
			else
			{
				loadCache(file_name);
			}
		}
	}
	
	/**
	 * Skipped when the name is empty, the service is destroyed, or the same name is already
	 * loading. The loader receives only the name; the map comes back in its LOADED broadcast.
	 */
	void loadCache(String file_name)
	{
		if ((file_name!=null) && (file_name.length()> 0)) 
		{
			if (cache!=null) 
			{
				if (file_name.equals(loadingFileName)==false)
				{
					Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
					loaderIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FILENAME", file_name);
					loading = true;
					loadingFileName = file_name;
					startService(loaderIntent);	
					// Clears the queue entry once its load has actually started.
					if (file_name.equals(queuedFileName))
					{
						queuedFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Fetches when overwrite is set, when the item is not cached, or when the file at its recorded
	 * path is gone. For example, a cached item whose file was deleted outside the app is fetched
	 * again. Returns false for an empty URI, a destroyed service or unavailable storage; in that
	 * last case no status changes.
	 */
	public boolean download(String from, boolean overwrite, boolean autoplay)
	{
		if ((cache!=null) && (from!=null) && (from.length()>0))
		{				
			if ((overwrite) || (cache.isCached(from)==false) || (((new File(cache.getPath(from))).exists())==false))
			{
				if (CacheSettings.isStorageAvailable())
				{
					// QUEUED covers the gap until the downloader reports DOWNLOADING.
					cache.setItemStatus(from, CacheItem.CacheState.QUEUED);
					File cacheDir = new File(cache.getCacheDirPath());
					cacheDir.mkdirs();
					// A fresh temp name is stored as the item's path before the intent is built,
					// so TO_PATH is read back through getPath.
					String toPath = cache.newTempName(from);
					cache.setItemPath(from, toPath);
					Intent downloaderIntent = new Intent(this, FileDownloader.class);
					downloaderIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", from);
					downloaderIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TO_PATH", cache.getPath(from));
					downloaderIntent.putExtra("com.obmelix.nada.adzan.kids.extra.ACCEPT_HEADER", "audio/*");
					downloaderIntent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", autoplay);
					// The overwrite decision was already made above; the downloader is always
					// given false.
					downloaderIntent.putExtra("com.obmelix.nada.adzan.kids.extra.OVERWRITE", false);
					ArrayList<String> unaccaptedMimeTypesArray = new ArrayList<>();
					unaccaptedMimeTypesArray.add("text/html");
					// text/html is listed as an unacceptable response type for this audio request.
					downloaderIntent.putStringArrayListExtra("com.obmelix.nada.adzan.kids.extra.UNACCEPTABLE_MIME_TYPES", unaccaptedMimeTypesArray);
					startService(downloaderIntent);
					return true;
				}
			}
			else
			{
				// The cached file already exists, so it is marked READY. The caller receives its
				// path and the autoplay flag in the ALREADY_IN_CACHE broadcast.
				final String path = cache.getPath(from);
				cache.setItemStatus(from, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(from, path, autoplay);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only a DOWNLOADING item gets a CANCEL intent. The downloader's CANCELLED broadcast then sets
	 * the item's status through FileDownloaderReceiver.
	 */
	public void cancelDownload(String from)
	{
		if ((cache!=null) && (from!=null) && (from.length()>0))
		{
			CacheState currentStatus = cache.getStatus(from);
			if (currentStatus == CacheState.QUEUED)
			{
				//Can't remove from queue yet
			}
			else if (currentStatus == CacheState.DOWNLOADING)
			{
				Intent cancelIntent = new Intent("com.obmelix.nada.adzan.kids.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", from);
				startService(cancelIntent);
			}
		}
	}

	
	/**
	 * Returns false when a precondition fails (including an uncached item or unavailable storage)
	 * and true otherwise. A true result does not mean the file was deleted: an asynchronous delete
	 * can still fail, and that is reported as an error broadcast.
	 */
	public boolean deleteItem(final String from)
	{
		if ((cache!=null) && (from!=null) && (from.length()>0) && CacheSettings.isStorageAvailable() && cache.isCached(from))
		{
			final String toPath = cache.getPath(from);
			if ((toPath!=null) && (toPath.length()>0))
			{
				if ((new File(toPath)).exists()) {
					// The callback checks cache for null because the service may be destroyed
					// before the background delete finishes.
					DeleteTask deleteTask = new DeleteTask(new DeleteTask.DeleteCallback() {
						@Override
						public void onDeleteFinished(boolean result) {
							if (cache == null) {
								return;
							}
							if (result) {
								// The item stays in the map with complete set to false and status
								// READY, so a later download fetches it again.
								cache.setItemComplete(from, false);
								cache.setItemStatus(from, CacheItem.CacheState.READY);
								broadcastDeleted(from, toPath);
							} else {
								broadcastError(from, getString(R.string.unable_to_delete_file, toPath));
							}
						}
					});
					deleteTask.execute(toPath);
				} else {
					// The file is already gone, so the entry is reset as after a delete, but no
					// DELETED broadcast is sent.
					cache.setItemComplete(from, false);
					cache.setItemStatus(from, CacheItem.CacheState.READY);
				}
			}
		}
		else
		{
			return false;
		}
		return true;
	}
		
	/* Broadcast Methods */
	
	void broadcastAlreadyInCache(String from, String to, boolean autoplay)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obmelix.nada.adzan.kids.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", from);
		broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TO_PATH", to);
		broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", autoplay);
		sendBroadcast(broadcastIntent);
	}
	
	void broadcastLoaded(String loaded_file_name)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obmelix.nada.adzan.kids.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FILENAME", loaded_file_name);
		sendBroadcast(broadcastIntent);
	}
	
	void broadcastCancelled(String cancelled_file_name)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obmelix.nada.adzan.kids.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FILENAME", cancelled_file_name);
		sendBroadcast(broadcastIntent);
	}
	
	void broadcastSaved(String saved_file_name)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obmelix.nada.adzan.kids.AudioCache.broadcast.SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FILENAME", saved_file_name);
		sendBroadcast(broadcastIntent);
	}
	
	void broadcastError()
	{
		// Sends the error with an empty FILE extra.
		broadcastError("");
	}
	
	void broadcastError(String error_file)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obmelix.nada.adzan.kids.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FILE", error_file);
		sendBroadcast(broadcastIntent);
	}
	
	void broadcastError(String error_file, String error_message)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obmelix.nada.adzan.kids.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.ERROR_MESSAGE", error_message);
		broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FILE", error_file);
		sendBroadcast(broadcastIntent);
	}
	
	void broadcastStatusChange(String file, CacheState status)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obmelix.nada.adzan.kids.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum constant's name string, not as the enum value.
		broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FILE", file);
		sendBroadcast(broadcastIntent);
	}
	
	void broadcastDownloading(String from, String to)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obmelix.nada.adzan.kids.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", from);
		broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TO_PATH", to);
		sendBroadcast(broadcastIntent);
	}
	
	void broadcastDownloaded(String from, String to, boolean autoplay)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obmelix.nada.adzan.kids.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", from);
		broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TO_PATH", to);
		// AUTOPLAY passes through unchanged from the download request to this broadcast.
		broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.AUTOPLAY", autoplay);
		sendBroadcast(broadcastIntent);
	}

	void broadcastDeleted(String from, String to)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obmelix.nada.adzan.kids.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.FROM_URI", from);
		broadcastIntent.putExtra("com.obmelix.nada.adzan.kids.extra.TO_PATH", to);
		sendBroadcast(broadcastIntent);
	}

}
