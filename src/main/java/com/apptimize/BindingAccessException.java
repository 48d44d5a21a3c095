/*
 * Checked exception that wraps a failure raised while reading a view binding.
 */
package com.apptimize;

class BindingAccessException extends Exception {
    BindingAccessException(Throwable cause) {
        super(cause);
    }
}
