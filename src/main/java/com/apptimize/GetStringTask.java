/*
 * A Runnable that opens the store's preferences for context and reads key as a string, with
 * defValue as the fallback. It sets ref to the result, so the value can be read after run()
 * finishes on whichever thread ran it.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

class GetStringTask implements Runnable {
    final PreferenceStore store;
    final AtomicReference<String> ref;
    final Context context;
    final String key;
    final String defValue;

    GetStringTask(PreferenceStore store, AtomicReference<String> ref, Context context, String key, String defValue) {
        this.store = store;
        this.ref = ref;
        this.context = context;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        ref.set(store.openPreferences(context).getString(key, defValue));
    }
}
