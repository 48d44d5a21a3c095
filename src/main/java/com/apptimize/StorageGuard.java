/*
 * Acquire and release pair over storage, each of which can throw IOException.
 */
package com.apptimize;

import java.io.IOException;

interface StorageGuard {
    void acquire() throws IOException;

    void release() throws IOException;
}
