// Stand-in for Firebase Realtime Database (not served here): listener for the whole value at a query.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
