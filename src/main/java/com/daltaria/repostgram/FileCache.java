/*
 * Process-wide map from a download URL to its local file, shared through a single instance; both
 * methods are synchronized, so threads see each other's entries.
 */
package com.daltaria.repostgram;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileCache {

    private static final FileCache INSTANCE = new FileCache();

    private final Map<String, File> files = new HashMap<>();

    public static FileCache getInstance() {
        return INSTANCE;
    }

    public synchronized void addFileToCache(String url, File file) {
        files.put(url, file);
    }

    public synchronized File getFile(String url) {
        return files.get(url);
    }
}
