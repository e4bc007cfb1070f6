package com.taldavo.badshahpaagal;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The status of each audio key of one file: status, cached flag, file path and progress. The
 * savers and the loader read and write it off the main thread, so the entries are kept in a
 * concurrent map.
 */
public class AudioCacheMap {

    /**
     * Told whether deleting the file of a key succeeded.
     */
    public interface DeleteListener {
        void onDeleted(String fileName, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Where audio files go. The map is made before any Context is at hand, so AudioCacheService
     * sets this when it is created.
     */
    static String directory;

    public AudioCacheManager.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * Iterating this map (usesPath, merge, save) never throws ConcurrentModificationException
     * while other threads write to it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * An unknown key gives an empty item, not null.
     */
    public CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // A fresh item each time, so changing it does not change the map; the setters are the only
        // way in.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public void setCached(String key, boolean cached) {
        // The setters add an item with default values when the key is unknown.
        item(key).cached = cached;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.Status status) {
        // The field is set before the listener runs, so a listener that reads the item sees the
        // new status.
        item(key).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A path in the directory, named after the last part of the key, that no file and no other
     * entry uses yet.
     */
    public String createFilePath(String key) {
        final String name = AudioCacheService.getFileName(key);
        File file = new File(getDirectory(), name);
        // Example: a key whose name is "song.mp3", with song.mp3 on disk, gives 1_song.mp3, then
        // 2_song.mp3. Entries count too, because a path is handed out before the file exists.
        for (int i = 1; file.exists() || usesPath(file.getPath()); i++)
            file = new File(getDirectory(), i + "_" + name);
        return file.getPath();
    }

    private boolean usesPath(String path) {
        for (CacheItem item : items.values())
            if (path.equals(item.filePath))
                return true;
        return false;
    }

    /**
     * Takes the other map's entries into this one; where both hold a key, the other's wins.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final CacheItem from = entry.getValue();
            // Copied field by field into this map's own item, so the two maps never share a
            // CacheItem.
            final CacheItem to = item(entry.getKey());
            to.status = from.status;
            to.cached = from.cached;
            to.filePath = from.filePath;
            to.progress = from.progress;
        }
    }

    /**
     * Writes the entries to the app's private file of that name.
     */
    void save(Context context, String fileName) throws IOException {
        // A snapshot, so the count written first matches the entries that follow even if other
        // threads add keys meanwhile.
        final Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            // Layout: count, then for each entry key, status name, cached, path, progress. load
            // must read it in the same order.
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.cached);
                // writeUTF needs a non-null string of at most 65535 encoded bytes; otherwise it
                // throws.
                out.writeUTF(item.filePath);
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException, and a file that is
     * not such a map throws IOException or IllegalArgumentException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(fileName)))) {
            // A count of zero or less gives an empty map. A file that ends early throws
            // EOFException, and an unknown status name throws IllegalArgumentException from
            // valueOf.
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = map.item(in.readUTF());
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.filePath = in.readUTF();
                item.progress = in.readInt();
            }
        }
        return map;
    }

    private CacheItem item(String key) {
        // computeIfAbsent is atomic here, so two threads that touch a new key get the same item.
        return items.computeIfAbsent(key, k -> new CacheItem());
    }
}
