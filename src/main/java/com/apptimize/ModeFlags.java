package com.apptimize;

import android.content.Context;

final class ModeFlags {
    @SuppressWarnings("deprecation")
    static final int preferencesMode = Context.MODE_MULTI_PROCESS;
}
