// Stand-in for Firebase Storage (not served here): the process's one in-memory bucket, bytes kept per path.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    /**
     * Objects live only in this map for the life of the process, not in a remote bucket.
     */
    private final Map<String, byte[]> objects = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    synchronized byte[] read(String path) {
        return objects.get(path);
    }

    synchronized void write(String path, byte[] bytes) {
        objects.put(path, bytes);
    }

    void post(Runnable runnable) {
        main.post(runnable);
    }
}
