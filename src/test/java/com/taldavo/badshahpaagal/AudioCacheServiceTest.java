/*
 * Tests AudioCacheService through AudioCacheHost, which starts the services and waits for their
 * background work. Before each test, a loopback HttpServer on a port the OS picks serves fixed
 * random audio bodies, an HTML page and 404s. It holds /held requests until the release latch
 * opens. A test sends intent specs, may bind to get the service object, settles, and then checks
 * the recorded broadcasts (through events, last and count), the service's items and the files on
 * disk. stop destroys the host, then opens the latch and stops the server.
 */
package com.taldavo.badshahpaagal;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.taldavo.badshahpaagal.extra.";
    private static final String BROADCAST = "com.taldavo.badshahpaagal.AudioCache.broadcast.";

    /**
     * JUnit makes a new instance for each test, so every test gets its own host, and its receiver
     * is registered before the first send.
     */
    private final AudioCacheHost host = new AudioCacheHost();
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * A single count: each /held request waits on it until a test or stop opens it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String url;

    @Before
    public void serve() throws Exception {
        served.put("/a.mp3", new byte[150000]);
        served.put("/b.mp3", new byte[3000]);
        served.put("/held.mp3", new byte[1000]);
        for (byte[] body : served.values())
            new Random(body.length).nextBytes(body);
        served.put("/page.html", "<html></html>".getBytes());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = served.get(path);
            try {
                // The handler thread blocks here, so a test can change the current file while the
                // download is still in flight.
                if (path.startsWith("/held"))
                    release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // An unknown path gets 404 with length -1, which means no body. For /none.mp3 this
            // becomes the downloader's "HTTP 404 ..." message.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Destroying first unregisters the recorder. Opening the latch then frees any handler
        // still held on /held.
        host.destroy();
        release.countDown();
        server.stop(0);
    }

    @Test
    public void startBringsTheServiceUpAndAnIntentWithoutActionIsHarmless() throws Exception {
        host.send("START");
        // An intent with an extra but no action must not fail and must send nothing about k. Only
        // the hand-sent broadcast below shows in events("k").
        host.send("FROM_URI=k");

        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        // The downloader's receiver is registered: an event of the current file is passed on
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("com.taldavo.badshahpaagal.FileDownloader.broadcast.DOWNLOADING")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", "k")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", ""));
        host.settle();
        // The pass-on is shown by the order: the STATUS_CHANGE comes before the DOWNLOADING that
        // was passed on.
        assertEquals(asList("STATUS_CHANGE DOWNLOADING", "DOWNLOADING"), events("k"));
    }

    @Test
    public void downloadFetchesEachFileOnceAndLeavesTheForeground() throws Exception {
        final String a = url + "/a.mp3";
        final String b = url + "/b.mp3";
        host.send("DOWNLOAD FROM_URI=" + a);
        // Already cached: reported, and takes no part in the count of active downloads
        host.send("DOWNLOAD FROM_URI=" + a);
        // The host registers for play.b, so when the autoplay intent fires it is recorded, as the
        // last broadcast (checked below).
        host.send("DOWNLOAD FROM_URI=" + b + " AUTOPLAY=true AUTOPLAY_INTENT=play.b");

        final List<String> downloaded = asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING",
                "DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED");
        final List<String> again = new ArrayList<>(downloaded);
        // The second request for a cached key adds READY and ALREADY_IN_CACHE after the five
        // events of the first download.
        again.addAll(asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"));
        assertEquals(again, events(a));
        assertEquals(downloaded, events(b));
        for (String key : asList(a, b)) {
            final CacheItem item = host.service().getItem(key);
            assertTrue(item.cached);
            // Cutting off the base URL gives the served path, e.g. "/a.mp3", so the file on disk
            // is compared with the body that was served.
            assertArrayEquals(served.get(key.substring(url.length())), Files.readAllBytes(new File(item.filePath).toPath()));
            assertEquals(item.filePath, last("DOWNLOADED", key).getStringExtra(EXTRA + "TO_PATH"));
        }
        assertEquals("play.b", host.broadcasts.get(host.broadcasts.size() - 1).getAction());
        // No download notification is left once no download is active.
        assertNull(downloadNotification());
    }

    @Test
    public void downloadErrorsCarryTheDownloadersMessage() throws Exception {
        final String missing = url + "/none.mp3";
        final String page = url + "/page.html";
        host.send("DOWNLOAD FROM_URI=" + missing);
        host.send("DOWNLOAD FROM_URI=" + page);

        // The messages come from the downloader: "HTTP 404 ..." for the missing file and
        // "Unacceptable MIME type: text/html" for the page.
        assertTrue(last("ERROR", missing).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(last("ERROR", page).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        for (String key : asList(missing, page)) {
            assertEquals(CacheItem.Status.ERROR, host.service().getItem(key).status);
            // A failed download leaves no file at the path the service recorded for the key.
            assertFalse(new File(host.service().getFilePath(key)).exists());
        }
        assertNull(downloadNotification());

        // Without a network nothing is queued and the service does not enter the foreground
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.send("DOWNLOAD FROM_URI=" + url + "/a.mp3");
        assertFalse(host.service().hasItem(url + "/a.mp3"));
        assertNull(downloadNotification());
    }

    @Test
    public void savedMapIsLoadedBackByANewService() throws Exception {
        final String a = url + "/a.mp3";
        final String b = url + "/b.mp3";
        host.send("START");
        bind().setCurrentFile("list1", false);
        host.send("DOWNLOAD FROM_URI=" + a);
        host.send("DOWNLOAD FROM_URI=" + b);
        // SAVE_CACHE without FILENAME saves the current file, as the SAVED broadcast's FILENAME
        // shows.
        host.send("SAVE_CACHE");
        assertEquals("list1", last("SAVED", null).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("list1").exists());
        final String pathA = host.service().getFilePath(a);

        // A new process: the service is destroyed and the registry is empty
        host.service().onDestroy();
        host.services.clear();
        // The registry is static, so without this the map would outlive onDestroy, and the LOADED
        // check below would prove nothing.
        AudioCacheService.putCacheMap("list1", null);
        host.send("START");
        final AudioCacheService service = bind();
        service.setCurrentFile("list1", false);
        // Lets the LOADED broadcast that follows setCurrentFile arrive before the checks.
        host.settle();

        assertEquals("list1", last("LOADED", null).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(a));
        assertTrue(service.isCached(b));
        assertEquals(pathA, service.getFilePath(a));
    }

    @Test
    public void mergeAndDeleteLoadFoldsAnotherFileIntoTheCurrentOne() throws Exception {
        host.send("START");
        final AudioCacheService service = bind();
        service.setCurrentFile("merge2", false);
        // c is saved into merge2 only. The current file then switches to merge1, which does not
        // hold c yet.
        service.setPinned("c", true);
        host.send("SAVE_CACHE");
        service.setCurrentFile("merge1", false);
        host.settle();

        // The loader is started directly with MERGE_AND_DELETE. The asserts show that merge2's
        // entries end up in merge1 and that merge2's file is removed.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "merge2")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.settle();

        assertEquals("merge2", last("LOADED", null).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("c"));
        assertTrue(AudioCacheService.getCacheMap("merge1").isCached("c"));
        assertFalse(host.app.getFileStreamPath("merge2").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "merge2"));
    }

    @Test
    public void failedLoadsAndSavesGiveError() throws Exception {
        host.send("LOAD_CACHE FILENAME=never");
        assertEquals(1, count("ERROR"));

        // Mode 0 is MODE_PRIVATE. Reading these bytes as a map throws IOException or
        // IllegalArgumentException, and either is reported as ERROR.
        try (FileOutputStream out = host.app.openFileOutput("broken", 0)) {
            out.write("not a map".getBytes());
        }
        host.send("LOAD_CACHE FILENAME=broken");
        assertEquals(2, count("ERROR"));

        // openFileOutput rejects a name with a path separator by throwing
        // IllegalArgumentException, which the saver reports as ERROR.
        host.send("SAVE_CACHE FILENAME=no/such");
        assertEquals(3, count("ERROR"));
        assertEquals(0, count("LOADED") + count("SAVED"));
    }

    @Test
    public void downloadThatEndsForAnotherFileIsRecordedInThatFile() throws Exception {
        final String key = url + "/held.mp3";
        host.send("START");
        final AudioCacheService service = bind();
        service.setCurrentFile("fileA", false);
        host.settle();
        assertTrue(service.enqueueDownload(key));
        // startServices starts the downloader without waiting for it. settle would wait on the
        // pool, and so on the held request, which only opens further down.
        host.startServices();
        service.setCurrentFile("fileB", false);
        release.countDown();
        host.settle();

        final String path = last("DOWNLOADED", key).getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(served.get("/held.mp3"), Files.readAllBytes(new File(path).toPath()));
        assertNull(downloadNotification());
        // The download finished after the switch, so its result was saved into fileA's file, and
        // fileB never got the key.
        final AudioCacheMap saved = AudioCacheMap.load(host.app, "fileA");
        assertTrue(saved.isCached(key));
        assertEquals(path, saved.getFilePath(key));
        assertFalse(AudioCacheService.getCacheMap("fileB").hasItem(key));
    }

    @Test
    public void deleteRemovesTheFileAndMarksTheKeyReady() throws Exception {
        final String a = url + "/a.mp3";
        host.send("DOWNLOAD FROM_URI=" + a);
        final String path = host.service().getFilePath(a);
        host.send("DELETE FROM_URI=" + a);

        assertEquals(path, last("DELETED", a).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.Status.READY, host.service().getItem(a).status);
        assertFalse(host.service().isCached(a));

        // A key that was never downloaded: nothing happens
        final int broadcasts = host.broadcasts.size();
        host.send("DELETE FROM_URI=" + url + "/b.mp3");
        // Deleting a key that was never downloaded sends no broadcast at all.
        assertEquals(broadcasts, host.broadcasts.size());
        assertFalse(bind().deleteCachedFile(url + "/b.mp3"));

        // The service is destroyed before the deletion ends: it still ends and is reported
        host.send("DOWNLOAD FROM_URI=" + url + "/b.mp3");
        final String pathB = host.service().getFilePath(url + "/b.mp3");
        // true means the deletion has started. Destroying the service right away must not stop the
        // DELETED report that settle lets arrive.
        assertTrue(bind().deleteCachedFile(url + "/b.mp3"));
        host.service().onDestroy();
        host.settle();
        assertEquals(pathB, last("DELETED", url + "/b.mp3").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(pathB).exists());
    }

    @Test
    public void failedDeleteKeepsTheKeyCachedAndReportsIt() throws Exception {
        host.send("START");
        final AudioCacheService service = bind();
        // A directory that is not empty cannot be deleted
        final File directory = new File(host.app.getCacheDir(), "full");
        // mkdirs creates full and a directory named file inside it, so full is not empty and
        // File.delete fails on it.
        new File(directory, "file").mkdirs();
        service.setPinned("k", true);
        // Sets the path directly on the package-visible map, so k points at the directory that
        // cannot be deleted.
        service.cache.setFilePath("k", directory.getPath());
        assertTrue(service.deleteCachedFile("k"));
        host.settle();

        assertEquals("Unable to delete file " + directory.getPath(),
                last("ERROR", "k").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached("k"));
    }

    @Test
    public void itemCallsThroughTheBinderShowInGetItem() throws Exception {
        host.send("START");
        final AudioCacheService service = bind();
        // Of these two calls, only setStatus broadcasts, so events("k") holds a single
        // STATUS_CHANGE.
        service.setStatus("k", CacheItem.Status.CANCELLED);
        service.setProgress("k", 40);
        host.settle();

        assertEquals(CacheItem.Status.CANCELLED, service.getItem("k").status);
        assertEquals(40, service.getItem("k").progress);
        assertEquals(asList("STATUS_CHANGE CANCELLED"), events("k"));
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // The binder hands back the same service object the host holds, so tests can call it
        // directly.
        return ((ServiceBinder<AudioCacheService>) host.service().onBind(new Intent())).getService();
    }

    /** The AudioCache broadcasts about a key, each as its event and any status. */
    private List<String> events(String key) {
        final List<String> events = new ArrayList<>();
        for (Intent intent : host.broadcasts)
            if (isAbout(intent, key))
                events.add(intent.getAction().replace(BROADCAST, "")
                        + (intent.hasExtra(EXTRA + "STATUS") ? " " + intent.getStringExtra(EXTRA + "STATUS") : ""));
        return events;
    }

    /** The last AudioCache broadcast of that event, about that key unless it is null. */
    private Intent last(String event, String key) {
        Intent last = null;
        for (Intent intent : host.broadcasts)
            if (intent.getAction().equals(BROADCAST + event) && (key == null || isAbout(intent, key)))
                last = intent;
        // Fails the test, naming the event and the key, when no such broadcast was recorded.
        assertNotNull(event + " " + key, last);
        return last;
    }

    /** A broadcast names its key as FILE or as FROM_URI. */
    private static boolean isAbout(Intent intent, String key) {
        return key.equals(intent.getStringExtra(EXTRA + "FILE")) || key.equals(intent.getStringExtra(EXTRA + "FROM_URI"));
    }

    private int count(String event) {
        int count = 0;
        for (Intent intent : host.broadcasts)
            if (intent.getAction().equals(BROADCAST + event))
                count++;
        return count;
    }

    private Object downloadNotification() {
        // Returns null when no notification with that id is showing.
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }
}
