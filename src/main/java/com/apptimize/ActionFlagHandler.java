package com.apptimize;

import java.lang.reflect.Method;

final class ActionFlagHandler extends HookCallback {
    private static final String targetAction = ("").intern();

    @Override
    public void invoke(Method method, Object thisObj, Object[] arg) {
        NativeLibraryLoader.ensureLoaded();

        if (arg[0].equals(targetAction)) {
            NativeLibraryLoader.actionMatched = true;
        }
    }
}
