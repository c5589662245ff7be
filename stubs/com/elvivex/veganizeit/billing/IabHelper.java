// Stand-in for the app's bridge to Google Play billing (a service that can't be had here): setup
// succeeds, the inventory holds no purchase, and a purchase flow ends unpaid, as when the user
// leaves the store's purchase screen. Only a test's own call to payNextPurchase() makes the next
// flow end with a purchase; no store signs it, so its signature is empty.
package com.elvivex.veganizeit.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class IabHelper {
    private static final int RESULT_OK = 0;
    private static final int USER_CANCELLED = -1005;
    private static boolean payNext;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface OnInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
    }

    public IabHelper(Context context) {
        this.context = context;
    }

    /** For tests only: the user pays in the next purchase flow. */
    public static void payNextPurchase() {
        payNext = true;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final OnInventoryListener listener) throws IabAsyncInProgressException {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), new Inventory());
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnPurchaseFinishedListener listener, final String payload) throws IabAsyncInProgressException {
        final boolean paid = payNext;
        payNext = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!paid) {
                    listener.onPurchaseFinished(new IabResult(USER_CANCELLED, "User canceled."), null);
                    return;
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("orderId", "GPA." + UUID.randomUUID());
                    json.put("packageName", context.getPackageName());
                    json.put("productId", sku);
                    json.put("purchaseTime", System.currentTimeMillis());
                    json.put("purchaseState", 0);
                    json.put("developerPayload", payload);
                    json.put("purchaseToken", UUID.randomUUID().toString());
                    listener.onPurchaseFinished(new IabResult(RESULT_OK, "Success"), new Purchase("inapp", json.toString(), ""));
                } catch (JSONException e) {
                    listener.onPurchaseFinished(new IabResult(-1002, e.toString()), null);
                }
            }
        });
    }

    /** No store screen is ever started, so there is no result to handle. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
