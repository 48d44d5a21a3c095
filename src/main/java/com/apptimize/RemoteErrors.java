/*
 * Holds one RemoteException subtype, TransactionTooLargeException, in the field retryableType.
 */
package com.apptimize;

import android.os.RemoteException;
import android.os.TransactionTooLargeException;

class RemoteErrors {
    static final Class<? extends RemoteException> retryableType = TransactionTooLargeException.class;
}
