package com.taldavo.badshahpaagal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start: runs AudioCacheService under Robolectric, which plays the host. It sends the service
 * the intents of the system property "intents", prints every local broadcast that the service
 * sends and, at the end, the item of each key named in FROM_URI. The README gives the command;
 * the test run leaves this class out, and the tests use its host part.
 *
 * Intents are separated by ';'. Each is an action of AudioCache (START, DOWNLOAD, ...) and extras
 * NAME=value of com.taldavo.badshahpaagal.extra; true and false are booleans, and AUTOPLAY_INTENT
 * names the action of a broadcast that is sent when the intent fires. Without an action word the
 * intent has no action.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {
    final Application app = RuntimeEnvironment.getApplication();
    /** The services the host created, by class name; a started service keeps its instance. */
    final Map<String, Service> services = new HashMap<>();
    /** Every local broadcast of AudioCache, and every autoplay intent that fired, in order. */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Insertion order, so keys are printed once each, in the order first seen.
     */
    private final Set<String> keys = new LinkedHashSet<>();
    private boolean print;
    /**
     * Counts across all services, so every start gets a new id, as the system would give it.
     */
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Records both the local AudioCache broadcasts and the autoplay broadcasts registered
            // in send.
            broadcasts.add(intent);
            if (print)
                System.out.println("  " + describe(intent));
        }
    };

    public AudioCacheHost() {
        final IntentFilter filter = new IntentFilter();
        // Only AudioCache actions are recorded; the broadcasts that the worker services send are
        // not.
        for (String event : new String[]{"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "ERROR", "CANCELLED", "LOADED", "SAVED", "STATUS_CHANGE"})
            filter.addAction("com.taldavo.badshahpaagal.AudioCache.broadcast." + event);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered in the constructor, so a test records from its first send; destroy
        // unregisters.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @Test
    public void run() throws Exception {
        print = true;
        // Without the property, the run only starts the service.
        for (String spec : System.getProperty("intents", "START").split(";")) {
            System.out.println("> " + spec.trim());
            send(spec);
        }
        for (String key : keys) {
            final CacheItem item = service().getItem(key);
            System.out.println(key + ": status=" + item.status + " cached=" + item.cached + " path=" + item.filePath);
        }
    }

    /** Starts AudioCacheService with the intent that spec describes, then settles. */
    void send(String spec) throws Exception {
        final Intent intent = new Intent(app, AudioCacheService.class);
        // Example: "DOWNLOAD FROM_URI=x AUTOPLAY=true" sets action DOWNLOAD, FROM_URI to the
        // string "x" and AUTOPLAY to the boolean true.
        for (String word : spec.trim().split("\\s+")) {
            final int equals = word.indexOf('=');
            // An empty spec splits into one empty word. Skipping it leaves an intent without an
            // action.
            if (word.isEmpty()) {
                continue;
            } else if (equals < 0) {
                // A later action word replaces an earlier one.
                intent.setAction("com.taldavo.badshahpaagal.AudioCache.action." + word);
                continue;
            }
            final String name = word.substring(0, equals);
            final String value = word.substring(equals + 1);
            final String extra = "com.taldavo.badshahpaagal.extra." + name;
            if (name.equals("AUTOPLAY_INTENT")) {
                // A PendingIntent fires a real broadcast, not a local one, so the recorder is
                // registered on the application too.
                app.registerReceiver(recorder, new IntentFilter(value), Context.RECEIVER_NOT_EXPORTED);
                // Request code 0 for all; intents with different actions still give distinct
                // PendingIntents, because the action takes part in matching.
                intent.putExtra(extra, PendingIntent.getBroadcast(app, 0,
                        new Intent(value).setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
            } else if (value.equals("true") || value.equals("false"))
                intent.putExtra(extra, Boolean.parseBoolean(value));
            else
                intent.putExtra(extra, value);
            if (name.equals("FROM_URI"))
                keys.add(value);
        }
        // Under Robolectric this only records the intent; settle creates and starts the service.
        app.startService(intent);
        settle();
    }

    /**
     * The host's part: creates each service that was started, once, and hands it every intent it
     * was started with; runs the main looper; until no service is started and no background work
     * is left.
     */
    void settle() throws Exception {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        boolean busy = true;
        while (busy) {
            // Taken before the round, to tell whether any task finished during it.
            final long done = pool.getCompletedTaskCount();
            busy = startServices();
            // A task handed to an idle worker shows in the pool's counts only once the worker runs it
            Thread.sleep(50);
            // Wait until every submitted task has finished.
            while (pool.getCompletedTaskCount() < pool.getTaskCount())
                Thread.sleep(10);
            // Another round if a task finished, since it may have started services or posted to
            // the main thread, or if the looper still has work.
            busy |= pool.getCompletedTaskCount() != done || !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /** Runs the main looper and starts the services started meanwhile; true if there were any. */
    boolean startServices() throws Exception {
        boolean started = false;
        // Runs posts from finished tasks first, so services they start are in the queue.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
            final String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                // Created once per class. As with a real service, later starts reuse the instance
                // and get only onStartCommand.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                services.put(name, service);
            }
            // Called directly on the test thread, with a new id each time.
            service.onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return started;
    }

    /** Destroys the services and stops recording, so that nothing of them outlives a test. */
    void destroy() {
        // The services stay in the map; only onDestroy is called.
        for (Service service : services.values())
            service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    AudioCacheService service() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName());
    }

    static String describe(Intent intent) {
        // Drops the package prefix and sorts extras by name, so the output is the same on every
        // run.
        final StringBuilder text = new StringBuilder(intent.getAction().replace("com.taldavo.badshahpaagal.", ""));
        final Bundle extras = intent.getExtras();
        if (extras != null)
            for (String name : new TreeSet<>(extras.keySet()))
                text.append(' ').append(name.replace("com.taldavo.badshahpaagal.extra.", ""))
                        .append('=').append(extras.get(name));
        return text.toString();
    }
}
