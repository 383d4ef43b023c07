/*
 * Lazily creates one shared CommonUtil through a synchronized accessor and offers two stateless
 * file helpers: reading a whole file as UTF-8 text and deleting a file.
 */
package com.calvodex.servicedesk.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers.
 */
public class CommonUtil {

    private static CommonUtil instance = null;

    public static synchronized CommonUtil getInstance() {
        if (instance == null) {
            instance = new CommonUtil();
        }
        return instance;
    }

    /** The file's content as UTF-8 text. */
    public String readFile(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** Deletes the file; true when it is gone. */
    public boolean deleteFile(String path) {
        File file = new File(path);
        // A path that does not exist already counts as deleted, so deleting the same path twice
        // still returns true both times.
        return !file.exists() || file.delete();
    }
}
