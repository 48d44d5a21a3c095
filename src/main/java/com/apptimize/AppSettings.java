/*
 * Immutable holder of an app version string, passed to ApiClient during setup.
 */
package com.apptimize;

class AppSettings {
    final String version;

    AppSettings(String version) {
        this.version = version;
    }
}
