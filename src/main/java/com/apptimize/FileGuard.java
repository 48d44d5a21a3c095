/*
 * Guards storage with an exclusive file lock: acquire opens the file read-write and blocks until
 * the lock is held, and release unlocks and closes it. release needs an earlier acquire.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

class FileGuard implements StorageGuard {
    private final File file;
    private RandomAccessFile handle;
    private FileLock lock;

    FileGuard(File file) {
        this.file = file;
    }

    @Override
    public void acquire() throws IOException {
        handle = new RandomAccessFile(file, "rw");
        lock = handle.getChannel().lock();
    }

    @Override
    public void release() throws IOException {
        try {
            lock.release();
        } finally {
            handle.close();
        }
    }
}
