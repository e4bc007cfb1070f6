package com.taldavo.badshahpaagal;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved under FILENAME off the main thread, registers it under that name
 * (AudioCacheService.putCacheMap) and reports LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it cannot be read. FILENAME and MERGE_AND_DELETE go back as given.
 */
public class AudioCacheLoader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String fileName = intent.getStringExtra("com.taldavo.badshahpaagal.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.taldavo.badshahpaagal.extra.MERGE_AND_DELETE", false);
        // The load runs on the shared AsyncTask pool, so onStartCommand returns at once and the
        // result arrives only as a broadcast.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            String event = "LOADED";
            try {
                AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
            } catch (FileNotFoundException e) {
                event = "FILE_NOT_FOUND";
            } catch (IOException | IllegalArgumentException e) {
                event = "ERROR";
            }
            // Exactly one broadcast per start, whatever the outcome, so a receiver waiting on
            // FILENAME always hears back.
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.taldavo.badshahpaagal.AudioCacheLoader.broadcast." + event)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.taldavo.badshahpaagal.extra.FILENAME", fileName)
                            .putExtra("com.taldavo.badshahpaagal.extra.MERGE_AND_DELETE", mergeAndDelete));
            // stopSelf(startId) stops the service only if no later start came in, so an earlier
            // load never ends a later one.
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }
}
