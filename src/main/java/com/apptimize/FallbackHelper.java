package com.apptimize;

// The native engine's helper on builds before the reflection path.
class FallbackHelper extends ReflectionHelper {
    FallbackHelper(Class<?> target, AppContext core) {
        super(target, core);
    }
}
