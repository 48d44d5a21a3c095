/*
 * Anything that can supply a string key for an event.
 */
package com.apptimize;

interface EventData {
    String getKey();
}
