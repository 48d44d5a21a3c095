/*
 * Public interface that supplies a session as a ConfigSnapshot.
 */
package com.apptimize;

public interface SessionSource {
    ConfigSnapshot getSession();
}
