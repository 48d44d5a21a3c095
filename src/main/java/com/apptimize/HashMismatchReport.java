package com.apptimize;

class HashMismatchReport extends ActionRequest {
    HashMismatchReport(ServiceClient client, String key, String name, Object[] args, long remoteHash, long localHash) {
        super(null, key, name, args, remoteHash, localHash);
    }
}
