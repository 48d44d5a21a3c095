/*
 * Hook callback that marks the hook registry ready whenever it is invoked, ignoring its arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class EnableFlagHandler extends HookCallback {


    @Override
    public void invoke(Method method, Object thisObj, Object[] arg) {

        HookRegistry.hooksReady = true;


    }
}
