// Stand-in for part of the ignition library (not served by any registry): a cache that keeps
// values in memory and, once enableDiskCache is called, in files under the app's cache folder.
// Values older than the expiration time are dropped.
package com.github.ignition.support.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractCache<K, V> {

    private final String name;
    private final long expirationMillis;
    private final Map<K, V> memory;
    private final Map<K, Long> putTimes;
    private File diskCacheDir;

    public AbstractCache(String name, int initialCapacity, long expirationInMinutes, int maxConcurrentThreads) {
        this.name = name;
        this.expirationMillis = expirationInMinutes * 60 * 1000;
        this.memory = new ConcurrentHashMap<K, V>(initialCapacity, 0.75f, maxConcurrentThreads);
        this.putTimes = new ConcurrentHashMap<K, Long>(initialCapacity, 0.75f, maxConcurrentThreads);
    }

    /** storageDevice 1 puts the files on external storage when it is mounted, 0 in internal storage. */
    public void enableDiskCache(Context context, int storageDevice) {
        File root = storageDevice == 1 && context.getExternalCacheDir() != null
                ? context.getExternalCacheDir() : context.getCacheDir();
        File dir = new File(root, name);
        if (dir.isDirectory() || dir.mkdirs()) {
            diskCacheDir = dir;
        }
    }

    public abstract String getFileNameForKey(K key);

    protected abstract V readValueFromDisk(File file) throws IOException;

    protected abstract void writeValueToDisk(File file, V value) throws IOException;

    public synchronized V get(Object key) {
        @SuppressWarnings("unchecked")
        K k = (K) key;
        Long time = putTimes.get(k);
        if (time != null && System.currentTimeMillis() - time > expirationMillis) {
            remove(k);
        }
        V value = memory.get(k);
        if (value == null && diskCacheDir != null) {
            File file = getFileForKey(k);
            if (file.exists()) {
                if (System.currentTimeMillis() - file.lastModified() > expirationMillis) {
                    file.delete();
                } else {
                    try {
                        value = readValueFromDisk(file);
                    } catch (IOException e) {
                        Log.w(name, "cannot read " + file, e);
                    }
                }
            }
        }
        return value;
    }

    public synchronized V put(K key, V value) {
        if (diskCacheDir != null) {
            try {
                writeValueToDisk(getFileForKey(key), value);
            } catch (IOException e) {
                Log.w(name, "cannot write " + key, e);
            }
            // A written value may be a consumed stream: it is read back from disk when asked for.
        } else {
            memory.put(key, value);
        }
        putTimes.put(key, System.currentTimeMillis());
        return value;
    }

    public synchronized void remove(K key) {
        memory.remove(key);
        putTimes.remove(key);
        if (diskCacheDir != null) {
            getFileForKey(key).delete();
        }
    }

    public synchronized void clear() {
        memory.clear();
        putTimes.clear();
        for (File file : getCachedFiles()) {
            file.delete();
        }
    }

    public List<File> getCachedFiles() {
        File[] files = diskCacheDir == null ? null : diskCacheDir.listFiles();
        return files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
    }

    private File getFileForKey(K key) {
        return new File(diskCacheDir, getFileNameForKey(key));
    }
}
