/*
 * Drives purchases from the settings screen under Robolectric and checks that each flow stores a
 * codename and a purchase code for the signed-in user, yet never marks the item as bought. Each
 * test starts the local backend, launches the main screen and opens settings through its menu
 * item. It then taps a row through buy, which confirms the price dialog and runs every started
 * IntentService, so the services' writes exist before the assertions read them back by uid.
 */
package com.elvivex.veganizeit.settings;

import android.app.IntentService;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.elvivex.veganizeit.Launch;
import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.MainActivity;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.backend.BackendServer;
import com.elvivex.veganizeit.billing.IabHelper;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** Buying content from the settings: codename, payload and billing, and nothing is ever granted. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Built in openSettings for each test; buy clicks its rows and drains the services started
     * from it.
     */
    private SettingsActivity settings;
    private String uid;

    @Before
    public void openSettings() throws Exception {
        BackendServer.start();
        MainActivity main = Launch.main();
        // Read after the launch, so it is the uid of whoever Launch.main left signed in; every
        // checked path is keyed by it.
        uid = FirebaseAuth.getInstance().getUid();
        shadowOf(main).clickMenuItem(R.id.main_menu_settings);
        // The intent the menu click started is handed to the builder, so settings is created with
        // the extras the main screen sent.
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Lets work posted during setup run before a test taps anything.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row, takes the price in the code's dialog and runs the services it starts, as the system would. */
    @SuppressWarnings("unchecked")
    private void buy(int row) throws Exception {
        settings.findViewById(row).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent service;
        // Takes started services one at a time until getNextStartedService returns null.
        while ((service = shadowOf(settings).getNextStartedService()) != null) {
            Class<?> type = Class.forName(service.getComponent().getClassName());
            // Only IntentService subclasses can be built and run this way; any other started
            // service is taken off the queue and skipped.
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, service).create().handleIntent();
                // Lets callbacks posted by the handled service run before the next service is
                // taken.
                ShadowLooper.idleMainLooper();
            }
        }
    }

    @Test
    public void aFlowThatEndsUnpaidGrantsNothing() throws Exception {
        // Unlike the next test, no paid purchase is queued with IabHelper first.
        buy(R.id.settings_activity_group_2_item_2);
        // The flow still stores a 12-character codename and a 16-character purchase code.
        assertEquals(12, ((String) Launch.value("usersprivate/" + uid + "/usercodename")).length());
        assertEquals(16, ((String) Launch.value("usercontentdistribution/" + uid + "/shoppingbuy/purchasecode")).length());
        // assertNotEquals with TRUE also passes when no value is stored; both the stored record
        // and the app's in-memory content must show the item as not bought.
        assertNotEquals(Boolean.TRUE, Launch.value("usercontentdistribution/" + uid + "/shoppingbuy/purchaseditem"));
        assertFalse(((ThisApp) settings.getApplication()).getUserContent().shoppingbuy.isPurchaseditem());
    }

    @Test
    public void aPaidPurchaseIsRefusedByTheVerification() throws Exception {
        // Queued before the tap, so the purchase that buy starts is the paid one.
        IabHelper.payNextPurchase();
        buy(R.id.settings_activity_group_2_item_3);
        Map<?, ?> errors = (Map<?, ?>) Launch.value("billingerror/" + uid);
        // The error entries sit under generated keys; the test takes the first one.
        Map<?, ?> error = (Map<?, ?>) errors.values().iterator().next();
        assertEquals("planning_premium_access", error.get("mSku"));
        // The stored payload has 20 characters, and the newest dialog shows the buy-error message.
        assertEquals(20, ((String) error.get("mDeveloperPayload")).length());
        assertEquals(settings.getString(R.string.setting_error_content_buy_dialog_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // After the refusal, premium stays unpurchased both in the stored record and in the app.
        assertNotEquals(Boolean.TRUE, Launch.value("usercontentdistribution/" + uid + "/premium/purchaseditem"));
        assertFalse(((ThisApp) settings.getApplication()).getUserContent().premium.isPurchaseditem());
    }
}
