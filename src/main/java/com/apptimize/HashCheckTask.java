/*
 * Compares the checksum of the client snapshot stored for key with remoteHash, and reports a
 * HASH_MISMATCH event through appContext when the two differ.
 */
package com.apptimize;

class HashCheckTask implements Runnable {
    final ServiceClient client;
    final String key;
    final long remoteHash;

    HashCheckTask(ServiceClient client, String key, long remoteHash, long localHash) {
        this.client = client;
        this.key = key;
        this.remoteHash = remoteHash;
    }

    @Override
    public void run() {
        Syncable snapshot = client.config.getClient(key).getSnapshot();
        // Flush and checksum both run under the snapshot's monitor, so other code that locks the
        // same object cannot change it between the two steps.
        synchronized (snapshot) {
            snapshot.flush();
            long localHash = snapshot.checksum();
            if (localHash != remoteHash) {
                client.appContext.report(EventType.HASH_MISMATCH, new ClientHashMismatchReport(client, key, null, null, remoteHash, localHash));
            }
        }
    }
}
