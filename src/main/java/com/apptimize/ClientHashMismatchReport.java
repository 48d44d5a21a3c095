/*
 * Client-side hash mismatch report; it passes the key, call name, arguments and both hashes to
 * HashMismatchReport, with a null first argument.
 */
package com.apptimize;

class ClientHashMismatchReport extends HashMismatchReport {
    ClientHashMismatchReport(ServiceClient client, String key, String name, Object[] args, long remoteHash, long localHash) {
        super(null, key, name, args, remoteHash, localHash);
    }
}
