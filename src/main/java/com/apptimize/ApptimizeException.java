/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.apptimize;

public class ApptimizeException extends Exception {
    public ApptimizeException(String message) {
        super(message);
    }
}
