/*
 * Two static switches, enabled and disableHooks, both false by default.
 */
package com.apptimize;

final class Debug {
    static boolean enabled;
    static boolean disableHooks;
}
