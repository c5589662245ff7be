package com.elvivex.veganizeit;

import com.elvivex.veganizeit.application.MainActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Steps the tests share: the app's start as a returning user sees it, and a read of stored data. */
public class Launch {

    /** Terms accepted and the rating asked before; nobody signed in, so the app signs in anonymously. */
    public static MainActivity main() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.elvivex.veganizeit.shared_main.xml", 0).edit()
                .putBoolean("eula_accepted", true).putBoolean("rate_us_answered", true).commit();
        FirebaseAuth.getInstance().signOut();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The value stored at a Realtime Database path. */
    public static Object value(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        ShadowLooper.idleMainLooper();
        return value[0];
    }
}
