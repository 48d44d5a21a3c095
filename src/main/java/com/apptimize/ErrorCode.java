/*
 * Gives three event type constants error-code names for use inside the package.
 */
package com.apptimize;

final class ErrorCode {
    static final EventType GUARDS_FAILED = EventType.GUARDS_FAILED;
    static final EventType BRIDGE_ERROR = EventType.BRIDGE_ERROR;
    static final EventType HASH_MISMATCH = EventType.HASH_MISMATCH;
}
