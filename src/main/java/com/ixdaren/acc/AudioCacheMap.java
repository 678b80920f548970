/*
 * Keeps one record per URL holding its state, downloaded flag, local path and resume position, and
 * serializes the records with Data streams in a fixed field order. Readers get copies, while
 * setters create a record for an unknown URL through item(). setState notifies statusListener;
 * getDirectory and getTempPath build the on-disk download locations.
 */
package com.ixdaren.acc;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items of one cache file, by URL. All methods are thread-safe; listeners are called
 * outside the lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    /**
     * Shared "no map" sentinel, never changed.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * volatile so a listener set on one thread is seen by setState on another without taking the
     * lock.
     */
    public volatile CacheCallback.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    /**
     * Insertion order is kept, so write emits records in the order URLs were first added, and read
     * restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * A copy of the item, or CacheItem.empty() for an unknown URL.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A caller that changes the returned copy cannot alter the map's record.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState(String url, CacheItem.CacheState state) {
        synchronized (this) {
            // An unknown URL gets a new record here, so setState also adds entries.
            item(url).state = state;
        }
        // The record already holds the new state when the listener runs, so a listener asking
        // getState sees it. The field is read once, so a listener cleared concurrently cannot
        // become null between the check and the call.
        CacheCallback.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        // An unknown URL gives an empty string, not null.
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    /**
     * The saved resume position, in ms.
     */
    public synchronized void setProgress(String url, int ms) {
        item(url).progress = ms;
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.ixdaren.acc/cache/audio";
    }

    /**
     * A name-based UUID of the URL keeps paths of different URLs apart; the URL's last path
     * segment ends the name.
     */
    public String getTempPath(String url) {
        String path = Uri.parse(url).getEncodedPath();
        String segment = path != null ? path.substring(path.lastIndexOf('/') + 1) : "";
        return getDirectory() + "/" + UUID.nameUUIDFromBytes(url.getBytes()) + "_" + segment;
    }

    /**
     * Copies the entries of other into this map; other wins on a URL both hold.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The snapshot is taken under other's lock before this map's lock is taken, so the two
        // locks are never held together.
        List<CacheItem> list = other.snapshot();
        synchronized (this) {
            for (CacheItem item : list) {
                // The stored records are the snapshot's copies, so the maps share no objects
                // afterwards; no status listener is called for merged entries.
                items.put(item.key, item);
            }
        }
    }

    /**
     * Reads a map written by write. The map has no listeners.
     */
    static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        AudioCacheMap map = new AudioCacheMap(null);
        // The count comes first; zero or a negative count gives an empty map. Fields must be read
        // in exactly the order write emits them: key, state name, downloaded, path, progress.
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            item.key = data.readUTF();
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.downloaded = data.readBoolean();
            item.path = data.readUTF();
            item.progress = data.readInt();
            map.items.put(item.key, item);
        }
        return map;
    }

    void write(OutputStream out) throws IOException {
        // Writing from a snapshot keeps the lock short, and the count written always matches the
        // records that follow.
        List<CacheItem> list = snapshot();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(list.size());
        for (CacheItem item : list) {
            data.writeUTF(item.key);
            data.writeUTF(item.state.name());
            data.writeBoolean(item.downloaded);
            data.writeUTF(item.path);
            data.writeInt(item.progress);
        }
        // Pushes everything through to the caller's stream; closing it is left to the caller.
        data.flush();
    }

    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> list = new ArrayList<CacheItem>();
        for (CacheItem item : items.values()) {
            list.add(copy(item));
        }
        return list;
    }

    /**
     * Callers must already hold this map's lock. A new record gets only its key set; its other
     * fields keep CacheItem's defaults.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.key = url;
            items.put(url, item);
        }
        return item;
    }

    /**
     * Field-by-field copy; it must list the same fields that read and write handle.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.key = item.key;
        copy.state = item.state;
        copy.downloaded = item.downloaded;
        copy.path = item.path;
        copy.progress = item.progress;
        return copy;
    }
}
