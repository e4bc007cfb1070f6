package com.taldavo.badshahpaagal;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download that finished for a file other than the current one: in the map of
 * AUDIO_CACHE_FILENAME (the registered one, else the saved one) it marks KEY cached and DOWNLOADED
 * at PATH, saves that map, and reports SAVED, or ERROR when it cannot. The broadcast carries the
 * extras it was started with.
 */
public class AudioCacheUpdater extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        AudioCacheSaver.enterForeground(this);
        final String fileName = intent.getStringExtra("com.taldavo.badshahpaagal.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.taldavo.badshahpaagal.extra.KEY");
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            String event = "ERROR";
            try {
                // The registered map comes first, so changes that are in memory but not yet saved
                // are kept rather than overwritten by the older file.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null)
                    map = AudioCacheMap.load(this, fileName);
                map.setCached(key, true);
                map.setFilePath(key, intent.getStringExtra("com.taldavo.badshahpaagal.extra.PATH"));
                // The status is set last, so a status listener sees the key already cached at its
                // path.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, fileName);
                event = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // Reported as ERROR
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.taldavo.badshahpaagal.AudioCacheUpdater.broadcast." + event)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtras(intent));
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }
}
