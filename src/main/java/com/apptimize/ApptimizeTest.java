/*
 * Abstract base for a test definition; each subclass must supply baseline.
 */
package com.apptimize;

public abstract class ApptimizeTest {
    public abstract void baseline();
}
