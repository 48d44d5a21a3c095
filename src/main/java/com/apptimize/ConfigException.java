/*
 * Unchecked exception that carries only a message text.
 */
package com.apptimize;

public class ConfigException extends RuntimeException {
    public ConfigException(String message) {
        super(message);
    }
}
