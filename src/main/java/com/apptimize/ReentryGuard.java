package com.apptimize;

// Counts how deep the current thread is inside hook dispatch.
class ReentryGuard {
    private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    void enter() {
        depth.get()[0]++;
    }

    void exit() {
        depth.get()[0]--;
    }
}
