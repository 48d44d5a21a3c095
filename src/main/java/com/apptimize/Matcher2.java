package com.apptimize;

public interface Matcher2 {
    Object valueFor(String key);
}
