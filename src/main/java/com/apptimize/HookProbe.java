package com.apptimize;

// Target of the self-test hook that HookRegistry.checkHooks installs and calls.
class HookProbe {
    static void a(String value) {
        value.length();
    }
}
