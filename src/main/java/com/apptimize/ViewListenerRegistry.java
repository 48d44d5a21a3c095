/*
 * Hooks Dialog.show and Dialog.dismiss when constructed. show goes to a DialogVisibilityHandler.
 * dismiss tells each listener that the window keyed by the dialog itself is unbound.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.View;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Tells its listeners when a dialog window is shown or dismissed
class ViewListenerRegistry {
    static final String TAG = ViewListenerRegistry.class.getSimpleName();
    /**
     * Copy-on-write, so listeners can be added while a hook is iterating them.
     */
    final List<ElementViewListener> listeners = new CopyOnWriteArrayList<ElementViewListener>();

    ViewListenerRegistry(TaskDispatcher dispatcher, AppContext appContext) {
        try {
            // If the dismiss lookup fails after this line, the show hook stays installed.
            HookRegistry.addHookWithParams(Dialog.class.getMethod("show"), new DialogVisibilityHandler(this));
            HookRegistry.addHookWithParams(Dialog.class.getMethod("dismiss"), new HookCallback() {
                @Override
                public void invoke(Method method, Object self, Object[] args) {
                    for (ElementViewListener listener : listeners) {
                        listener.onElementUnbound(new ViewKey(self));
                    }
                }
            });
        } catch (NoSuchMethodException e) {
            // A failed lookup is reported as a hook failure and logged instead of thrown, so
            // construction still completes.
            appContext.getEventReporter().report(EventType.HOOK_FAILED, e);
            Log.error(TAG, Dialog.class.getName(), e);
        }
    }

    void addListener(ElementViewListener listener) {
        listeners.add(listener);
    }
}
