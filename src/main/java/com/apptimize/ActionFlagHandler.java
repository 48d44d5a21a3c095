/*
 * Hook callback that turns the hook registry off on every call, and marks hooks available when the
 * first argument equals a fixed string.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class ActionFlagHandler extends HookCallback {
    private static final String targetAction = ("").intern();

    @Override
    public void invoke(Method method, Object thisObj, Object[] arg) {
        HookRegistry.disable();

        if (arg[0].equals(targetAction)) {
            HookRegistry.hooksAvailable = true;
        }
    }
}
