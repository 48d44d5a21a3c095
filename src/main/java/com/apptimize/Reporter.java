/*
 * Interface with a single method, report, that takes and returns nothing.
 */
package com.apptimize;

public interface Reporter {
    void report();
}
