/*
 * Stores strings as UTF-8 files under the app's files directory, one subfolder per cache name and
 * one file per key, named by Util.md5 of the key. get hands out one shared instance per folder
 * path. Every read and write is synchronized on that instance, so callers using the same name see
 * the same state. I/O failures are printed and swallowed.
 */
package com.seldalia.play68appsdk.lib;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * A string cache kept on disk: one file a key (named by the key's md5) in a folder a cache name.
 */
public class ACache {
    private static final String DEFAULT_NAME = "ACache";
    private static final Map<String, ACache> INSTANCES = new HashMap<>();
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
    }

    public static ACache get(Context context) {
        return get(context, DEFAULT_NAME);
    }

    public static synchronized ACache get(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        // Keyed by absolute path, so names that resolve to the same folder share one instance.
        ACache cache = INSTANCES.get(dir.getAbsolutePath());
        if (cache == null) {
            cache = new ACache(dir);
            INSTANCES.put(dir.getAbsolutePath(), cache);
        }
        return cache;
    }

    private File file(String key) {
        return new File(dir, Util.md5(key));
    }

    public synchronized void put(String key, String value) {
        // Putting null deletes the key's file, so getAsString then answers null.
        if (value == null) {
            remove(key);
            return;
        }
        try {
            // The folder is created on first write; mkdirs does nothing if it already exists.
            dir.mkdirs();
            Files.write(file(key).toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when the key has no value.
     */
    public synchronized String getAsString(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized boolean remove(String key) {
        // False when no file existed for the key.
        return file(key).delete();
    }

    public synchronized void clear() {
        // listFiles gives null when the folder was never created; only files directly inside it
        // are deleted.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
