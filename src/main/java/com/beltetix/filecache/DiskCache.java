/*
 * Stores byte arrays as files in one folder, each named by a hash of its key, and keeps their
 * total size under a byte limit. The constructor lists the folder once and fills an access-ordered
 * map of name to size, oldest change first, so files found at start are evicted before anything
 * written or read later. get and put both run under the object's lock. put writes the file,
 * updates the running total, then deletes from the least recently used end until the total fits.
 */
package com.beltetix.filecache;

import com.beltetix.filecache.util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A disk cache: one file per key (the MD5 of the key) in its folder, made when missing. Past its
 * size limit the least recently used files are deleted; files found at start count in the order of
 * their last change.
 */
public class DiskCache {
    public final File dir;
    /** The size limit in bytes. */
    public final long maxBytes;
    /** The files' sizes by name, least recently used first. */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(16, 0.75f, true);
    /**
     * Sum of the sizes held in entries. Only the constructor and put change it, so a file altered
     * outside the cache keeps its recorded size.
     */
    private long totalBytes;

    /** maxSize is in MB. */
    public DiskCache(String dir, int maxSize) {
        this.dir = new File(dir);
        // The multiplication is done in long, so large limits do not overflow int: 100 gives
        // 104,857,600 bytes.
        this.maxBytes = maxSize * 1024L * 1024L;
        this.dir.mkdirs();
        // This is null when the folder could not be made or listed, which leaves the cache empty.
        // Nothing is trimmed here, so a folder already over the limit shrinks only on the next
        // put.
        File[] files = this.dir.listFiles();
        if (files != null) {
            // Sorting oldest first makes the files inserted first the eldest in the access order,
            // so they are evicted first.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (File f : files) {
                entries.put(f.getName(), f.length());
                totalBytes += f.length();
            }
        }
    }

    /** The file kept under the key, now the most recently used; null when none is. */
    public synchronized File get(String key) {
        File file = new File(dir, nameOf(key));
        // The map lookup also marks the entry most recently used, even when the file then turns
        // out to be missing from disk.
        if (entries.get(file.getName()) == null || !file.exists()) {
            return null;
        }
        return file;
    }

    /** Keeps the data under the key, then trims the cache to its size limit. */
    public synchronized void put(String key, byte[] data) throws IOException {
        File file = new File(dir, nameOf(key));
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            CommonUtils.closeQuietly(out);
        }
        // When a key is replaced, put returns the old size, so only the difference is added: old
        // 300 and new 500 add 200.
        Long old = entries.put(file.getName(), (long) data.length);
        totalBytes += data.length - (old == null ? 0 : old);
        // Eviction walks from the eldest entry. If the data alone exceeds the limit, the loop also
        // reaches and deletes the new file, leaving an empty cache.
        Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator();
        while (totalBytes > maxBytes && it.hasNext()) {
            Map.Entry<String, Long> eldest = it.next();
            new File(dir, eldest.getKey()).delete();
            totalBytes -= eldest.getValue();
            it.remove();
        }
    }

    private static String nameOf(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // The digest is read as a positive number and written in hex. Leading zeros are
            // dropped, so a name can be shorter than 32 characters, but the same key always gives
            // the same name.
            return new BigInteger(1, digest).toString(16);
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
