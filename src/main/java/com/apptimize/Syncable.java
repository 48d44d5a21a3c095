/*
 * Contract for a component that reports a checksum and can be flushed, cleared and closed.
 */
package com.apptimize;

interface Syncable {
    long checksum();

    void flush();

    void clear();

    void close();
}
