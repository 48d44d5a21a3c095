package com.apptimize;

import android.view.View;

final class ViewGroupHelper {
    ViewGroupHelper(AppContext appContext) {
    }

    // recycling containers, known by class name since they come from support libraries
    static boolean supports(View view) {
        for (Class<?> type = view.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getSimpleName().equals("RecyclerView")) {
                return true;
            }
        }
        return false;
    }
}
