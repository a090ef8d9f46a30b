package com.elmetec.murotalmetodeummionline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of a cache file by track uri, least recently used first. Past its capacity
 * the least recently used entry leaves and its kept file is deleted. All access is synchronized,
 * as the loader, saver and updater use maps on their own threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String uri, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of every status change.
     */
    public PlaylistLoader.StatusListener statusListener;
    /**
     * Told of each file deleted because its entry left the map.
     */
    public DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order: every get makes an entry the most recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                if (eldest.getValue().keep) {
                    String filePath = getPath(eldest.getValue());
                    boolean deleted = new File(filePath).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), filePath, deleted);
                    }
                }
                return true;
            }
        };
    }

    // The entry of the uri, added when there is none.
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        item(uri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).keep;
    }

    public synchronized void setCached(String uri, boolean keep) {
        item(uri).keep = keep;
    }

    /**
     * The directory plus the entry's file name; "" while the entry has no file name.
     */
    public synchronized String getPath(String uri) {
        return getPath(getItem(uri));
    }

    private String getPath(CacheItem item) {
        return item.path.length() > 0 ? new File(getDirectory(), item.path).getPath() : "";
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setFileName(String uri, String name) {
        item(uri).path = name;
    }

    /**
     * A file name for the uri's download: its last path segment after the uri's hash, so that
     * files of the same name from different places do not meet.
     */
    public String createFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return Integer.toHexString(uri.hashCode()) + (name != null ? "_" + name : "");
    }

    /**
     * The app's download folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.elmetec.murotalmetodeummionline/cache/audio").getPath();
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setProgress(String uri, int progressBytes, CacheItem.CacheStatus status) {
        setProgress(uri, progressBytes);
        setStatus(uri, status);
    }

    /**
     * Makes the entry the most recently used one and sets its progress.
     */
    public synchronized void moveToFront(String uri, int progress) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * Puts the other map's entries over this map's, as the most recently used.
     */
    public void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /**
     * Reads the app's private file of that name into a new map; FileNotFoundException when
     * there is none.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.keep = in.readBoolean();
                item.path = in.readUTF();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        }
        return map;
    }

    /**
     * Writes the map to the app's private file of that name.
     */
    synchronized void write(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeBoolean(entry.getValue().keep);
                out.writeUTF(entry.getValue().path);
                out.writeUTF(entry.getValue().status.name());
                out.writeInt(entry.getValue().progress);
            }
        }
    }
}
