/*
 * StorageGuard whose acquire and release both do nothing.
 */
package com.apptimize;

class NoopGuard implements StorageGuard {
    @Override
    public void acquire() {
    }

    @Override
    public void release() {
    }
}
