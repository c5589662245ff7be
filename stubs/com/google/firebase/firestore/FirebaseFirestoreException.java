// Stand-in for Cloud Firestore (not served here): the error listeners are given.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}
