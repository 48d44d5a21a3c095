/*
 * A JSONException subtype, so handlers that catch JSONException also catch configuration errors.
 */
package com.apptimize;

import org.json.JSONException;

public class InvalidConfigException extends JSONException {
    public InvalidConfigException(String message) {
        super(message);
    }
}
