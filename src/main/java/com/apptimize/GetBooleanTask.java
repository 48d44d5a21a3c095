/*
 * A Runnable that opens the store's preferences for context and reads key as a boolean, passing
 * defValue to getBoolean as the fallback. It publishes the result in ref, so whoever runs it can
 * read the value afterwards.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

class GetBooleanTask implements Runnable {
    final PreferenceStore store;
    final AtomicReference<Boolean> ref;
    final Context context;
    final String key;
    final boolean defValue;

    GetBooleanTask(PreferenceStore store, AtomicReference<Boolean> ref, Context context, String key, boolean defValue) {
        this.store = store;
        this.ref = ref;
        this.context = context;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        ref.set(store.openPreferences(context).getBoolean(key, defValue));
    }
}
