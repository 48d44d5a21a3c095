/*
 * Lookup that returns null for every key.
 */
package com.apptimize;

public class EmptyValueLookup implements ValueLookup {
    @Override
    public Object valueFor(String key) {
        return null;
    }
}
