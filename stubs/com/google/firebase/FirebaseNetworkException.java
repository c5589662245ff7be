// Stand-in for Firebase's network error (the services are not served here; nothing raises it).
package com.google.firebase;

public class FirebaseNetworkException extends Exception {
    public FirebaseNetworkException(String message) {
        super(message);
    }
}
