/*
 * A callback that receives an event id with the object it concerns.
 */
package com.apptimize;

interface ObjectEventCallback {
    void onEvent(Object context, int eventId);
}
