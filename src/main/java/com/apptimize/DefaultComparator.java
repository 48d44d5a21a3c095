package com.apptimize;

public class DefaultComparator implements Matcher2 {
    @Override
    public Object valueFor(String key) {
        return null;
    }
}
