/*
 * Chooses the cache subdirectory and names cached files by a UUID derived from the URI.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.net.URI;

class FileCache {
    final Context context;

    FileCache(Context context) {
        this.context = context;
    }

    static File getDirectory(Context context) {
        File directory = new File(context.getCacheDir(), FileCache.class.getSimpleName());
        directory.mkdirs();
        return directory;
    }

    String fileNameFor(URI uri) {
        // A name-based UUID of the URI's UTF-8 bytes, so the same URI always maps to the same file
        // name.
        return java.util.UUID.nameUUIDFromBytes(uri.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
    }
}
