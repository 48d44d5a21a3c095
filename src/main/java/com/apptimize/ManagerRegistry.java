/*
 * Callback interface through which an EventSyncManager is handed to a registrant.
 */
package com.apptimize;

interface ManagerRegistry {
    void register(EventSyncManager manager);
}
