/*
 * Keeps a keyed map of audio cache entries (status, cached flag, file path, progress) and drives
 * downloads by starting a separate downloader service and reacting to its local broadcasts. The
 * map in use, cache, can be swapped for another map held in a static registry keyed by file name.
 * Saving registers the map there and hands the saver only the name, and loader, saver and updater
 * results come back as local broadcasts that this service relays as its own. Status changes stamp
 * changedTime, a finished save copies its start time into savedTime, and comparing the two decides
 * whether a save is due. Each download this service starts raises activeDownloads and puts it in
 * the foreground with a progress notification; matched final events lower the count, and at zero
 * the map is saved if changed and the notification dropped.
 */
package com.taldavo.badshahpaagal;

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

/**
 * Implements AudioCacheManager by delegating each query and update to cache; once onDestroy has
 * nulled cache, queries fall back to empty or false results and updates are dropped.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Shared by every instance and created lazily by the first putCacheMap with a non-empty name;
     * until then it is null, which getCacheMap treats as no map registered.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Keys with a download in progress as seen by this service: download adds a key after starting
     * the downloader, and a DOWNLOADING event adds it too. It is created on first add and set back
     * to null whenever it becomes empty, so readers go through isPending or check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once per download call that starts the downloader. Final events for a pending
     * key, or for a key of the current file, decrement it. On reaching zero
     * it is clamped to 0, the map is saved if changed, and the foreground notification is removed.
     */
    private int activeDownloads;

    // Event listeners
    private AudioCacheManager.StatusListener listener;
    /**
     * Given to every map this service creates or adopts as its delete listener, turning a deletion
     * result into a DELETED broadcast or an ERROR broadcast whose message names the path. It is
     * declared before cache, so it is already set when the field initializer builds the first map.
     */
    private AudioCacheMap.DeleteListener mapListener =
            (fileName, path, success) -> {
                if (success) {
                    broadcastDeleted(fileName, path);
                } else {
                    broadcastFailed(fileName, getString(R.string.unable_to_delete_file, path));
                }
            };

    //region SECTION: Fields

    private long changedTime;
    /**
     * hasChangedSinceSave compares this with changedTime. changedTime moves on every status change
     * and on every completed load; savedTime moves only when a save of the current saving name
     * succeeds, and takes the time that save started (savingTime), so that changes made while it
     * runs still count as unsaved.
     */
    private long savedTime;
    /**
     * Start time of the save named by savingFileName; copied into savedTime only on its SAVED
     * event. Example: a change at t=100, a save started at t=150, another change at t=170; after
     * SAVED, savedTime is 150 and changedTime 170, so the map still counts as changed.
     */
    private long savingTime;

    // Currently loaded filename
    String currentFileName = "";
    /**
     * Name of the load in flight, or empty when none; startLoader refuses to start a second load
     * of the same name. Loader results without the merge flag that name it clear it.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight, or empty; a save request for the same name is dropped while it
     * runs. Saver events naming any other file are ignored, so a stale result cannot move
     * savedTime.
     */
    private String savingFileName;
    /**
     * A file whose load waits for the current save to end: each saver outcome matched to
     * savingFileName starts its loader and clears it. startLoader and a current-file LOADED also
     * clear it once that name is loaded.
     */
    private String pendingFileName = "";

    // Local event broadcast
    LocalBroadcastManager localBroadcaster;
    /**
     * The four receivers are created and registered in onCreate only while null, and unregistered
     * and nulled in onDestroy before cache is dropped, so their handlers can use cache without a
     * null check.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * One builder is kept and reused for every download notification, so values set by an earlier
     * build stay on it until set again.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Maps containing status for all audio files
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    //endregion SECTION: Fields

    //region SECTION: Lifecycle

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service, through which clients call the
        // AudioCacheManager methods directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind, which keeps its default here, when clients
     * bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Allow clients to rebind
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.context = getApplicationContext();
        // Every AudioCacheMap shares this static directory, an "audio" folder inside the app's
        // cache directory; download creates it with mkdirs before starting the downloader.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // For Android Oreo and newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" has to match the id given to the builder in
            // getNotificationBuilder; channels exist only from Android 8.0, so older versions skip
            // this block.
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Secret lock-screen visibility, no badge, lights or vibration, and low importance
            // keep the frequent progress updates quiet and off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map, so this only replaces a null map or the
        // shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(mapListener);
        // statusListener is declared after cache, so it was still null when the field initializer
        // built the map; this assignment is what lets status changes update changedTime and send
        // STATUS_CHANGE.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Every category on a broadcast intent must appear in the filter for it to match, so
            // DEFAULT is added for senders that attach it, as this service's own broadcasts do.
            final IntentFilter intentFilter = new IntentFilter("com.taldavo.badshahpaagal.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.taldavo.badshahpaagal.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.taldavo.badshahpaagal.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.taldavo.badshahpaagal.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.taldavo.badshahpaagal.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.taldavo.badshahpaagal.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.taldavo.badshahpaagal.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.taldavo.badshahpaagal.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, intentFilter);
                // Empty means no save in flight, so the first startSaver of any name goes ahead.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.taldavo.badshahpaagal.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.taldavo.badshahpaagal.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.taldavo.badshahpaagal.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.taldavo.badshahpaagal.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, intentFilter);
                // Empty means no load in flight, so the first startLoader of any name goes ahead.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.taldavo.badshahpaagal.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.taldavo.badshahpaagal.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.taldavo.badshahpaagal.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Updater results concern keys whose map is not the current one; the DOWNLOADED
            // handler of the downloader receiver starts that work.
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the action: a FILENAME extra picks the map file for save and load, and
     * FROM_URI names the key for download and delete.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system never redelivers a null intent here. An intent
        // without an action matches none of the branches.
        final String action = intent.getAction();
        String fileName;

        // The START and SET_ITEM branches are empty: their only effect is that the service gets
        // created if it was not running.
        if ("com.taldavo.badshahpaagal.AudioCache.action.START".equals(action)) {

        } else if ("com.taldavo.badshahpaagal.AudioCache.action.SAVE_CACHE".equals(action)) {
            // Start saving the current cache map to a file
            fileName = intent.getStringExtra("com.taldavo.badshahpaagal.extra.FILENAME");
            // With no FILENAME extra the current file name is used; if both are empty the save is
            // silently skipped by startSaver.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // If ONLY_IF_CHANGED parameter is false OR the cache has changed since the last save
            if (!intent.getBooleanExtra("com.taldavo.badshahpaagal.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
                saveFile(fileName);
        } else if ("com.taldavo.badshahpaagal.AudioCache.action.LOAD_CACHE".equals(action)) {
            // Load the cache map from a file
            fileName = intent.getStringExtra("com.taldavo.badshahpaagal.extra.FILENAME");
            // Same fallback as for saving; an empty result, or a name already loading, makes
            // startLoader do nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            startLoader(fileName);
        } else if ("com.taldavo.badshahpaagal.AudioCache.action.SET_ITEM".equals(action)) {

        } else if ("com.taldavo.badshahpaagal.AudioCache.action.DOWNLOAD".equals(action)) {
            // The result of download is not reported to the sender; a missing FROM_URI gives a
            // null key, and download then returns false without any broadcast. Clients follow
            // progress through the AudioCache broadcasts.
            download(intent.getStringExtra("com.taldavo.badshahpaagal.extra.FROM_URI")
                    , intent.getBooleanExtra("com.taldavo.badshahpaagal.extra.OVERWRITE", false)
                    , intent.getBooleanExtra("com.taldavo.badshahpaagal.extra.AUTOPLAY", false)
                    , intent.getParcelableExtra("com.taldavo.badshahpaagal.extra.AUTOPLAY_INTENT"));
        } else if ("com.taldavo.badshahpaagal.AudioCache.action.DELETE".equals(action)) {
            // Returns quietly for a missing key or an entry not marked cached; a DELETED broadcast
            // is sent only when a file on disk was actually deleted.
            deleteCachedFile(intent.getStringExtra("com.taldavo.badshahpaagal.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first so no late event touches the state torn down below; the
     * final save then still has cache to work with.
     */
    @Override
    public void onDestroy() {
        // Unregister all local broadcast receivers
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save any changes in the cache to the file system
        saveIfChanged();

        // The map may stay in the static registry, where a save or setCurrentFile put it, and
        // outlive this service; detaching the listeners stops it from calling back into a
        // destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // From here the AudioCacheManager methods return their empty defaults.
        cache = null;
        super.onDestroy();
    }

    //endregion SECTION: Lifecycle

    public static void putCacheMap( String fileName, AudioCacheMap cacheMap ) {
        // A null or empty name is ignored; a null map removes the entry for the name, since a
        // ConcurrentHashMap rejects null values.
        if ( fileName != null && fileName.length() > 0 ) {
            if ( cacheMaps == null )
                cacheMaps = new ConcurrentHashMap<>();
            if ( cacheMaps != null ) {
                if ( cacheMap != null )
                    cacheMaps.put( fileName, cacheMap );
                else
                    cacheMaps.remove( fileName );
            }
        }
    }

