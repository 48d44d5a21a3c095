/*
 * Holds two log tags, taken from the simple class names of DefaultSettings and KeyMatchFilter.
 */
package com.apptimize;

final class LogTags {
    static final String TAG = DefaultSettings.class.getSimpleName();
    static final String FILTER = KeyMatchFilter.class.getSimpleName();
}
