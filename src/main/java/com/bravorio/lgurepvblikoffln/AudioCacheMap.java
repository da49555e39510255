/*
 * Keeps one CacheItem per URL in an access-ordered LinkedHashMap, so each lookup moves an entry to
 * the end and the front holds the least recently used. Every public change goes through obtain,
 * which creates the entry on demand and then trims the map back to its capacity, skipping pinned
 * entries and the URL being touched. All item access runs under the map's lock, and each listener
 * field is read once per use. write and read turn the entries into a JSON array and back in access
 * order, so a reload keeps the eviction order.
 */
package com.bravorio.lgurepvblikoffln;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The entries of an audio cache by URL. Past its capacity it drops its least recently used unpinned
 * entries and deletes their files, reporting each deletion to its {@link CacheListener}.
 */
public class AudioCacheMap {
    public interface CacheListener {
        /**
         * success is the value File.delete returned; this is called while the map's lock is held.
         */
        void onDeleteResult(String url, String path, boolean success);
    }

    /** Stands for no cache at all. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Package-visible so it can be set after construction. Each use reads it into a local first,
     * so a concurrent reset to null cannot land between the null check and the call.
     */
    volatile AudioCacheCallbacks.StatusListener statusListener;
    /**
     * Same rule as statusListener; this is the listener trim reports deletions to.
     */
    volatile CacheListener listener;

    /**
     * Pinned entries and the entry being touched are never evicted, so the map can stay above this
     * size when too many entries are pinned.
     */
    private final int capacity;
    /** In access order, so the least recently used entries come first. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheListener listener) {
        this.capacity = capacity;
        this.listener = listener;
    }

    /** Returns the entry for the URL, creating it when absent. */
    private CacheItem obtain(String url) {
        // A get on an access-ordered map counts as a use and moves the entry to the end.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
            // Trimming after the put, with the new URL kept, means adding to a full map evicts
            // some other entry rather than the new one.
            trim(url);
        }
        return item;
    }

    /** Drops least recently used unpinned entries, other than keepUrl, while past the capacity. */
    private void trim(String keepUrl) {
        // Walks from the oldest entry. Removing through the iterator lets entries be dropped
        // mid-walk without a ConcurrentModificationException.
        Iterator<CacheItem> iterator = items.values().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            CacheItem item = iterator.next();
            // For example, with capacity 3 and entries pinned, oldest, used, newest: pinned is
            // skipped, oldest is removed, and the size drops to 3, which ends the loop.
            if (item.pinned || item.url.equals(keepUrl)) {
                continue;
            }
            iterator.remove();
            File file = new File(item.filePath);
            // An entry with no recorded path, or whose file is already gone, is dropped without
            // any deletion report.
            if (item.filePath.length() > 0 && file.exists()) {
                boolean success = file.delete();
                CacheListener cacheListener = listener;
                if (cacheListener != null) {
                    cacheListener.onDeleteResult(item.url, item.filePath, success);
                }
            }
        }
    }

    public synchronized void setStatus(String url, CacheItem.Status status) {
        CacheItem item = obtain(url);
        // Only a real change is stored and reported, so setting the same status twice fires the
        // listener once.
        if (item.status != status) {
            item.status = status;
            AudioCacheCallbacks.StatusListener listener = statusListener;
            if (listener != null) {
                // Runs while the map's lock is held.
                listener.onStatusChanged(url, status);
            }
        }
    }

    public synchronized void setProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    /**
     * Progress is stored before the status, so the new progress is already in the entry when the
     * status listener fires.
     */
    public synchronized void setProgress(String url, int progress, CacheItem.Status status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // An unknown URL gets a fresh empty item that is never stored, so changing its fields
        // changes nothing in the map. Unlike obtain, this neither creates nor trims.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloading(String url) {
        CacheItem.Status status = getItem(url).status;
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    public synchronized boolean isCached(String url) {
        // Only checks that a path is recorded, not that the file still exists.
        return getFilePath(url).length() > 0;
    }

    public synchronized String getCachedPath(String url) {
        return getFilePath(url);
    }

    public synchronized String getFilePath(String url) {
        return getItem(url).filePath;
    }

    public synchronized void setFilePath(String url, String path) {
        // null is stored as an empty path, which isCached and trim both read as no file.
        obtain(url).filePath = (path != null) ? path : "";
    }

    public synchronized void setPinned(String url, boolean pinned) {
        obtain(url).pinned = pinned;
    }

    /** The cache folder on external storage. */
    public String getDirectory() {
        // Not synchronized, since it touches no entries.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getAbsolutePath();
    }

    /** A file in the cache folder named from the URL; the hash keeps equal names from different URLs apart. */
    public String getDownloadPath(String url) {
        // For example, a URL ending in /song.mp3 gives the hex of its hashCode, an underscore and
        // song.mp3, inside the folder from getDirectory.
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** Takes in the other map's entries, which replace this map's entries for the same URLs. */
    public void absorb(AudioCacheMap other) {
        // Copies the other map's entries under its lock and releases that lock before taking this
        // map's lock. Because neither map's lock is held while waiting for the other, two maps
        // absorbing each other cannot deadlock.
        List<CacheItem> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : entries) {
                // The same CacheItem objects are put, not copies, so both maps then share those
                // entries. A put on an existing URL also counts as its latest use.
                items.put(item.url, item);
            }
            // No URL is kept here, so any unpinned entry, whether just taken in or older, can be
            // evicted.
            trim(null);
        }
    }

    /** Writes the entries to the file as a JSON array. */
    synchronized void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Values come in access order, least recently used first, which read restores by
            // calling obtain in the same order.
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("url", item.url)
                        .put("path", item.filePath)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("pinned", item.pinned));
            }
        } catch (JSONException e) {
            // JSON failures surface as IOException, so callers handle a single exception type.
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /** Adds the entries of a file that write made. */
    synchronized void read(File file) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                data.write(buffer, 0, n);
            }
        }
        try {
            // Entries are applied one by one, so a bad entry throws after the earlier ones are
            // already in the map. An unknown status name makes valueOf throw
            // IllegalArgumentException, which is reported as IOException.
            JSONArray array = new JSONArray(data.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // obtain may trim here, so reading more entries than the capacity evicts earlier
                // unpinned entries and deletes the files whose paths were just set.
                CacheItem item = obtain(entry.getString("url"));
                item.filePath = entry.getString("path");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                item.pinned = entry.getBoolean("pinned");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
