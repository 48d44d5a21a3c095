package com.apptimize;

public class DefaultComparator implements ValueLookup {
    @Override
    public Object valueFor(String key) {
        return null;
    }
}
