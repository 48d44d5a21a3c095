/*
 * Callback told when the service connection turns active or inactive.
 */
package com.apptimize;

interface ServiceCallback {
    void onActive();
    void onInactive();
}
