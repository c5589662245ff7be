/*
 * Checks that ThisApp keeps user data across a new instance and how it writes the public profile
 * to the Realtime Database. The first test saves every part of the user's data, then builds a
 * second ThisApp on the same base context and expects the saved values back. The other two tests
 * create accounts, call syncPublicProfile, idle the main looper and read the server node back.
 */
package com.elvivex.veganizeit.application;

import com.elvivex.veganizeit.Launch;
import com.elvivex.veganizeit.model.NotificationSettings;
import com.elvivex.veganizeit.model.NutrientRecommendation;
import com.elvivex.veganizeit.model.PurchaseSet;
import com.elvivex.veganizeit.model.UserDetails;
import com.elvivex.veganizeit.model.UserProfile;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ThisAppTest {

    @Test
    public void userDataComesBackInANewProcess() {
        ThisApp app = (ThisApp) RuntimeEnvironment.getApplication();
        app.setUserPublic(new UserProfile("kale", "", "greens", "1", "2", "3", "4", 1));
        app.setUserPrivate(new UserDetails("k@l.example", "Kale", "f", "30", "170", "60", "2", "code"));
        PurchaseSet purchases = new PurchaseSet(true);
        purchases.premium.purchasecode = "pending";
        app.setUserContent(purchases);
        NotificationSettings topics = new NotificationSettings();
        topics.message = true;
        app.setUserTopics(topics);
        // saveUserData stores the profile, details, purchases and topics under "uid1"; the
        // nutrient targets need their own saveAdvised call.
        app.saveUserData("uid1");
        NutrientRecommendation targets = new NutrientRecommendation(true);
        targets.setEnergy(1800);
        app.setAdvised(targets);
        app.saveAdvised();

        // A new instance on the same base context holds nothing in memory, so the values it
        // returns must come from what the first instance stored.
        ThisApp fresh = new ThisApp();
        fresh.attachBaseContext(app.getBaseContext());
        assertEquals("greens", fresh.getUserPublic().description);
        assertEquals("Kale", fresh.getUserPrivate().usercompletename);
        assertEquals("pending", fresh.getUserContent().getPremium().getPurchasecode());
        // The stored purchase code comes back as "pending", but the premium item still reports not
        // purchased.
        assertFalse(fresh.getUserContent().getPremium().isPurchaseditem());
        assertEquals(true, fresh.getUserTopics().message);
        // The energy is a floating value, so it is compared within 1e-9.
        assertEquals(1800, fresh.getAdvised().getEnergy(), 1e-9);
    }

    @Test
    public void publicProfileSyncKeepsOtherFieldsOnTheServer() {
        // Creating the account also signs it in, so the current user's uid names the node.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("p@q.example", "secret");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference node = FirebaseDatabase.getInstance().getReference("userspublic").child(uid);
        // The server node starts with "7" recipes created, a count the local profile below does
        // not have.
        node.setValue(new UserProfile("old", "", "", "7", "0", "0", "0", 0));
        ShadowLooper.idleMainLooper();

        ThisApp app = (ThisApp) RuntimeEnvironment.getApplication();
        // The local profile carries "0" as its count and 2 as its image version.
        app.setUserPublic(new UserProfile("new", "p.jpg", "about", "0", "0", "0", "0", 2));
        app.syncPublicProfile(true);
        ShadowLooper.idleMainLooper();

        // A one-element array carries the value out of the anonymous listener, which can only
        // capture final locals.
        final Map<?, ?>[] stored = new Map<?, ?>[1];
        node.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                stored[0] = (Map<?, ?>) dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals("new", stored[0].get("nickname"));
        // After the sync the nickname and image version change while the count stays "7": the sync
        // leaves that server field alone.
        assertEquals("7", stored[0].get("nbRecipesCreated"));
        // The Realtime Database returns whole numbers as Long, hence 2L.
        assertEquals(2L, stored[0].get("profileimageversion"));
    }

    @Test
    public void publicProfileGoesToTheNodeOfTheAccountNowSignedIn() {
        ThisApp app = (ThisApp) RuntimeEnvironment.getApplication();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("first@q.example", "secret");
        String first = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The listener is attached again after each sign-in, so it follows the account signed in
        // at that moment.
        app.attachProfileListener();
        app.setUserPublic(new UserProfile("first", "", "", "0", "0", "0", "0", 0));
        app.syncPublicProfile(true);
        ShadowLooper.idleMainLooper();

        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("second@q.example", "secret");
        String second = FirebaseAuth.getInstance().getCurrentUser().getUid();
        app.attachProfileListener();
        app.setUserPublic(new UserProfile("second", "", "", "0", "0", "0", "0", 0));
        app.syncPublicProfile(true);
        ShadowLooper.idleMainLooper();

        // Each account's node holds its own nickname, and the local profile ends up as the second
        // account's.
        assertEquals("first", ((Map<?, ?>) Launch.value("userspublic/" + first)).get("nickname"));
        assertEquals("second", ((Map<?, ?>) Launch.value("userspublic/" + second)).get("nickname"));
        assertEquals("second", app.getUserPublic().nickname);
    }
}
