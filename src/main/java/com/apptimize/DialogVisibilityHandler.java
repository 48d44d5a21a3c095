package com.apptimize;

import android.app.Dialog;
import android.view.View;

import java.lang.reflect.Method;

class DialogVisibilityHandler extends HookCallback {
    private static final String logFormat = ("").intern();
    final ViewListenerRegistry outer;


    DialogVisibilityHandler(ViewListenerRegistry owner) {
        this.outer = owner;
    }

    // passes the dialog and its view on to the tracker's listeners
    @Override
    public void invoke(Method methodword, Object view, Object[] arg) {

        int visibility = ViewTrackerManager.constructionCount;


        if (!(view instanceof Dialog)) {
            Log.notice(ViewListenerRegistry.TAG, String.format(logFormat, view));
            return;
        }

        View localView = DialogViews.rootViewOf(view);


        for (ElementViewListener listener : outer.listeners) {

            listener.onElementBound(new ViewKey(view), localView);
            if (visibility != 0) {
                break;


            }
        }


    }
}
