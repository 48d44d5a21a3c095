/*
 * Marker enum with a single value, which defaultSource returns.
 */
package com.apptimize;

enum VariableSource {
    DEFAULT;

    static VariableSource defaultSource() {
        return DEFAULT;
    }
}
