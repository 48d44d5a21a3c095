/*
 * Holds the settings key string user_id under the constant ID.
 */
package com.apptimize;

final class SettingKeys {
    static final String ID = "user_id";
}
