package com.apptimize;

/**
 * Origin tag for a call; RUN_TEST is its only value.
 */
enum CallSource {
    RUN_TEST
}
