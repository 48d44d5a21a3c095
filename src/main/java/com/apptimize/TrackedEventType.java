/*
 * Kinds of tracked event; each gives a prefix of its lowercased name plus a dot, so SCREEN_VIEW
 * gives "screen_view.".
 */
package com.apptimize;

public enum TrackedEventType {
    CUSTOM, NAMED, NAMED_DETAILED, SCREEN_VIEW, SESSION_END;

    String getV3Prefix() {
        return name().toLowerCase() + ".";
    }
}
