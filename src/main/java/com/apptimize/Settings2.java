package com.apptimize;

import android.app.Dialog;
import android.view.View;

final class Settings2 {
    static View rootViewOf(Object dialog) {
        return ((Dialog) dialog).getWindow().getDecorView();
    }
}
