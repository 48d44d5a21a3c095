/*
 * Opens the store's SharedPreferences and gives a PreferencesWriter both the current values and
 * one editor to stage changes on. It then commits everything as a single batch.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

class PreferencesEditRunnable implements Runnable {
   final Context appContext;
   final PreferencesWriter modifier;
   final PreferenceStore store;

   PreferencesEditRunnable(PreferenceStore store, Context appContext, PreferencesWriter modifier) {
      super();
      this.store = store;
      this.appContext = appContext;
      this.modifier = modifier;
   }

   @Override
   public void run() {
      SharedPreferences preferences = this.store.openPreferences(this.appContext);
      SharedPreferences.Editor editor = preferences.edit();
      this.modifier.writePreferences(preferences, editor);
      // commit() writes synchronously and blocks this thread until the write finishes; if the
      // writer throws first, nothing staged is saved.
      editor.commit();
   }
}
