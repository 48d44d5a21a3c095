/*
 * Entry point that returns a new upload response builder on each call.
 */
package com.apptimize;

class UploadResponseRequest {
    static UploadResponseBuilder create() {
        return new UploadResponseBuilder();
    }
}
