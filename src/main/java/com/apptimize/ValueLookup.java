/*
 * Looks up a value of any type for a string key.
 */
package com.apptimize;

public interface ValueLookup {
    Object valueFor(String key);
}
