package com.apptimize;

/**
 * Source of the current time as a long, so callers can substitute their own clock.
 */
public interface Clock {
    long now();
}
