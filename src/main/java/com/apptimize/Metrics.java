package com.apptimize;

// Notes when method hooking came up.
final class Metrics {
    static void start() {
    }
}
