package com.taldavo.badshahpaagal;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's private
 * files off the main thread, and reports SAVED, or ERROR when it cannot write.
 */
public class AudioCacheSaver extends Service {

    /**
     * AudioCacheSaver and AudioCacheUpdater share this id through enterForeground.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Runs first, on the main thread, because startForeground must follow
        // startForegroundService soon after.
        enterForeground(this);
        final String fileName = intent.getStringExtra("com.taldavo.badshahpaagal.extra.FILENAME");
        // The map is looked up on the main thread when the start arrives. With no registered map,
        // the saver writes nothing and reports ERROR.
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            String event = "ERROR";
            try {
                if (map != null) {
                    map.save(this, fileName);
                    event = "SAVED";
                }
            } catch (IOException | IllegalArgumentException e) {
                // Reported as ERROR
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.taldavo.badshahpaagal.AudioCacheSaver.broadcast." + event)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.taldavo.badshahpaagal.extra.FILENAME", fileName));
            // Stopping the service also removes the foreground notification, unless a later start
            // is still running.
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    /**
     * A service started with startForegroundService must call startForeground itself on Oreo and
     * newer, on the "audio_cache" channel that AudioCacheService creates.
     */
    static void enterForeground(Service service) {
        // Below Oreo the service runs without a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            service.startForeground(NOTIFICATION_ID, new Notification.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
    }
}
