/*
 * A Runnable that opens the store's preferences for context and reads key as a long, with defValue
 * as the fallback. It stores the result in ref for the caller to collect once run() has finished.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

class GetLongTask implements Runnable {
    final PreferenceStore store;
    final AtomicReference<Long> ref;
    final Context context;
    final String key;
    final long defValue;

    GetLongTask(PreferenceStore store, AtomicReference<Long> ref, Context context, String key, long defValue) {
        this.store = store;
        this.ref = ref;
        this.context = context;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        ref.set(store.openPreferences(context).getLong(key, defValue));
    }
}
