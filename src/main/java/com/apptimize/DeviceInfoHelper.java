/*
 * Copies the device's ANDROID_ID setting into holder.name, keeps the old name when the setting is
 * null, and returns the same holder.
 */
package com.apptimize;

import android.content.Context;
import android.provider.Settings;

final class DeviceInfoHelper {
    static NameHolder populate(Context context, NameHolder holder) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null) {
            holder.name = id;
        }
        return holder;
    }
}
