package com.apptimize;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/**
* Deletes files in the cache directory whose names don't
* match any of the needed URIs.
*/
class UnusedFileCleaner implements Runnable {
    final Set neededUris;
    final FileCache cache;
    UnusedFileCleaner(FileCache fCache, Set newNeededUris) {
        cache = fCache;
        neededUris = newNeededUris;
    }

    @Override
    public void run() {
        // Collect the file names of the URIs we need.
        final Set neededNames = new HashSet();
        for(final URI neededUri : (Set<URI>)neededUris) {
            neededNames.add(cache.fileNameFor(neededUri));
        }

        // Remove all files whose names aren't among them.
        final File[] files = FileCache.getDirectory(cache.context).listFiles();
        for(final File file : files) {
            if(!neededNames.contains(file.getName())) {
                file.delete();
            }
        }
    }
}
