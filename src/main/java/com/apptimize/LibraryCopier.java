package com.apptimize;

// Called after a candidate native library has been written out, before it is loaded.
final class LibraryCopier {
    private LibraryCopier() {
    }

    static void onLibraryWritten(AppContext core) {
        Log.verbose(HookRegistry.logTag, "native library candidate written");
    }
}
