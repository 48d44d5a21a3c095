/*
 * A single process-wide static switch, recordMethods, false by default.
 */
package com.apptimize;

final class Config {
    static boolean recordMethods;
}
