/*
 * Hook callback that passes a dialog and its root view to the registry's element listeners, and
 * logs and skips any target that is not a Dialog.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.View;

import java.lang.reflect.Method;

class DialogVisibilityHandler extends HookCallback {
    private static final String logFormat = ("").intern();
    final ViewListenerRegistry registry;


    DialogVisibilityHandler(ViewListenerRegistry registry) {
        this.registry = registry;
    }

    // passes the dialog and its view on to the tracker's listeners
    @Override
    public void invoke(Method method, Object dialog, Object[] args) {

        // A nonzero ViewTrackerManager.constructionCount makes the loop below stop after the first
        // listener; at 0 every listener is notified.
        int visibility = ViewTrackerManager.constructionCount;


        // Non-dialog targets are logged with the fixed format and skipped, so rootViewOf only ever
        // receives a Dialog.
        if (!(dialog instanceof Dialog)) {
            Log.notice(ViewListenerRegistry.TAG, String.format(logFormat, dialog));
            return;
        }

        View rootView = DialogViews.rootViewOf(dialog);


        for (ElementViewListener listener : registry.listeners) {

            // Each listener gets its own fresh ViewKey wrapping the same dialog.
            listener.onElementBound(new ViewKey(dialog), rootView);
            if (visibility != 0) {
                break;


            }
        }


    }
}
