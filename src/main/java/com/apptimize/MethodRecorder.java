/*
 * Writes a debug log line that pairs a binding key's name with the reflected method it refers to.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class MethodRecorder {
    private static final String TAG = MethodRecorder.class.getSimpleName();

    static void record(BindingKey key, Method method) {
        Log.debug(TAG, key.getName() + " " + method);
    }
}