//region SECTION: Service control

    @Override
    public final boolean enqueueDownload(String key) {
        // Queues a plain download: no overwrite, no autoplay and no autoplay intent.
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when its file is already on disk, or when the
     * downloader was started. Returns false for a null or empty key, a missing cache, or no
     * connectivity. Foreground mode and the active count are entered only when the downloader
     * is started.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending key returns true before any other check, so a repeated call neither counts
        // again nor resends the downloader intent. isPending is false for null, so a null key
        // falls through to the checks below.
        if (isPending(key)) {
            // File is already being downloaded, nothing to be done here
            return true;
        }

        if (cache != null && key != null && key.length() > 0) {
            // A cached entry whose file is missing on disk falls through and is downloaded again;
            // overwrite skips this check entirely.
            if (!overwrite && cache.isCached(key)) {
                // File is already cached, do not re-download
                final String path = cache.getFilePath(key);
                if (new File(path).exists()) {
                    // READY plus an ALREADY_IN_CACHE broadcast with the existing path stand in for
                    // a download; no foreground notification or count change happens on this path.
                    cache.setStatus(key, CacheItem.Status.READY);
                    // Send broadcast to let the world know this file was already in the cache
                    final Intent intent = new Intent();
                    intent.setAction("com.taldavo.badshahpaagal.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.taldavo.badshahpaagal.extra.FROM_URI", key);
                    intent.putExtra("com.taldavo.badshahpaagal.extra.TO_PATH", path);
                    localBroadcaster.sendBroadcast(intent);
                    return true;
                }
            }

            // Without connectivity nothing changes and false is returned; the caller gets no
            // broadcast.
            if (ConnectivityChecker.isAvailable()) {
                // QUEUED marks the entry as soon as the downloader is asked; DOWNLOADING comes
                // later from the downloader's own event.
                cache.setStatus(key, CacheItem.Status.QUEUED);
                // The result of mkdirs is ignored, so an already existing directory is not an
                // error.
                new File(cache.getDirectory()).mkdirs();
                // The path is stored in the map before the intent reads it back as TO_PATH.
                final String path = cache.createFilePath(key);
                cache.setFilePath(key, path);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.taldavo.badshahpaagal.extra.FROM_URI", key);
                intent.putExtra("com.taldavo.badshahpaagal.extra.TO_PATH", cache.getFilePath(key));
                // The accept header asks only for audio responses.
                intent.putExtra("com.taldavo.badshahpaagal.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.taldavo.badshahpaagal.extra.AUTOPLAY", autoplay);
                // The receiver reads this name back from the downloader's events and compares it
                // with currentFileName to decide whether a result belongs to cache or must go
                // through the updater for another map.
                intent.putExtra("com.taldavo.badshahpaagal.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.taldavo.badshahpaagal.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.taldavo.badshahpaagal.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.taldavo.badshahpaagal.extra.OVERWRITE", false);

                // Add any mime types that should never be downloaded
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // text/html is the only refused type.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.taldavo.badshahpaagal.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The shared builder is reused, so the text is cleared here; a progress value from
                // an earlier download stays until the next PROGRESS event sets a new one.
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count rises before startForeground; every matched final event lowers it by
                // one. Example: two downloads started give 2, the first DOWNLOADED gives 1 and
                // keeps the notification, the second gives 0, saves if changed and leaves the
                // foreground.
                activeDownloads++;
                // Same id that PROGRESS events pass to notify, so progress updates replace this
                // notification.
                startForeground(R.id.audio_download_notification, notification);

                // Start the downloader service
                startService(intent);
                // startService only queues the start, so the key is pending before any downloader
                // event is handled.
                addPending(key);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns false only for no cache, an empty key or an entry not marked cached; true means
     * deletion was started or nothing was on disk, and a later failure shows up only as an ERROR
     * broadcast.
     */
    @Override
    public final boolean deleteCachedFile(final String key) {
        // Remove file from the cache
        if (cache == null || key == null || key.length() == 0
                || !cache.isCached(key))
            return false;
        final String path = cache.getFilePath(key);
        // A cached entry without a path counts as done and is left unchanged.
        if (path == null || path.length() == 0) {
            return true;
        }
        // Deletion runs off the calling thread. The entry changes only after the file is really
        // gone, and a failure leaves it cached and broadcasts an error. The map is held here,
        // because the service may be destroyed, and its cache nulled, before the deletion ends.
        if (new File(path).exists()) {
            final AudioCacheMap map = cache;
            // Delete the file this key represents
            new FileDeleter(success -> {
                if (success) {
                    // Mark the key as no longer cached
                    map.setCached(key, false);
                    // Mark the key as ready
                    map.setStatus(key, CacheItem.Status.READY);
                    // Broadcast file deleted event
                    broadcastDeleted(key, path);
                } else {
                    // When deletion fails, the entry stays cached and its status is untouched.
                    broadcastFailed(key, getString(R.string.unable_to_delete_file, path));
                }
            }).execute(path);
        } else {
            // Mark the key as no longer cached
            cache.setCached(key, false);
            // Mark the key as ready
            cache.setStatus(key, CacheItem.Status.READY);
        }

        // Also reached when the file was already gone: the entry was then updated at once, and no
        // DELETED broadcast is sent.
        return true;
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        // Without a cache an empty item is returned rather than null, so callers need no null
        // check.
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        // Update item in cache
        if (cache != null)
            cache.setStatus(key, status);
    }

    /**
     * Pinning is stored as the entry's cached flag; there is no separate pinned state.
     */
    @Override
    public final void setPinned(String key, boolean pinned) {
        // Update item in cache
        if (cache != null)
            cache.setCached(key, pinned);
    }

    @Override
    public final void setProgress(String key, int progress) {
        // Update item in cache
        if (cache != null)
            cache.setProgress(key, progress);
    }

    @Override
    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    @Override
    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        // An empty string, not null, when no cache exists.
        return "";
    }

    /**
     * Saves cache under any given name, not only the current one; startSaver ignores an empty name
     * or one already being saved.
     */
    final void saveFile(String fileName) {
        startSaver(fileName, this.cache);
    }

    /**
     * fileName must not be null, as its length is read; an empty name gives false. The flag lives
     * in private preferences named "AudioCacheService" under "notfound_" plus the name, and
     * nothing here clears it.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null)
                notFound = sharedPref.getBoolean("notfound_" + fileName, false);
        }
        return notFound;
    }

    /**
     * apply writes the flag in the background and returns at once; a null or empty name writes
     * nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            // A second request for the name already being saved is dropped, not queued; changes
            // after savingTime stay unsaved until the next saveIfChanged.
            if (map != null && !fileName.equals(savingFileName)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                // The saver intent carries only the name, so the map is put in the static registry
                // under it first.
                putCacheMap(fileName, map);
                intent.putExtra("com.taldavo.badshahpaagal.extra.FILENAME", fileName);
                // savingFileName and savingTime are set before the saver starts, so its SAVED
                // result can be matched and dated.
                savingFileName = fileName;
                savingTime = System.currentTimeMillis();
                // On Android 8.0 and later a service started this way must call startForeground
                // soon after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Switches to fileName. If no map is registered under that name, a new empty map becomes the
     * cache, is registered, and is filled by a loader. Otherwise the registered map is reused with
     * this service's listeners, and with merge the in-memory entries are merged into it
     * first.
     */
    final void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap == null) {
            // The old map is not merged in this branch; it stays reachable only if it was
            // registered under its own name.
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = statusListener;

            AudioCacheService.putCacheMap(fileName, cache);
            // When LOADED arrives for this name while it is still current, setCurrentFile runs
            // again with merge, so the map then registered under the name becomes cache after
            // taking in this map's entries.
            startLoader(fileName);
        } else {
            // Listeners are reattached because the registered map may have been put there by
            // another caller of putCacheMap, or had them cleared in onDestroy.
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = statusListener;

            // Merging a map into itself is avoided; entries flow from the old cache into the
            // registered map, never the other way.
            if (merge && this.cache != null && cacheMap != this.cache)  {
                cacheMap.merge(this.cache);
            }

            this.cache = cacheMap;
        }

        // currentFileName changes last, after cache has been switched.
        currentFileName = fileName;
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap( String fileName ) {
        AudioCacheMap map = null;
        if ( fileName != null && fileName.length() > 0 && cacheMaps != null )
            map = cacheMaps.get( fileName );
        return map;
    }

    /**
     * A null or empty name, or one already loading, does nothing. The loader is started as a plain
     * service, unlike the saver and updater.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0
                && !fileName.equals(loadingFileName)) {

            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.taldavo.badshahpaagal.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // A load started for the waiting file clears the wait, so a later save outcome does
            // not start it again.
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * Folds the map just loaded under fileName into the current one. Example: current file "b",
     * loaded "a": the map registered under "a" takes in cache's entries, becomes cache and is
     * registered under "b"; the file "a" is deleted and flagged not found, and "a" leaves the
     * registry. Returns false, changing nothing, for the current name or when no map is registered
     * under fileName.
     */
    private boolean mergeAndDelete(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            final AudioCacheMap cacheMap = getCacheMap( fileName );
            if (cacheMap != null) {

                // Reattach the listeners
                if (cacheMap != null) {
                    cacheMap.deleteListener = mapListener;
                    cacheMap.statusListener = statusListener;

                    // Add entries from current cache
                    if (cacheMap != cache && cache != null) {
                        // Entries flow from the current cache into the loaded map.
                        cacheMap.merge(cache);
                    }

                    // Replace current with merged map
                    cache = cacheMap;
                    // Re-registered under the current name, so later saves and lookups of
                    // currentFileName reach the merged map.
                    putCacheMap(currentFileName, cache);
                }

                // Delete cache file on disk
                final File f = getFileStreamPath(fileName);
                final String path = f.getAbsolutePath();
                if (f.exists()) {
                    // The deletion result is ignored.
                    new FileDeleter(success -> {
                    }).execute(path);
                }

                // The flag is set whether or not the file existed or its deletion succeeds.
                markNotFound(this, fileName);

                if ( fileName != null && fileName.length() > 0 && cacheMaps != null )
                    cacheMaps.remove( fileName );

                return true;
            }
        }
        return false;
    }

