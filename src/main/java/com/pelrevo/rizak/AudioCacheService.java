/*
 * Keeps an in-memory audio cache map for one current cache file, starts separate services that
 * download audio and save or load cache files, and turns their local broadcasts into its own
 * AudioCache broadcasts for clients. Commands arrive as onStartCommand actions or through the
 * binder's AudioCacheApi methods. Results come back through four receivers that onCreate registers
 * and onDestroy unregisters. A static name-to-map registry lets a map be passed between services
 * by file name, while savingFile, loadingFile and pendingFile keep the same save or load from
 * starting twice. Pending download keys and an active-download counter decide when the foreground
 * notification is removed and unsaved changes are written.
 */
package com.pelrevo.rizak;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Static registry shared by every instance in the process, keyed by cache file name; putCache
	 * creates it lazily and nothing here resets it, so registered maps stay reachable after the
	 * service is destroyed.
	 */
	private static Map<String, AudioCacheMap> caches = null;
	/**
	 * Name of the file whose save is in flight, or empty; startSave drops a second save of the
	 * same name, and the saver receiver ignores results for any other name.
	 */
	private String savingFile;
	/**
	 * Name of the file whose load is in flight, or empty; loadFile drops a repeat load of it, and
	 * the loader receiver clears it on a matching result.
	 */
	private String loadingFile;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Raised by each download that downloadFile starts and lowered when a pending
	 * download finishes, is cancelled or fails; it is clamped at zero, and reaching zero saves
	 * changes and leaves the foreground.
	 */
	private int activeDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Keys of downloads started but not yet finished; created on the first add and set back to
	 * null once emptied, so null and empty mean the same and isPending treats null as nothing
	 * pending.
	 */
	private Set<String> pendingDownloads;
	private AudioCacheApi.StatusListener listener;
	/**
	 * Cache file that backs cacheMap; SAVE_CACHE and LOAD_CACHE fall back to it when no name is
	 * given, and every download is stamped with it so its results can be matched to this cache.
	 */
	String currentFile = "";
	/**
	 * File to load once the running save ends; every saver result for savingFile loads it and
	 * clears it.
	 */
	private String pendingFile = "";
	/**
	 * Time of the last SAVED result for savingFile; compared with lastActivity by
	 * hasUnsavedChanges.
	 */
	private long lastSave;
	private long lastActivity;
	/**
	 * Reports the map's own deletions as a DELETED broadcast on success or an ERROR broadcast
	 * carrying the failed path.
	 */
	private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onFileDeleted(String key, String path, boolean success) {
			if (success)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);
	LocalBroadcastManager broadcastManager;
	/**
	 * Forwarded every status change of the current map; it is reattached whenever another map
	 * becomes current.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
	{
		@Override
		public void onStatusChanged(final String key, final CacheItem.CacheStatus newStatus) {
			// Stamping lastActivity makes hasUnsavedChanges true until the next SAVED result, so
			// any status change leads to a later save.
			lastActivity = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.example.player.extra.STATUS", newStatus.name());
			broadcastIntent.putExtra("com.example.player.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcastIntent);
			if (listener != null)
				listener.onStatusChanged(key, newStatus);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O; the id "audio_cache" must match the one
		// the builder in getNotificationBuilder uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			// Low importance, hidden on the lock screen, with no badge, lights or vibration, so
			// frequent progress updates stay quiet.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Guarantees a usable map with this service's listeners; a map equal to
		// AudioCacheMap.EMPTY is replaced by a fresh one.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(cacheListener);
		cacheMap.statusListener = statusListener;
		// Each receiver is registered once and only for local broadcasts; the null checks pair
		// with onDestroy, which unregisters the receivers and nulls them.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, intentFilter);
			savingFile = "";
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, intentFilter);
			loadingFile = "";
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers go first, so no result broadcast reaches this instance after this point,
		// including the result of the final save started below.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Writes currentFile one last time when there are unsaved changes; the save runs in the
		// separate saver service.
		saveIfChanged();
		if (cacheMap != null) {
			// Detaching listeners keeps a map still held in the static registry from calling back
			// into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets a new binder wrapping this service, through which clients call the
		// AudioCacheApi methods directly.
		return new AudioCacheBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

	/**
	 * Null or empty names are ignored; a null map removes the entry, so putCache(name, null)
	 * unregisters a name, and the guards keep null keys and values out of the ConcurrentHashMap,
	 * which rejects them.
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0)
		{
			if (caches == null)
				caches = new ConcurrentHashMap<>();
			if (cache != null)
				caches.put(filename, cache);
			else
				caches.remove(filename);
		}
	}

	/**
	 * Reads the flag that markNotFound writes under "notfound_" + filename; it is false for a name
	 * never marked or an empty name, and filename must not be null.
	 */
	static boolean isNotFound(Context context, String filename) {
		boolean result = false;
		if (filename.length() > 0)
		{
			SharedPreferences mPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (mPrefs != null)
				result = mPrefs.getBoolean("notfound_" + filename, false);
		}
		return result;
	}

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSave(currentFile, cacheMap);
		}
	}

	/**
	 * Starts the saver only for a non-empty name with a map and when that name is not already
	 * saving; the map is registered under the name first, so getCache can find it by that name,
	 * and savingFile is set before the start so repeated requests are dropped until a saver result
	 * clears it.
	 */
	private void startSave(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCache(filename, cache);
			intent.putExtra("com.example.player.extra.FILENAME", filename);
			savingFile = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Returns null for a null or empty name, before any putCache, or for a name never registered.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap result = null;
		if (filename != null && filename.length() > 0 && caches != null)
			result = caches.get(filename);
		return result;
	}

	/**
	 * Writes the flag asynchronously with apply; it is never cleared here, so a marked name stays
	 * marked.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences mPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (mPrefs != null)
			{
				SharedPreferences.Editor ed = mPrefs.edit();
				if (ed != null)
				{
					ed.putBoolean("notfound_" + filename, true);
					ed.apply();
				}
			}
		}
	}

	final void broadcastDeleted(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.player.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.player.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.example.player.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final boolean isPending(String key) { return (pendingDownloads != null && key != null && pendingDownloads.contains(key)); }

	/**
	 * A load of a name already in flight is dropped; loadingFile is cleared by LOADED for the
	 * current file, CANCELLED, FILE_NOT_FOUND or ERROR. A matching pendingFile is cleared because
	 * its load is now under way.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.example.player.extra.FILENAME", filename);
			loadingFile = filename;
			startService(intent);
			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent must carry an action; each action is matched by exact string and
		// unknown actions do nothing.
		String action = intent.getAction();
		if (action.equals("com.example.player.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			// With ONLY_IF_CHANGED set, the save runs only when lastActivity is newer than
			// lastSave; without it, the save always runs.
			if (!intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
				saveFile(filename);
		}
		else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			loadFile(filename);
		}
		else if (action.equals("com.example.player.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD"))
			downloadFile(intent.getStringExtra("com.example.player.extra.FROM_URI"), intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false), intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false), intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT"));
		else if (action.equals("com.example.player.AudioCache.action.DELETE"))
			deleteCachedFile(intent.getStringExtra("com.example.player.extra.FROM_URI"));
		return START_NOT_STICKY; // Don't restart service if stopped by OS.
	}

	/**
	 * Built once and reused, so each PROGRESS update only changes text and progress; ongoing and
	 * alert-once keep the updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		return notificationBuilder;
	}

	/**
	 * ArraySet drops duplicates, so a key added by both downloadFile and the DOWNLOADING broadcast
	 * is held once.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.player.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.example.player.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * After onDestroy has nulled the map this returns CacheItem.empty() rather than null.
	 */
	public final CacheItem getCacheItem(String key) {
		if (cacheMap != null)
			return cacheMap.getItem(key);
		return CacheItem.empty();
	}

	public final void setStatus(String key, CacheItem.CacheStatus status) {
		if (cacheMap != null)
			cacheMap.setStatus(key, status);
	}

	final void broadcastErrorMessage(String key, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.example.player.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.player.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.player.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public final void setProgress(String key, int progress) {
		if (cacheMap != null)
			cacheMap.setProgress(key, progress);
	}

	final void saveFile(String filename) {
		startSave(filename, cacheMap);
	}

	final void broadcastLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.player.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.player.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * With no map registered for next, a fresh empty map becomes current, is registered under next
	 * and a load of next is started, so its entries arrive later through the loader receiver.
	 * Otherwise the registered map is adopted with this service's listeners, and when merge is
	 * true and it differs, mergeFrom is called on it with the current map first. Example: current
	 * map A, registry holds B for "x", merge true: B.mergeFrom(A), cacheMap becomes B, currentFile
	 * becomes "x".
	 */
	final void switchCurrentFile(String next, boolean merge) {
		AudioCacheMap nextMap = getCache(next);
		if (nextMap == null) {
			cacheMap = new AudioCacheMap(cacheListener);
			cacheMap.statusListener = statusListener;
			putCache(next, cacheMap);
			loadFile(next);
		} else {
			nextMap.deleteListener = cacheListener;
			nextMap.statusListener = statusListener;
			if (merge && cacheMap != null && nextMap != cacheMap)
				nextMap.mergeFrom(cacheMap);
			cacheMap = nextMap;
		}
		currentFile = next;
	}

	/**
	 * Same as downloadFile without overwrite or autoplay.
	 */
	public final boolean queueDownload(String key) {
		return downloadFile(key, false, false, null);
	}

	/**
	 * Returns true when the key is already pending, when a cached file still exists, or when a
	 * download was started; returns false for a missing map, an empty key, or when DownloadPolicy
	 * refuses.
	 */
	public final boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(key)) {
			return true;
		}
		if (cacheMap == null || key == null || key.length() == 0)
			return false;
		// Unless overwrite is set, a key recorded as downloaded whose file still exists is served
		// from the cache: status READY and an ALREADY_IN_CACHE broadcast with the path, with no
		// new download.
		if (!overwrite && cacheMap.isDownloaded(key)) {
			String file = cacheMap.getFilePath(key);
			if (new File(file).exists()) {
				cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.example.player.extra.FROM_URI", key);
				broadcastIntent.putExtra("com.example.player.extra.TO_PATH", file);
				broadcastManager.sendBroadcast(broadcastIntent);
				return true;
			}
		}
		if (!DownloadPolicy.isAllowed()) return false;
		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		activeDownloads++;
		// Uses the same notification id as the PROGRESS updates, so that one notification shows
		// download progress.
		startForeground(R.id.audio_download_notification, notification);
		cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
		// The directory is created before the file name is chosen and stored, so TO_PATH points
		// inside an existing directory.
		new File(cacheMap.getDirectory()).mkdirs();
		String file = cacheMap.createFileName(key);
		cacheMap.setFileName(key, file);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.example.player.extra.FROM_URI", key);
		intent.putExtra("com.example.player.extra.TO_PATH", cacheMap.getFilePath(key));
		intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
		// FileDownloaderReceiver compares this name with currentFile to decide whether a result
		// belongs to the open cache or must be forwarded to AudioCacheUpdater.
		intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFile);
		intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		intent.putExtra("com.example.player.extra.OVERWRITE", false);

		ArrayList<String> mimeTypes = new ArrayList<>();
		mimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

		startService(intent);
		// Recording the key makes the next call for it return true at the pending check instead of
		// starting a second download.
		addPendingDownload(key);
		return true;
	}

	/**
	 * Returns false for a missing map, an empty key, a refusing DownloadPolicy, or a key not
	 * marked downloaded; otherwise returns true, even though the file deletion itself finishes
	 * later in FileDeleteTask.
	 */
	public final boolean deleteCachedFile(final String key) {
		if (cacheMap == null || key == null || key.length() == 0) return false;
		final File file;
		if (DownloadPolicy.isAllowed() && cacheMap.isDownloaded(key)) {
			final String path = cacheMap.getFilePath(key);
			// A downloaded entry without a path is reported as handled and left unchanged.
			if (path == null || path.length() <= 0) return true;
			file = new File(path);
			if (file.exists()) {
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onResult(boolean success) {
						if (success) {
							cacheMap.setDownloaded(key, false);
							// The entry stays in the map with downloaded false and status READY,
							// so isCached stays true while isInCache turns false.
							cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
							broadcastDeleted(key, path);
						} else
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
					}
				});
				task.execute(path);
			} else {
				cacheMap.setDownloaded(key, false);
				cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
			}
			return true;
		}
		return false;
	}

	/**
	 * Sets the downloaded flag of the entry keyed by path; with no map it does nothing.
	 */
	public final void setPinned(String path, boolean enable){
		if(cacheMap != null)
			cacheMap.setDownloaded(path, enable);
	}

	/**
	 * True when the map holds any entry for the key, downloaded or not.
	 */
	public final boolean isCached(String key) {
		boolean b = false;
		if (cacheMap != null)
			b = cacheMap.containsKey(key);
		return b;
	}

	/**
	 * True only when the key's entry is marked downloaded; the file itself is not checked.
	 */
	public final boolean isInCache(String key) {
		boolean b = false;
		if (cacheMap != null)
			b = cacheMap.isDownloaded(key);
		return b;
	}

	/**
	 * Empty string when there is no map; otherwise whatever the map returns for the key.
	 */
	public final String getFilePath(String key){
		String s ="";
		if (cacheMap != null)
			s = cacheMap.getFilePath(key);
		return s;
	}

	/**
	 * Example: lastSave 1000 and a status change at 1500 give true; a SAVED result at 2000 sets
	 * lastSave to 2000 and gives false until the next change.
	 */
	private boolean hasUnsavedChanges() {
		return this.lastActivity > this.lastSave;
	}

	/**
	 * Handles results of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * stamped with another cache file. SAVED fires the autoplay intent if asked and always
	 * broadcasts DOWNLOADED, while only a key still pending lowers the active count; CANCELLED and
	 * ERROR act only on pending keys and send no broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.example.player.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.example.player.extra.PATH");
					if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// the PendingIntent was cancelled; nothing to send
							}
						}
					}
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						// The last active download has ended: the count is clamped to zero,
						// changes are saved, and stopForeground(true) also removes the
						// notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else
						broadcastDownloaded(key, path);
				}
			} else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.player.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.player.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader results. A result is for the current file when it was stamped with the
	 * current cache file; such results or keys already in the map update the map and the
	 * pending set, CANCELLED and ERROR also release a key still pending after the current file
	 * changed, and others are ignored, except DOWNLOADED, which is forwarded to
	 * AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String parent = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
			// true when the download was started for the currently open cache file
			boolean forCurrentFile = (parent != null && parent.equals(currentFile));
			if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (key != null && key.length() > 0 && (forCurrentFile || cacheMap.containsKey(key))) {
					String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
					cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
					// Adding the key here makes a later result for it lower the active count even
					// if this instance did not start the download.
					addPendingDownload(key);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.player.extra.FROM_URI", key);
					broadcastIntent.putExtra("com.example.player.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Marks the entry downloaded, fires autoplay if asked, always broadcasts
				// DOWNLOADED, and lowers the active count when the download was for the current
				// file or pending.
				String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (forCurrentFile || cacheMap.containsKey(key)) {
						String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
						cacheMap.setDownloaded(key, true);
						cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// the PendingIntent was cancelled; nothing to send
								}
							}
						}

						// Read before the key leaves the pending set, because removing it first
						// would make isPending false.
						boolean pending = (forCurrentFile || isPending(key));
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						if (pending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs even when the entry was updated above, whenever the stamp names another
					// cache file; the updater gets every original extra plus that file name, key
					// and path, and reports back through AudioCacheUpdaterReceiver.
					if (!forCurrentFile) {
						// the download belongs to another cache file: let the updater record it there
						String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
						if (parent != null && !parent.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
							Intent updateIntent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", parent);
							updateIntent.putExtra("com.example.player.extra.KEY", key);
							updateIntent.putExtra("com.example.player.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (key != null && key.length() > 0 && (forCurrentFile || cacheMap.containsKey(key))) {
					long progress = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
					// Only the last path segment is shown in the notification. Example:
					// "/data/cache/a.mp3" has its last '/' at index 11, so it becomes "a.mp3"; a
					// backslash is tried when there is no slash, and a name with neither is kept
					// whole.
					if (path == null)
						path = "";
					else {
						int index = path.lastIndexOf('/');
						if (index < 0) {
							index = path.lastIndexOf('\\');
						}
						if (index >= 0) {
							index++;
							path = path.substring(index);
						}
					}
					// The byte counts are cast to int for the builder's progress bar, and the
					// notification is reposted under the download id.
					Notification notification = getNotificationBuilder()
						.setContentText(path)
						.setProgress((int) max, (int) progress, false)
						.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (key != null && key.length() > 0 && (forCurrentFile || cacheMap.containsKey(key) || isPending(key))) {
					// Marks the entry CANCELLED in the current map if it is there and, for a key of
					// the current file or a pending key, releases its download slot the same way a
					// finished download does, even once the current cache file has changed.
					if (forCurrentFile || cacheMap.containsKey(key))
						cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
					if (forCurrentFile || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (key != null && key.length() > 0 && (forCurrentFile || cacheMap.containsKey(key) || isPending(key))) {
					// Marks the entry ERROR as CANCELLED does and broadcasts either the
					// downloader's message with the key as FILE or a bare error with an empty FILE
					// extra.
					if (forCurrentFile || cacheMap.containsKey(key))
						cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);
					String message = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
						broadcastIntent.putExtra("com.example.player.extra.FILE", key);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						broadcastError();
					}
					if (forCurrentFile || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results of AudioCacheSaver only for the name in savingFile. Every outcome clears
	 * savingFile and starts the deferred pendingFile load; only SAVED stamps lastSave, which
	 * clears hasUnsavedChanges.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					lastSave = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.player.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.player.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of AudioCacheLoader. A plain LOADED for the current file adopts the
	 * registered map; with MERGE_AND_DELETE a loaded map for another file becomes current, gets
	 * the old entries merged in, is registered under currentFile, and its source file is deleted
	 * and marked not found.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
						// merge the loaded cache into the current one, then delete its file
						if (!filename.equals(currentFile)) {
							final AudioCacheMap cache = getCache(filename);
							if (cache != null) {
								cache.deleteListener = cacheListener;
								cache.statusListener = statusListener;
								if (cache != cacheMap && cacheMap != null)
									cache.mergeFrom(cacheMap);
								cacheMap = cache;
								// Registered under currentFile before the old name is removed
								// from the registry below, so the merged map stays reachable.
								putCache(currentFile, cacheMap);
								// The source is resolved in the app's private files directory; its
								// deletion runs in the background and its result is ignored.
								final File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean success) {
										}
									});
									task.execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								caches.remove(filename);
								// Stamping activity marks the merged entries as unsaved, so the
								// next save writes them under currentFile.
								lastActivity = System.currentTimeMillis();

								broadcastLoaded(filename);
							}
						}
					} else {
						// A LOADED result for a file that is not current is ignored, and
						// loadingFile keeps its value.
						if (filename.equals(currentFile)) {
							switchCurrentFile(filename, true);
							if (filename.equals(pendingFile)) {
								pendingFile = "";
							}
							lastActivity = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFile = "";
						}
					}
				}
			} else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

				// In merge mode a missing file is only marked not found and loadingFile is left
				// alone; otherwise an error is broadcast only for the load in flight.
				if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

				// ERROR in merge mode is ignored; otherwise it ends the matching load with an
				// error broadcast.
				if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}
}
