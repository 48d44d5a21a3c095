/*
 * Holds a single static int shared across the package and has no behavior of its own.
 */
package com.apptimize;

class LoopGuard {
    static int value;
}
