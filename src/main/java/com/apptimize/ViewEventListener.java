package com.apptimize;

import android.app.Activity;
import android.view.View;

/** Hears the lifecycle of objects with their own views inside an Activity. */
interface ViewEventListener {
    void onViewCreated(Object view, Activity activity);

    void onViewUpdated(Object view, View rootView);

    void onViewAttached(Object view);

    void onViewDetached(Object view);

    void onViewDestroyed(Object view);
}
