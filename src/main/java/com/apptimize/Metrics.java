package com.apptimize;

import android.os.SystemClock;

// Notes when method hooking came up.
final class Metrics {
    static long startedAt;

    static void start() {
        startedAt = SystemClock.elapsedRealtime();
    }
}
