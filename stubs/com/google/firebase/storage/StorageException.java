// Stand-in for Firebase Storage (not served here): the failure of a transfer.
package com.google.firebase.storage;

public class StorageException extends Exception {
    StorageException(String message) {
        super(message);
    }
}
