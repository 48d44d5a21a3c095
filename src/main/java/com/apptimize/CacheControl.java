/*
 * Deletes every entry in the file cache directory of the running app context. It returns quietly
 * when no core is set or the directory cannot be listed.
 */
package com.apptimize;

import java.io.File;

final class CacheControl {
    private CacheControl() {
    }

    static void clear() {
        AppContext core = Apptimize.core;
        // Before Apptimize.core is set there is no context, so there is nothing to clear.
        if (core == null) {
            return;
        }
        File[] files = FileCache.getDirectory(core.getContext()).listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // The result of delete is ignored; a subdirectory that is not empty stays in place,
            // because File.delete removes only files and empty directories.
            file.delete();
        }
    }
}