//endregion SECTION: Service control

    //region SECTION: Local broadcasts

    final void broadcastDownloaded(String key, String path) {
        // DOWNLOADED carries the key as FROM_URI and the local file as TO_PATH; it is sent only
        // for the current file or from an updater result.
        final Intent intent = new Intent();
        intent.setAction("com.taldavo.badshahpaagal.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldavo.badshahpaagal.extra.FROM_URI", key);
        intent.putExtra("com.taldavo.badshahpaagal.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.taldavo.badshahpaagal.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldavo.badshahpaagal.extra.FROM_URI", key);
        intent.putExtra("com.taldavo.badshahpaagal.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Here FILE holds the key, not a path.
     */
    final void broadcastFailed(String key, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.taldavo.badshahpaagal.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldavo.badshahpaagal.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.taldavo.badshahpaagal.extra.FILE", key);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Same ERROR action with an empty FILE and no ERROR_MESSAGE, used when a saver, loader or
     * downloader failure comes without a specific message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.taldavo.badshahpaagal.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldavo.badshahpaagal.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The same CANCELLED broadcast serves cancelled saves and cancelled loads, with the map file
     * name as FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.taldavo.badshahpaagal.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldavo.badshahpaagal.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.taldavo.badshahpaagal.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldavo.badshahpaagal.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.taldavo.badshahpaagal.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldavo.badshahpaagal.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

//endregion SECTION: Local broadcasts

    //region SECTION: Receivers

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each handler acts on a key only when the event's map file is current or cache already
         * has the key; events for other maps with unknown keys are skipped, except that DOWNLOADED
         * still forwards them to the updater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.taldavo.badshahpaagal.extra.AUDIO_CACHE_FILENAME");
            // A missing name counts as not current.
            final boolean isCurrentPlaylist = fileName != null && fileName.equals(currentFileName);

            if ("com.taldavo.badshahpaagal.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String key = intent.getStringExtra("com.taldavo.badshahpaagal.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentPlaylist || cache.hasItem(key))) {

                    final String path = intent.getStringExtra("com.taldavo.badshahpaagal.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Adding a key already in the set has no effect; for a key not yet pending,
                    // this makes its later final event lower activeDownloads.
                    addPending(key);

                    final Intent fullIntent = new Intent();
                    fullIntent.setAction("com.taldavo.badshahpaagal.AudioCache.broadcast.DOWNLOADING");
                    fullIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    fullIntent.putExtra("com.taldavo.badshahpaagal.extra.FROM_URI", key);
                    fullIntent.putExtra("com.taldavo.badshahpaagal.extra.TO_PATH", path);
                    localBroadcaster.sendBroadcast(fullIntent);
                }
            }

            if ("com.taldavo.badshahpaagal.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String key = intent.getStringExtra("com.taldavo.badshahpaagal.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentPlaylist || cache.hasItem(key))) {

                    final String path = intent.getStringExtra("com.taldavo.badshahpaagal.extra.TO_PATH");
                    // Cached is set before the status, so anything reacting to DOWNLOADED already
                    // sees the entry as cached.
                    cache.setCached(key, true);
                    cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                    // For another file, autoplay and the DOWNLOADED broadcast come from the
                    // updater's SAVED event, once.
                    if (isCurrentPlaylist && intent.getBooleanExtra("com.taldavo.badshahpaagal.extra.AUTOPLAY", false)) {
                        // A cancelled PendingIntent is ignored; the download still counts as
                        // finished.
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.taldavo.badshahpaagal.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //
                            }
                        }
                    }

                    // Taken before the key is removed from the pending set below, which would
                    // otherwise make isPending false.
                    boolean shouldDecrement = isCurrentPlaylist || isPending(key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (isCurrentPlaylist)
                        broadcastDownloaded(key, path);

                    if (shouldDecrement) {// Decrement active downloads count
                        // Clamping at zero keeps extra final events, such as repeats for one key
                        // of the current file, from driving the count negative.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache map if it has changed since last save
                            saveIfChanged();
                            // Clear download progress notification
                            stopForeground(true);
                        }
                    }
                }

                // Runs even when the key was skipped above, so downloads for another map are
                // handed on whenever name, key and path are present.
                if (!isCurrentPlaylist) {
                    final String path = intent.getStringExtra("com.taldavo.badshahpaagal.extra.TO_PATH");
                    if (fileName != null && fileName.length() > 0
                            && key != null && key.length() > 0
                            && path != null && path.length() > 0) {

                        Intent updaterIntent = new Intent("com.taldavo.badshahpaagal.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        // All downloader extras are copied, AUTOPLAY and AUTOPLAY_INTENT among
                        // them, and then the name, key and path are set under the updater's own
                        // extra names.
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.taldavo.badshahpaagal.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.taldavo.badshahpaagal.extra.KEY", key);
                        updaterIntent.putExtra("com.taldavo.badshahpaagal.extra.PATH", path);
                        // Started with startForegroundService, as the saver is.
                        ContextCompat.startForegroundService(AudioCacheService.this,
                                updaterIntent);
                    }
                }
            }

            if ("com.taldavo.badshahpaagal.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.taldavo.badshahpaagal.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentPlaylist || cache.hasItem(key))) {
                    // Byte counts are cast to int for the notification, so sizes above
                    // Integer.MAX_VALUE wrap. With no TOTAL_BYTES, max is 0 and setProgress(0, 0,
                    // false) shows no bar.
                    final long progress = intent.getLongExtra("com.taldavo.badshahpaagal.extra.PROGRESS_BYTES", 0);
                    final long max = intent.getLongExtra("com.taldavo.badshahpaagal.extra.TOTAL_BYTES", 0);
                    String text;

                    final String toPath = intent.getStringExtra("com.taldavo.badshahpaagal.extra.TO_PATH");
                    // Only the file name part of the target path is shown, for example "song.mp3".
                    if (toPath != null)
                        text = getFileName(toPath);
                    else
                        text = "";
                    final Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                    // notify with the foreground id updates the same notification instead of
                    // adding one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.taldavo.badshahpaagal.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.taldavo.badshahpaagal.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentPlaylist || cache.hasItem(key))) {
                    // The pending check comes before removal, for the same reason as in
                    // DOWNLOADED.
                    cache.setStatus(key, CacheItem.Status.CANCELLED);

                    final boolean shouldDecrement = isCurrentPlaylist || isPending(key);

                    // Remove from downloads map
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if (shouldDecrement) {
                        // Decrement active downloads count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache map if it has changed since last save
                            saveIfChanged();
                            // Clear download progress notification
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.taldavo.badshahpaagal.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.taldavo.badshahpaagal.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentPlaylist || cache.hasItem(key))) {
                    cache.setStatus(key, CacheItem.Status.ERROR);

                    final String errorMessage = intent.getStringExtra("com.taldavo.badshahpaagal.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with the key; otherwise only the
                    // bare ERROR goes out.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.taldavo.badshahpaagal.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.taldavo.badshahpaagal.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.taldavo.badshahpaagal.extra.FILE", key);
                        localBroadcaster.sendBroadcast(errorIntent);
                    } else
                        broadcastError();

                    // Here the set is cleared only when the count is lowered; the result matches
                    // the other branches, since removal only matters for pending keys.
                    if (isCurrentPlaylist || isPending(key)) {
                        // Remove from downloads map
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Decrement active downloads count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache map if it has changed since last save
                            saveIfChanged();
                            // Clear download progress notification
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Example: "/data/audio/song.mp3" gives "song.mp3". Backslashes are used only when no slash
     * occurs; a path with no separator is returned whole, one ending in a separator gives "", and
     * null gives "".
     */
    static String getFileName(String path) {
        if (path == null)
            return "";

        // Remove path info if evident
        int end = path.lastIndexOf('/');
        if (end < 0)
            end = path.lastIndexOf('\\');
        if (end >= 0) {
            end++;
            path = path.substring(end);
        }
        return path;
    }

    /**
     * Acts only on results for the name in savingFileName, so an outcome of an earlier or foreign
     * save is ignored. Every matched outcome frees the saver slot and starts a waiting load, if
     * any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.taldavo.badshahpaagal.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.taldavo.badshahpaagal.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only success moves savedTime, so after a cancel or error hasChangedSinceSave
                    // stays true and the next saveIfChanged tries again.
                    savedTime = savingTime;
                    broadcastSaved(fileName);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // The waiting load starts after the save ends, whatever its outcome.
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.taldavo.badshahpaagal.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.taldavo.badshahpaagal.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.taldavo.badshahpaagal.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String errorFileName = intent.getStringExtra("com.taldavo.badshahpaagal.extra.FILENAME");
                if (errorFileName != null && errorFileName.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Loads of the current file replace cache through setCurrentFile, loads flagged
     * MERGE_AND_DELETE are folded into cache, and loads of other files just free the loader slot.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.taldavo.badshahpaagal.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.taldavo.badshahpaagal.extra.FILENAME");
                // A LOADED without a file name is ignored.
                if (fileName != null && fileName.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.taldavo.badshahpaagal.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeAndDelete refuses the current name and returns false if no map is
                        // registered under fileName; nothing is broadcast then.
                        if (mergeAndDelete(fileName)) {
                            // The merged map counts as changed, so the next saveIfChanged writes
                            // it.
                            changedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // With merge, the entries held in cache during the load are merged into
                        // the map registered under the name.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(pendingFileName))
                            pendingFileName = "";
                        changedTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        // Cleared after setCurrentFile; if no map is registered under the name,
                        // the startLoader call inside it is skipped because this name is still
                        // loading.
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // A load of another file only registers its map; later loads of it run.
                        loadingFileName = "";
                    }
                }
            }

            if ("com.taldavo.badshahpaagal.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.taldavo.badshahpaagal.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Uses the same CANCELLED action as a cancelled save.
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.taldavo.badshahpaagal.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.taldavo.badshahpaagal.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.taldavo.badshahpaagal.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load, a missing file only sets the not-found flag; no
                // error is broadcast and loadingFileName is left as is.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            if ("com.taldavo.badshahpaagal.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String errorFileName = intent.getStringExtra("com.taldavo.badshahpaagal.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.taldavo.badshahpaagal.extra.MERGE_AND_DELETE", false);
                // Failures of merge-and-delete loads send nothing.
                if (!mergeAndDelete && errorFileName != null && errorFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Results for downloads whose map is not current. SAVED runs autoplay and broadcasts
     * DOWNLOADED for every key, and each of the three outcomes lowers activeDownloads only for a
     * key still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.taldavo.badshahpaagal.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.taldavo.badshahpaagal.extra.KEY");
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.taldavo.badshahpaagal.extra.PATH");
                    // AUTOPLAY and AUTOPLAY_INTENT are read from the updater's broadcast; the
                    // DOWNLOADED handler passed them in with the downloader's extras.
                    if (intent.getBooleanExtra("com.taldavo.badshahpaagal.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.taldavo.badshahpaagal.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //
                            }
                        }
                    }

                    // Decided before removal from the set, as in the downloader handlers.
                    boolean shouldDecrement = isPending(key);

                    if (shouldDecrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);

                        // Decrement active downloads count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache map if it has changed since last save
                            saveIfChanged();
                            // Clear download progress notification
                            stopForeground(true);
                        }
                    } else {
                        // A key not pending here still gets its DOWNLOADED broadcast; only the
                        // count and the set are left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.taldavo.badshahpaagal.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.taldavo.badshahpaagal.extra.KEY");
                if (key != null && key.length() > 0) {

                    // Cancelled or failed updates send no broadcast of their own; they only settle
                    // the count for a pending key.
                    boolean shouldDecrement = isPending(key);

                    if (shouldDecrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Decrement active downloads count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache map if it has changed since last save
                            saveIfChanged();
                            // Clear download progress notification
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.taldavo.badshahpaagal.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.taldavo.badshahpaagal.extra.KEY");
                if (key != null && key.length() > 0) {

                    boolean shouldDecrement = isPending(key);

                    if (shouldDecrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Decrement active downloads count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache map if it has changed since last save
                            saveIfChanged();
                            // Clear download progress notification
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    //endregion SECTION: Receivers

    //region SECTION: Listeners

    private void saveIfChanged() {
        // Saves under currentFileName; with no current name, or a save of that name still running,
        // startSaver does nothing.
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the save start counts as
     * saved. Example: changedTime 200 and savedTime 200 give false; before any change or save both
     * are 0, so false.
     */
    private boolean hasChangedSinceSave() {
        return changedTime > savedTime;
    }

    /**
     * Runs for every status change the map reports: stamps changedTime, sends STATUS_CHANGE and
     * forwards to listener when one is set. Declared after cache, hence the assignment in
     * onCreate.
     */
    private AudioCacheManager.StatusListener statusListener = (key, status) -> {
        changedTime = System.currentTimeMillis();

        // Live updates
        broadcastStatusChange(key, status);
        // Listener
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    };

    void broadcastStatusChange(final String key, final CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.taldavo.badshahpaagal.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status must not be null, as its name is read; the enum name goes out as STATUS and the
        // key as FILE.
        intent.putExtra("com.taldavo.badshahpaagal.extra.STATUS", status.name());
        intent.putExtra("com.taldavo.badshahpaagal.extra.FILE", key);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Created on first use with the "audio_cache" channel from onCreate; ongoing, so it cannot be
     * swiped away while downloads run, and alerting only once, so repeated progress updates stay
     * quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    final boolean isPending(String key) {
        // False for a null key, or while the set is null, which means nothing is pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private void addPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    //endregion SECTION: Listeners
}
