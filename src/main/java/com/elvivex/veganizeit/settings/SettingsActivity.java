/*
 * Runs the settings screen. It fills the localized labels, sends each row tap to a dialog or
 * another screen, and keeps the public-profile switch and the cached purchase state in step with
 * Firebase Realtime Database listeners. A purchase passes through several asynchronous steps.
 * startPurchase asks GetPayloadService for a payload, first fetching a missing codename through
 * GetUserCodename. PurchaseCodeReceiver stores the returned code and opens the store flow.
 * purchaseFinishedListener and inventoryListener hand purchases to VerifySignatureService, and
 * VerificationReceiver writes the outcome back. The steps share pendingSku, pendingPurchase,
 * codenameRetries, waitDialog and the user data held by ThisApp, while onCreate sets up billing
 * and listeners only for a signed-in user and onDestroy tears them down.
 */
package com.elvivex.veganizeit.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.application.ThisApp;
import com.elvivex.veganizeit.base.LatestRecipesFeed;
import com.elvivex.veganizeit.billing.CallbackReceiver;
import com.elvivex.veganizeit.billing.IabHelper;
import com.elvivex.veganizeit.billing.IabResult;
import com.elvivex.veganizeit.billing.Inventory;
import com.elvivex.veganizeit.billing.Purchase;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.model.PurchaseSet;
import com.elvivex.veganizeit.model.UnitSystemPrefs;
import com.elvivex.veganizeit.model.UserDetails;
import com.elvivex.veganizeit.services.GetPayloadService;
import com.elvivex.veganizeit.services.GetUserCodename;
import com.elvivex.veganizeit.services.VerifySignatureService;
import com.elvivex.veganizeit.utilities.AppUtils;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own click listener for every settings row, and it is handed to
 * CallbackReceiver as the ReceiverCallback whose onReceived re-queries the billing inventory.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, CallbackReceiver.ReceiverCallback
{
    /**
     * Billing helper built by initBilling. It becomes null again when setup fails or in onDestroy,
     * and several callbacks test for that to stop early.
     */
    private IabHelper iabHelper;
    /**
     * Registered in initBilling only after billing setup succeeds, so it stays null otherwise;
     * onDestroy unregisters it only when it was set.
     */
    private CallbackReceiver billingReceiver;

    /**
     * The three result receivers travel to the background services as intent extras. Each is bound
     * to a Handler created in onCreate on the main thread, so their onReceiveResult runs where
     * dialogs and views may be touched.
     */
    private PurchaseCodeReceiver purchaseCodeReceiver;
    private VerificationReceiver verificationReceiver;
    private CodenameReceiver codenameReceiver;

    /**
     * Cached auth instance and user. onDestroy clears both, so many methods refill currentUser
     * from auth when it is null before calling getUid on it, and the receivers re-read both on
     * each result.
     */
    private FirebaseAuth auth;
    private FirebaseUser currentUser;

    /**
     * Database locations keyed by the signed-in user's uid, assigned in onCreate. privateRef is
     * attached only when the cached codename is missing, and it stays null otherwise so onDestroy
     * skips detaching it.
     */
    private DatabaseReference publicProfileRef;
    private DatabaseReference contentRef;
    private DatabaseReference privateRef;

    /**
     * Source of localized strings for dialogs. onCreate sets it to the activity, refreshTexts
     * replaces it with the locale-wrapped context on each resume, and onDestroy nulls it, which
     * the ingredient-request callback checks before showing anything.
     */
    private Context context;
    private FirebaseAnalytics analytics;

    private FirebaseAuth.AuthStateListener authStateListener;

    /**
     * Kept as a field because publicProfileListener sets its checked state from the database and
     * setPublicProfileState reads it back on each tap.
     */
    private Switch publicProfileSwitch;

    /**
     * Locale code from ThisApp. It picks the unit summary through UnitSystemPrefs and which
     * privacy-policy and terms pages are opened.
     */
    private String language;
    /**
     * Invite link built once in onCreate and appended after the invite message by both invite
     * methods.
     */
    private Uri inviteUri;

    /**
     * Purchase most recently sent for verification. VerificationReceiver reads its fields when
     * verification fails. When the inventory holds several unverified items it ends up on the last
     * one started.
     */
    private Purchase pendingPurchase;
    /**
     * Single wait dialog created in onCreate and shown while a payload or codename request is in
     * flight.
     */
    private AlertDialog waitDialog;

    /**
     * While true, the back button is ignored. It is set when the user confirms sign-out and reset
     * in onCreate and onResume.
     */
    private boolean signingOut;
    /**
     * Counts failed codename requests. CodenameReceiver retries while the count is at most 3 and
     * resets it to 0 when it gives up.
     */
    private int codenameRetries;
    /**
     * Sku of the purchase in progress. CodenameReceiver uses it to re-enter startPurchase once the
     * codename has arrived.
     */
    private String pendingSku;

    /**
     * Wrapping the base context makes every resource the activity resolves, including layout
     * inflation, use the device locale.
     */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(newBase));
    }

    /**
     * Called from onResume, so every label is re-read from a freshly localized context each time
     * the screen comes back, for instance after the language chooser closes.
     */
    private void refreshTexts()
    {
        // The localized context is stored in the field so later dialogs pick up the same locale.
        context = LocaleHelper.applyDeviceLocale(this);

        Resources res = context.getResources();

        // The action bar is checked because getSupportActionBar returns null when no toolbar was
        // set.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(res.getString(R.string.title_activity_settings));
        }

        language = ((ThisApp) getApplication()).getLocale();

        TextView tv = (TextView) findViewById(R.id.settings_activity_group_1_text);
        tv.setText(res.getString(R.string.settings_group_1));

        tv = (TextView) findViewById(R.id.settings_activity_group_1_item_1_text);
        tv.setText(res.getString(R.string.settings_group_1_item_1));

        tv = (TextView) findViewById(R.id.settings_activity_group_1_item_2_text);
        tv.setText(res.getString(R.string.settings_group_1_item_2));

        tv = (TextView) findViewById(R.id.settings_activity_group_1_item_3_text);
        tv.setText(res.getString(R.string.language_locale));

        tv = (TextView) findViewById(R.id.settings_activity_group_2_text);
        tv.setText(res.getString(R.string.settings_group_2));

        tv = (TextView) findViewById(R.id.settings_activity_group_2_item_1_text);
        tv.setText(res.getString(R.string.settings_group_2_item_1));

        tv = (TextView) findViewById(R.id.settings_activity_group_2_item_2_text);
        tv.setText(res.getString(R.string.settings_group_2_item_2));

        tv = (TextView) findViewById(R.id.settings_activity_group_2_item_3_text);
        tv.setText(res.getString(R.string.settings_group_2_item_3));

        tv = (TextView) findViewById(R.id.settings_activity_group_3_text);
        tv.setText(res.getString(R.string.settings_group_3));

        tv = (TextView) findViewById(R.id.settings_activity_group_3_item_1_text);
        tv.setText(res.getString(R.string.settings_group_3_item_1));

        tv = (TextView) findViewById(R.id.settings_activity_group_3_item_2_text);
        tv.setText(res.getString(R.string.settings_group_3_item_2));

        tv = (TextView) findViewById(R.id.settings_activity_group_3_item_3_text);
        tv.setText(res.getString(R.string.settings_group_3_item_3));

        tv = (TextView) findViewById(R.id.settings_activity_group_3_item_4_text);
        tv.setText(res.getString(R.string.settings_group_3_item_4));

        tv = (TextView) findViewById(R.id.settings_activity_group_3_item_5_text);
        tv.setText(res.getString(R.string.settings_group_3_item_5));

        tv = (TextView) findViewById(R.id.settings_activity_group_4_text);
        tv.setText(res.getString(R.string.settings_group_4));

        tv = (TextView) findViewById(R.id.settings_activity_group_4_item_1_text);
        tv.setText(res.getString(R.string.settings_group_4_item_1));

        tv = (TextView) findViewById(R.id.settings_activity_group_4_item_2_text);
        tv.setText(res.getString(R.string.settings_group_4_item_2));

        tv = (TextView) findViewById(R.id.settings_activity_group_4_item_3_text);
        tv.setText(res.getString(R.string.settings_group_4_item_3));

        tv = (TextView) findViewById(R.id.settings_activity_group_4_item_4_text);
        tv.setText(res.getString(R.string.settings_group_4_item_4));

        tv = (TextView) findViewById(R.id.settings_activity_group_4_item_5_text);
        tv.setText(res.getString(R.string.settings_sign_out));

        tv = (TextView) findViewById(R.id.settings_activity_opt_out_text);
        tv.setText(res.getString(R.string.cancel_anonymous_data));

        // The units summary under the units row comes from UnitSystemPrefs for the current
        // language rather than from a fixed string.
        tv = (TextView) findViewById(R.id.preferences_activity_unities_systems_text);

        UnitSystemPrefs preferences = UnitSystemPrefs.getInstance(this);

        if (preferences.isImperialSystem(language))
        {
            tv.setText(getString(R.string.imperial_system_unities));
        }
        else
        {
            tv.setText(getString(R.string.international_system_unities));
        }
    }

    /**
     * Buttons are created with null listeners and replaced after show(), because getButton only
     * returns the button views once the dialog is shown. Listeners placed directly on the views
     * bypass the dialog's automatic dismiss, so each one dismisses explicitly.
     */
    private void showSignOutDialog()
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        String negativeButtonLabel = context.getResources().getString(R.string.quit_conversation_dialog_negative);
        String positiveButtonLabel = context.getResources().getString(R.string.quit_conversation_dialog_positive);

        alertBuilder.setMessage(context.getResources().getString(R.string.confirmation_sign_out))
                .setTitle(context.getResources().getString(R.string.settings_sign_out));

        alertBuilder.setPositiveButton(positiveButtonLabel, null);
        alertBuilder.setNegativeButton(negativeButtonLabel, null);

        final AlertDialog dialog = alertBuilder.create();

        // Not cancelable by back press or outside touch, so the user must pick one of the two
        // buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                // The flag is raised before signOut so the back button is ignored while the auth
                // state change is processed.
                signingOut = true;

                signOut();
            }
        });

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * Starts GetUserCodename with the codename receiver and the uid. Nothing is started when no
     * user is signed in. The result arrives in CodenameReceiver.
     */
    private void requestUserCodename()
    {
        // The auth instance and user are read fresh here rather than from the fields, so this
        // works even after onDestroy cleared them.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();

        if (user != null)
        {
            Intent serviceIntent = new Intent(this, GetUserCodename.class);
            serviceIntent.putExtra("com.elvivex.veganizeit.codename_code_getter", codenameReceiver);
            serviceIntent.putExtra("com.elvivex.veganizeit.purchase_verification_code1", user.getUid());
            startService(serviceIntent);
        }
    }

    /**
     * Builds its own locale-wrapped context instead of using the field, so the strings follow the
     * device locale even if the field has been nulled.
     */
    private void showOptOutDialog()
    {
        Context alertContext = LocaleHelper.applyDeviceLocale(this);

        Resources res = alertContext.getResources();

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        String negativeButtonLabel = res.getString(R.string.quit_conversation_dialog_negative);
        String positiveButtonLabel = res.getString(R.string.quit_conversation_dialog_positive);

        alertBuilder.setMessage(res.getString(R.string.cancel_anonymous_data_message)).
                setTitle(res.getString(R.string.cancel_anonymous_data));

        alertBuilder.setPositiveButton(positiveButtonLabel, null);
        alertBuilder.setNegativeButton(negativeButtonLabel, null);

        final AlertDialog dialog = alertBuilder.create();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        // The opt-out flag is written before the dialog closes; the negative button only closes
        // it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveOptOut();
                dialog.dismiss();
            }
        });

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * Stores a single true flag in a private preferences file. Nothing here ever sets it back to
     * false.
     */
    private void saveOptOut()
    {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        preferences = getSharedPreferences("com.elvivex.veganizeit.shared_mbi.xml", Context.MODE_PRIVATE);
        editor = preferences.edit();

        editor.putBoolean("com.elvivex.veganizeit.code_boolean", true);

        // commit writes synchronously and returns false on failure, in which case apply queues an
        // asynchronous write as a second attempt.
        if (!editor.commit())
        {
            editor.apply();
        }
    }

    /**
     * The list index is passed straight to setUnitSystem: index 0 is imperial and any other index
     * is international. The list is built from activity strings, not the localized context.
     */
    private void showUnitsDialog()
    {
        String[] items = new String[2];
        items[0] = getString(R.string.imperial_system);
        items[1] = getString(R.string.international_system);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.select_unity_systems))
                .setItems(items, new DialogInterface.OnClickListener()
                {
                    // Picking an item applies it at once and closes the dialog; the close button
                    // leaves the setting unchanged.
                    @Override
                    public void onClick(DialogInterface dialog, int selectedItem)
                    {
                        setUnitSystem(selectedItem);
                        dialog.dismiss();
                    }
                });

        builder.setPositiveButton(getString(R.string.setting_signal_problem_close), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shared failure dialog for payload, codename and database errors. It is not cancelable, so
     * only its OK button closes it.
     */
    private void showUnexpectedErrorDialog()
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        String positiveButtonLabel = getString(R.string.dialogOkButton);

        alertBuilder.setMessage(getString(R.string.setting_contact_form_dialog_error_msg)).
                setTitle(getString(R.string.unexpected_error));

        alertBuilder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = alertBuilder.create();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    /**
     * Can be called repeatedly. It does nothing before createWaitDialog has run or when the dialog
     * is already showing.
     */
    private void showWaitDialog()
    {
        if (waitDialog != null && !waitDialog.isShowing())
        {
            waitDialog.show();
        }
    }

    /**
     * Mirror of showWaitDialog. It does nothing when there is no dialog or it is already hidden,
     * so each receiver may call it without tracking state.
     */
    private void hideWaitDialog()
    {
        if (waitDialog != null && waitDialog.isShowing())
        {
            waitDialog.dismiss();
        }
    }

    /**
     * Reads the PurchaseSet cached in ThisApp, which userContentListener and the receivers keep up
     * to date. It returns false when there is no set, the entry for the sku is null, or the sku is
     * not one of the three known ones. Example: "planning_premium_access" with getPremium() null
     * gives false, so startPurchase goes on to buy.
     */
    private boolean isPurchased(String sku)
    {
        PurchaseSet purchaseSet = ((ThisApp) getApplication()).getUserContent();

        if (purchaseSet == null)
        {
            return false;
        }

        if (sku.equals("planning_nutrients_content"))
        {
            if (purchaseSet.getNutrientsbuy() == null)
            {
                return false;
            }

            return purchaseSet.getNutrientsbuy().isPurchaseditem();
        }

        if (sku.equals("planning_shopping_list_content"))
        {
            if (purchaseSet.getShoppingbuy() == null)
            {
                return false;
            }

            return purchaseSet.getShoppingbuy().isPurchaseditem();
        }

        if (sku.equals("planning_premium_access"))
        {
            if (purchaseSet.getPremium() == null)
            {
                return false;
            }

            return purchaseSet.getPremium().isPurchaseditem();
        }

        return false;
    }

    /**
     * Built once and not shown here. It is not cancelable, so only hideWaitDialog can close it,
     * which each path through the purchase receivers does at some point.
     */
    private void createWaitDialog(String message)
    {
        View rootView = getLayoutInflater().inflate(R.layout.dialog_wait_information, null, false);

        TextView tv = (TextView) rootView.findViewById(R.id.dialog_text_title);

        tv.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(rootView);

        waitDialog = builder.create();

        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Persists the choice and updates the summary text at once, so the row reflects the new system
     * without waiting for refreshTexts.
     */
    private void setUnitSystem(int selectedItem)
    {
        UnitSystemPrefs preferences = UnitSystemPrefs.getInstance(this);
        TextView tv = (TextView) findViewById(R.id.preferences_activity_unities_systems_text);

        // Index 0 maps to imperial and every other index to international, matching the order of
        // the items in showUnitsDialog.
        if (selectedItem == 0)
        {
            preferences.setType(UnitSystemPrefs.IMPERIAL_SYSTEM);
            tv.setText(getString(R.string.imperial_system_unities));
        }
        else
        {
            preferences.setType(UnitSystemPrefs.INTERNATIONAL_SYSTEM);
            tv.setText(getString(R.string.international_system_unities));
        }
    }

    /**
     * Shown by VerificationReceiver when signature verification reports anything other than
     * success.
     */
    public void showContentBuyErrorDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

        builder.setMessage(context.getResources().getString(R.string.setting_error_content_buy_dialog_message)).
                setTitle(context.getResources().getString(R.string.setting_error_content_buy_dialog_title));

        builder.setPositiveButton(context.getResources().getString(R.string.setting_error_content_buy_dialog_close), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Entry point for all three buy dialogs and for the retry from CodenameReceiver. Example: a
     * user without a codename taps buy premium. pendingSku becomes "planning_premium_access", the
     * wait dialog appears and requestUserCodename runs. CodenameReceiver then stores the codename
     * and calls this method again with pendingSku. This time the codename test passes and
     * GetPayloadService is started, and its answer arrives in PurchaseCodeReceiver.
     */
    public void startPurchase(String sku)
    {
        UserDetails userDetails = ((ThisApp) SettingsActivity.this.getApplication()).getUserPrivate();

        // pendingPurchase from an earlier attempt is cleared. pendingSku is kept so
        // CodenameReceiver can re-enter this method with the same sku.
        pendingPurchase = null;
        pendingSku = sku;

        // Items the cached PurchaseSet already marks as bought never reach the services; the user
        // gets showAlreadyBoughtDialog instead.
        if (!isPurchased(sku))
        {
            // currentUser must be set before the payload intent reads its uid below.
            if (currentUser == null)
            {
                if (auth == null)
                {
                    auth = FirebaseAuth.getInstance();
                }

                currentUser = auth.getCurrentUser();
            }

            // The dialog stays up until PurchaseCodeReceiver or CodenameReceiver hides it.
            showWaitDialog();

            // The payload request needs the user's codename; fetch it first, the purchase is retried afterwards
            if (userDetails == null || userDetails.usercodename == null ||
                    userDetails.usercodename.isEmpty() || userDetails.usercodename.equalsIgnoreCase("0"))
            {
                // This early return leaves the wait dialog showing; CodenameReceiver either
                // resumes the purchase or hides it.
                requestUserCodename();
                return;
            }

            // The payload service gets the receiver for its answer, the sku, the uid and the
            // codename; its result arrives in PurchaseCodeReceiver.
            Intent payloadIntent = new Intent(this, GetPayloadService.class);
            payloadIntent.putExtra("com.elvivex.veganizeit.purchase_code_getter", purchaseCodeReceiver);
            payloadIntent.putExtra("com.elvivex.veganizeit.purchase_code_sku", sku);
            payloadIntent.putExtra("com.elvivex.veganizeit.purchase_verification_code1", currentUser.getUid());
            payloadIntent.putExtra("com.elvivex.veganizeit.purchase_verification_code2", userDetails.usercodename);
            startService(payloadIntent);

            // The analytics event is chosen by sku; an unknown sku starts the service but logs
            // nothing.
            if (sku.equals("planning_nutrients_content"))
            {
                AppUtils.logEvent("nutrients_buy_money_request", analytics);
            }
            else if (sku.equals("planning_shopping_list_content"))
            {
                AppUtils.logEvent("shopping_list_buy_money_request", analytics);
            }
            else if (sku.equals("planning_premium_access"))
            {
                AppUtils.logEvent("premium_buy_request", analytics);
            }
        }
        else
        {
            showAlreadyBoughtDialog();
        }
    }

    /**
     * Records an ingredient request as the user's email stored under ingredientrequest, the uid
     * and the cleaned category text. A blank-free empty string returns without writing or showing
     * anything. Sending the same category again overwrites the same node with the same value.
     */
    public void requestIngredient(String category, final View anchorView)
    {
        if (category.isEmpty())
        {
            return;
        }

        if (currentUser == null)
        {
            if (auth == null)
            {
                auth = FirebaseAuth.getInstance();
            }

            currentUser = auth.getCurrentUser();
        }

        // The characters . # $ [ and ] are not allowed in Realtime Database keys, so each is
        // replaced by an underscore. Example: "oat milk." becomes "oat milk_".
        DatabaseReference commentRef = FirebaseDatabase.getInstance().getReference("ingredientrequest/" + currentUser.getUid() + "/" + category.replaceAll("[.#$\\[\\]]", "_"));
        commentRef.setValue(currentUser.getEmail(), new DatabaseReference.CompletionListener()
        {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference)
            {
                // On failure the message goes to Crashlytics. The error dialog appears only while
                // context is non-null, that is before onDestroy cleared it. The success snackbar
                // needs both the context and the anchor view.
                if (databaseError != null)
                {
                    Crashlytics.log(databaseError.getMessage());

                    if (context != null)
                    {
                        showUnexpectedErrorDialog();
                    }
                }
                else if (context != null && anchorView != null)
                {
                    String message = context.getResources().getString(R.string.setting_request_ingredient_message);
                    Snackbar.make(anchorView, message, Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Opens WebViewActivity with the given title and page address as intent extras.
     */
    public void openWebView(String title, String url)
    {
        Intent webViewIntent = new Intent(SettingsActivity.this, WebViewActivity.class);
        webViewIntent.putExtra("com.elvivex.veganizeit.web_view_title_key", title);
        webViewIntent.putExtra("com.elvivex.veganizeit.web_view_url_key", url);

        startActivity(webViewIntent);
    }

    /**
     * Starts the store purchase flow with the payload returned by GetPayloadService. The request
     * code 6310 must match the one tested in onActivityResult, or the result never reaches
     * iabHelper and purchaseFinishedListener never fires. When iabHelper is null the call silently
     * does nothing.
     */
    public void launchPurchaseFlow(String devPayload, String sku)
    {
        if (iabHelper != null)
        {
            try
            {
                iabHelper.launchPurchaseFlow(SettingsActivity.this, sku, 6310, purchaseFinishedListener, devPayload);

                if (sku.equals("planning_nutrients_content"))
                {
                    AppUtils.logEvent("nutrients_buy_google_play_boutique", analytics);
                }
                else if (sku.equals("planning_shopping_list_content"))
                {
                    AppUtils.logEvent("shopping_list_buy_google_play_boutique", analytics);
                }
                else if (sku.equals("planning_premium_access"))
                {
                    AppUtils.logEvent("premium_buy_google_play_boutique", analytics);
                }
            }
            catch (IabHelper.IabAsyncInProgressException ex)
            {
                Crashlytics.logException(ex);
            }
        }
    }

    /**
     * contactType is the index of the problem type chosen in showSignalProblemDialog and is passed
     * unchanged to ContactFormActivity.
     */
    public void openContactForm(int contactType)
    {
        Intent contactFormIntent = new Intent(SettingsActivity.this, ContactFormActivity.class);
        contactFormIntent.putExtra("com.elvivex.veganizeit.contact_form_type_key", contactType);

        startActivity(contactFormIntent);
    }

    /**
     * Builds an SMS intent with the localized invite text and the invite link. resolveActivity is
     * checked first so no app handling it means nothing happens instead of a crash. The analytics
     * event is logged only after the intent is launched.
     */
    public void inviteBySms()
    {
        Uri uri = Uri.parse("mmsto:");

        Intent i = new Intent(Intent.ACTION_SENDTO, uri);
        i.putExtra("sms_body", context.getResources().getString(R.string.settings_invite_message) + "\n" + inviteUri.toString());
        i.putExtra("subject", "Veganized");

        if (i.resolveActivity(SettingsActivity.this.getPackageManager()) != null)
        {
            startActivity(i);
            AppUtils.logEvent("invitations_send_sms", analytics);
        }
    }

    /**
     * Called through the billing broadcast receiver when purchases change. It re-runs the
     * inventory query so inventoryListener can verify purchases made elsewhere. An operation
     * already in flight is logged to Crashlytics.
     */
    @Override
    public void onReceived()
    {
        try
        {
            iabHelper.queryInventoryAsync(inventoryListener);
        }
        catch (IabHelper.IabAsyncInProgressException ex)
        {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Same flow as inviteBySms but through a mail intent, with the invite text and link in the
     * body.
     */
    public void inviteByMail()
    {
        Uri uri = Uri.parse("mailto:");

        Intent i = new Intent(Intent.ACTION_SENDTO, uri);
        i.putExtra(Intent.EXTRA_SUBJECT, "Veganized");
        i.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.settings_invite_message) + "\n" + inviteUri.toString());

        if (i.resolveActivity(SettingsActivity.this.getPackageManager()) != null)
        {
            startActivity(i);
            AppUtils.logEvent("invitations_send_mail", analytics);
        }
    }

    /**
     * Opens ChooseLanguageActivity. Labels pick up the new language when this screen resumes and
     * refreshTexts runs.
     */
    public void openLanguageChooser()
    {
        Intent languageChooser = new Intent(SettingsActivity.this, ChooseLanguageActivity.class);

        startActivity(languageChooser);
    }

    /**
     * Logs that the offer was shown, then asks for confirmation. Only the positive button starts
     * the purchase of "planning_nutrients_content". Standard AlertDialog buttons close the dialog
     * themselves.
     */
    public void showNutrientsBuyDialog()
    {
        AppUtils.logEvent("nutrients_buy_dialog_show", analytics);

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

        builder.setMessage(context.getResources().getString(R.string.eliminate_ads_nutrients)).
                setTitle(context.getResources().getString(R.string.title_tab_3_calendar));

        builder.setPositiveButton(context.getResources().getString(R.string.get_price), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                startPurchase("planning_nutrients_content");
            }
        });

        builder.setNegativeButton(context.getResources().getString(R.string.setting_buy_dialog_positive), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Same pattern as showNutrientsBuyDialog for "planning_shopping_list_content".
     */
    public void showShoppingBuyDialog()
    {
        AppUtils.logEvent("shopping_list_buy_dialog_show", analytics);

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

        builder.setMessage(context.getResources().getString(R.string.eliminate_ads_shopping)).
                setTitle(context.getResources().getString(R.string.title_tab_2_calendar));

        builder.setPositiveButton(context.getResources().getString(R.string.get_price), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                startPurchase("planning_shopping_list_content");
            }
        });

        builder.setNegativeButton(context.getResources().getString(R.string.setting_buy_dialog_positive), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Only request code 6310, the one used by launchPurchaseFlow, is forwarded to the billing
     * helper. handleActivityResult reports whether it consumed the result, and that outcome is
     * only logged. Any other request code is ignored here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 6310)
        {
            if (iabHelper == null)
            {
                return;
            }

            if (!iabHelper.handleActivityResult(requestCode, resultCode, data))
            {
                Log.d("TAG-CODE:S", "onActivityResult not handled by IABUtil.");
            }
            else
            {
                Log.d("TAG-CODE:S", "onActivityResult handled by IABUtil.");
            }
        }
    }

    /**
     * Back is swallowed while a confirmed sign-out is in progress; otherwise the activity just
     * finishes.
     */
    @Override
    public void onBackPressed()
    {
        if (signingOut)
        {
            return;
        }

        finish();
    }

    /**
     * One listener serves every row, dispatching on the view id; ids not listed are ignored. For
     * the public-profile Switch the view has already toggled by the time this runs, so
     * setPublicProfileState sees the new state.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.settings_activity_sign_out:
                showSignOutDialog();
                break;

            case R.id.preferences_activity_unities_systems:
                showUnitsDialog();
                break;

            case R.id.settings_activity_opt_out:
                showOptOutDialog();
                break;

            case R.id.settings_activity_group_1_item_1:
                inviteBySms();
                break;

            case R.id.settings_activity_group_1_item_2:
                inviteByMail();
                break;

            case R.id.settings_activity_group_1_item_3:
                openLanguageChooser();
                break;

            case R.id.settings_activity_group_2_item_1:
                showNutrientsBuyDialog();
                break;

            case R.id.settings_activity_group_2_item_2:
                showShoppingBuyDialog();
                break;

            case R.id.settings_activity_group_2_item_3:
                showPremiumBuyDialog();
                break;

            case R.id.settings_activity_group_3_item_1:
                openModifyProfile();
                break;

            case R.id.settings_activity_group_3_item_2:
                openAdvancedProfile();
                break;

            case R.id.settings_activity_group_3_item_3:
                resetPasswordMail(v);
                break;

            case R.id.settings_activity_group_3_item_4:
                openNotifications();
                break;

            case R.id.settings_activity_group_3_item_5:
                setPublicProfileState(v);
                break;

            case R.id.settings_activity_group_4_item_1:
                showSignalProblemDialog();
                break;

            case R.id.settings_activity_group_4_item_2:
                showDialogRequestIngredient(v);
                break;

            case R.id.settings_activity_group_4_item_3:
                openPrivacyPolicy();
                break;

            case R.id.settings_activity_group_4_item_4:
                openTermsOfUse();
                break;
        }
    }

    /**
     * Order matters here. The result receivers exist before anything can start a service, context
     * is set before any dialog, and the Firebase listeners and billing start only for a signed-in
     * user. The wait dialog is built last so showWaitDialog has something to show.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarsettings);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        analytics = FirebaseAnalytics.getInstance(SettingsActivity.this.getApplicationContext());

        // Each receiver gets its own Handler on the main looper; verificationReceiver must exist
        // before initBilling, because inventoryListener may pass it to VerifySignatureService.
        purchaseCodeReceiver = new PurchaseCodeReceiver(new Handler());
        verificationReceiver = new VerificationReceiver(new Handler());
        codenameReceiver = new CodenameReceiver(new Handler());

        // Starts as the activity itself; onResume's refreshTexts replaces it with the localized
        // context.
        context = this;

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.settings_activity_group_1_item_1);
        RelativeLayout rl2 = (RelativeLayout) findViewById(R.id.settings_activity_group_1_item_2);
        RelativeLayout rl3 = (RelativeLayout) findViewById(R.id.settings_activity_group_1_item_3);

        RelativeLayout rl4 = (RelativeLayout) findViewById(R.id.settings_activity_group_2_item_1);
        RelativeLayout rl5 = (RelativeLayout) findViewById(R.id.settings_activity_group_2_item_2);
        RelativeLayout rl6 = (RelativeLayout) findViewById(R.id.settings_activity_group_2_item_3);

        RelativeLayout rl7 = (RelativeLayout) findViewById(R.id.settings_activity_group_3_item_1);
        RelativeLayout rl8 = (RelativeLayout) findViewById(R.id.settings_activity_group_3_item_2);
        RelativeLayout rl9 = (RelativeLayout) findViewById(R.id.settings_activity_group_3_item_3);
        RelativeLayout rl10 = (RelativeLayout) findViewById(R.id.settings_activity_group_3_item_4);
        publicProfileSwitch = (Switch) findViewById(R.id.settings_activity_group_3_item_5);

        RelativeLayout rl11 = (RelativeLayout) findViewById(R.id.settings_activity_group_4_item_1);
        RelativeLayout rl12 = (RelativeLayout) findViewById(R.id.settings_activity_group_4_item_2);
        RelativeLayout rl13 = (RelativeLayout) findViewById(R.id.settings_activity_group_4_item_3);
        RelativeLayout rl14 = (RelativeLayout) findViewById(R.id.settings_activity_group_4_item_4);
        RelativeLayout rl15 = (RelativeLayout) findViewById(R.id.settings_activity_sign_out);
        RelativeLayout rl16 = (RelativeLayout) findViewById(R.id.settings_activity_opt_out);
        LinearLayout ll = (LinearLayout) findViewById(R.id.preferences_activity_unities_systems);

        rl.setOnClickListener(this);
        rl2.setOnClickListener(this);
        rl3.setOnClickListener(this);

        rl4.setOnClickListener(this);
        rl5.setOnClickListener(this);
        rl6.setOnClickListener(this);

        rl7.setOnClickListener(this);
        rl8.setOnClickListener(this);
        rl9.setOnClickListener(this);
        rl10.setOnClickListener(this);
        publicProfileSwitch.setOnClickListener(this);

        rl11.setOnClickListener(this);
        rl12.setOnClickListener(this);
        rl13.setOnClickListener(this);
        rl14.setOnClickListener(this);
        rl15.setOnClickListener(this);
        rl16.setOnClickListener(this);

        ll.setOnClickListener(this);

        // The SMS invite row is hidden when AppUtils reports SMS as unavailable, so inviteBySms is
        // only reachable on devices that support it.
        if (!AppUtils.isSmsAvailable(getApplicationContext()))
        {
            rl.setVisibility(View.GONE);
        }

        auth = FirebaseAuth.getInstance();
        currentUser = auth.getCurrentUser();

        language = ((ThisApp) getApplication()).getLocale();

        // Billing and the database listeners need a uid, so without a signed-in user none of them
        // are set up and the fields stay null.
        if (currentUser != null)
        {
            UserDetails userDetails = ((ThisApp) getApplication()).getUserPrivate();

            initBilling();

            publicProfileRef = FirebaseDatabase.getInstance().getReference("publicprofileformessages/" + currentUser.getUid());
            contentRef = FirebaseDatabase.getInstance().getReference("usercontentdistribution/" + currentUser.getUid());
            // Explicitly null unless the codename check below attaches it, which onDestroy relies
            // on before removing the listener.
            privateRef = null;

            publicProfileRef.addValueEventListener(publicProfileListener);
            contentRef.addValueEventListener(userContentListener);

            // A codename counts as missing when userDetails is null, the codename is null or
            // empty, or it equals "0". startPurchase applies the same test.
            if (userDetails == null || userDetails.usercodename == null ||
                    userDetails.usercodename.isEmpty() || userDetails.usercodename.equalsIgnoreCase("0"))
            {
                privateRef = FirebaseDatabase.getInstance().getReference("usersprivate/" + currentUser.getUid());
                privateRef.addValueEventListener(privateListener);
            }
        }

        // The package name goes into the link's query together with the target link and fixed
        // parameters, so the invite points at this app.
        String appId = getApplicationContext().getPackageName();

        inviteUri = new Uri.Builder()
                .scheme("https")
                .authority("your-link-prefix.app.goo.gl")
                .path("/")
                .appendQueryParameter("link", Uri.parse("https://www.plantkitchen.example").toString())
                .appendQueryParameter("apn", appId)
                .appendQueryParameter("ad", "0")
                .appendQueryParameter("amv", Integer.toString(1))
                .build();

        // Firebase invokes this on registration and on each sign-in change. A null user clears the
        // LatestRecipesFeed singleton, which happens after signOut. An anonymous user finishes the
        // screen, even right after onStart. A regular signed-in user changes nothing.
        authStateListener = new FirebaseAuth.AuthStateListener()
        {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth)
            {
                FirebaseUser user = firebaseAuth.getCurrentUser();

                if (user == null)
                {
                    LatestRecipesFeed.clearInstance();
                }
                else if (user.isAnonymous())
                {
                    //Destroy activity if the current user is anonymous
                    SettingsActivity.this.finish();
                }
            }
        };

        // Resetting the flow state on each creation keeps a recreated activity from inheriting a
        // blocked back button or a stale purchase.
        signingOut = false;
        pendingPurchase = null;
        codenameRetries = 0;

        createWaitDialog(getString(R.string.caching_information));
    }

    /**
     * Tears down in roughly the reverse order of setup. It unregisters the broadcast receiver,
     * disposes the billing helper and detaches the database listeners. It then nulls the fields
     * that late callbacks check, such as context and iabHelper.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (billingReceiver != null)
        {
            // billingReceiver is non-null only when initBilling registered it, so this avoids
            // unregistering a receiver that was never registered.
            unregisterReceiver(billingReceiver);
        }

        if (iabHelper != null)
        {
            // Nulling the helper after dispose makes pending inventory and purchase callbacks
            // return early, because they check iabHelper first.
            iabHelper.dispose();
            iabHelper = null;
        }

        context = null;
        analytics = null;

        if (publicProfileRef != null)
        {
            publicProfileRef.removeEventListener(publicProfileListener);
        }

        if (contentRef != null)
        {
            contentRef.removeEventListener(userContentListener);
        }

        auth = null;
        currentUser = null;

        publicProfileRef = null;
        contentRef = null;

        purchaseCodeReceiver = null;
        verificationReceiver = null;

        analytics = null;

        publicProfileSwitch = null;
        inviteUri = null;
        pendingPurchase = null;
        // The dialog is hidden before its reference is dropped, because a dialog still showing
        // when its activity is destroyed leaks its window.
        hideWaitDialog();
        waitDialog = null;

        // privateRef is non-null only when onCreate attached privateListener, so only then is
        // there a listener to remove.
        if (privateRef != null)
        {
            privateRef.removeEventListener(privateListener);
            privateRef = null;
        }
    }

    /**
     * The toolbar's up arrow simply finishes the activity, returning to whatever screen opened it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Clearing signingOut here re-enables the back button whenever the screen comes back.
     * refreshTexts re-applies the locale to every label.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        signingOut = false;

        refreshTexts();
    }

    /**
     * auth is assigned in onCreate, which always runs before onStart. The listener is paired with
     * the removal in onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        auth.addAuthStateListener(authStateListener);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (authStateListener != null)
        {
            auth.removeAuthStateListener(authStateListener);
        }
    }

    /**
     * Same pattern as the other buy dialogs for "planning_premium_access", with strings read
     * through context.getString.
     */
    public void showPremiumBuyDialog()
    {
        AppUtils.logEvent("premium_buy_dialog_show", analytics);

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

        String message = context.getString(R.string.setting_buy_premium_dialog_msg);
        String title = context.getString(R.string.setting_buy_premium_dialog_title);

        builder.setMessage(message).setTitle(title);

        builder.setPositiveButton(context.getString(R.string.get_price), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                startPurchase("planning_premium_access");
            }
        });

        builder.setNegativeButton(context.getString(R.string.setting_buy_premium_dialog_negative), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Refreshes currentUser if it was cleared, then opens ModifyProfileActivity.
     */
    public void openModifyProfile()
    {
        if (currentUser == null)
        {
            if (auth == null)
            {
                auth = FirebaseAuth.getInstance();
            }

            currentUser = auth.getCurrentUser();
        }

        Intent modifyIntent = new Intent(SettingsActivity.this, ModifyProfileActivity.class);
        startActivity(modifyIntent);
    }

    /**
     * Refreshes currentUser if it was cleared, then opens AdvancedProfileActivity.
     */
    public void openAdvancedProfile()
    {
        if (currentUser == null)
        {
            if (auth == null)
            {
                auth = FirebaseAuth.getInstance();
            }

            currentUser = auth.getCurrentUser();
        }

        Intent advancedProfileIntent = new Intent(SettingsActivity.this, AdvancedProfileActivity.class);
        startActivity(advancedProfileIntent);
    }

    /**
     * Asks for confirmation, then sends a reset mail to the signed-in user's address. A missing
     * user or email only closes the dialog. A snackbar on the anchor view appears only when the
     * send succeeds; failures show nothing.
     */
    public void resetPasswordMail(final View anchorView)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

        builder.setTitle(context.getResources().getString(R.string.settings_title_send_reset_mail_dialog)).
                setMessage(context.getResources().getString(R.string.settings_msg_send_reset_mail_dialog));

        builder.setPositiveButton(context.getResources().getString(R.string.settings_yes_send_reset_mail_dialog), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                if (auth != null && auth.getCurrentUser() != null && auth.getCurrentUser().getEmail() != null)
                {
                    auth.sendPasswordResetEmail(auth.getCurrentUser().getEmail())
                            .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<Void> task)
                        {
                            if (task.isSuccessful())
                            {
                                String message = context.getResources().getString(R.string.reset_password_send_message);
                                Snackbar.make(anchorView, message, Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
                }

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(context.getResources().getString(R.string.settings_no_send_reset_mail_dialog), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void openNotifications()
    {
        Intent notificationsIntent = new Intent(SettingsActivity.this, NotificationsActivity.class);
        startActivity(notificationsIntent);
    }

    /**
     * Called after the Switch has toggled. Unchecked removes the user's public-profile node, and
     * checked writes true to it. The snackbar text follows the new state and appears on completion
     * whether or not the write succeeded. Removing the node makes publicProfileListener see a
     * missing value and leave the switch as the user set it.
     */
    public void setPublicProfileState(final View anchorView)
    {
        // publicProfileRef is null when nobody was signed in at creation or after signOut; the
        // switch then stays toggled visually but nothing is written.
        if (publicProfileRef == null)
        {
            return;
        }

        String text;

        if (publicProfileSwitch.isChecked())
        {
            text = context.getString(R.string.settings_public_profile_state_public);
        }
        else
        {
            text = context.getString(R.string.settings_public_profile_state_private);
        }

        if (!publicProfileSwitch.isChecked())
        {
            final String text_final = text;

            publicProfileRef.removeValue()
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>()
            {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<Void> task)
                {
                    Snackbar.make(anchorView, text_final, Snackbar.LENGTH_LONG).show();
                }
            });
        }
        else
        {
            final String text_final = text;

            publicProfileRef.setValue(publicProfileSwitch.isChecked())
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>()
            {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<Void> task)
                {
                    Snackbar.make(anchorView, text_final, Snackbar.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Reuses the shopping-list creation layout and only changes the hint of its text field. The
     * typed text goes to requestIngredient, which ignores an empty string.
     */
    public void showDialogRequestIngredient(final View anchorView)
    {
        View rootView = getLayoutInflater().inflate(R.layout.dialog_create_shopping_list, null);
        final EditText input = (EditText) rootView.findViewById(R.id.dialog_create_shopping_list_listname);
        input.setHint(context.getResources().getString(R.string.setting_request_ingredient_hint));

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

        String title = context.getResources().getString(R.string.setting_request_ingredient_title);
        String positiveButtonLabel = context.getResources().getString(R.string.setting_request_ingredient_positive);
        String negativeButtonLabel = context.getResources().getString(R.string.setting_request_ingredient_negative);

        builder.setTitle(title).setView(rootView).setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                requestIngredient(input.getText().toString(), anchorView);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The index of the chosen problem type becomes the contact type passed to ContactFormActivity,
     * so the order of the string array defines the types.
     */
    public void showSignalProblemDialog()
    {
        String[] items = context.getResources().getStringArray(R.array.setting_signal_problem_types);

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

        builder.setTitle(context.getResources().getString(R.string.setting_signal_problem_title)).
                setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int selectedItem)
            {
                openContactForm(selectedItem);
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(context.getResources().getString(R.string.setting_signal_problem_close), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Chooses the page by three-letter language code: "eng", "spa", and "fre" or "fra" for French.
     * Any other code, or a null language, falls back to the English page. Example: "fra" opens the
     * French page.
     */
    public void openPrivacyPolicy()
    {
        String englishPrivacyPolicy = "https://plantkitchen.example/privacy_policy_en.html";
        String spanishPrivacyPolicy = "https://plantkitchen.example/privacy_policy_es.html";
        String frenchPrivacyPolicy = "https://plantkitchen.example/privacy_policy_fr.html";

        String privacyPolicy;

        if (language != null && language.equalsIgnoreCase("eng"))
        {
            privacyPolicy = englishPrivacyPolicy;
        }
        else if (language != null && language.equalsIgnoreCase("spa"))
        {
            privacyPolicy = spanishPrivacyPolicy;
        }
        else if (language != null && (language.equalsIgnoreCase("fre") || language.equalsIgnoreCase("fra")))
        {
            privacyPolicy = frenchPrivacyPolicy;
        }
        else
        {
            privacyPolicy = englishPrivacyPolicy;
        }

        openWebView(context.getResources().getString(R.string.setting_confidentiality_politics), privacyPolicy);
    }

    /**
     * Same language selection as openPrivacyPolicy, applied to the terms-of-use pages.
     */
    public void openTermsOfUse()
    {
        String englishTermsOfUse = "https://plantkitchen.example/terms_of_use_en.html";
        String spanishTermsOfUse = "https://plantkitchen.example/terms_of_use_es.html";
        String frenchTermsOfUse = "https://plantkitchen.example/terms_of_use_fr.html";

        String termsOfUse;

        if (language != null && language.equalsIgnoreCase("eng"))
        {
            termsOfUse = englishTermsOfUse;
        }
        else if (language != null && language.equalsIgnoreCase("spa"))
        {
            termsOfUse = spanishTermsOfUse;
        }
        else if (language != null && (language.equalsIgnoreCase("fre") || language.equalsIgnoreCase("fra")))
        {
            termsOfUse = frenchTermsOfUse;
        }
        else
        {
            termsOfUse = englishTermsOfUse;
        }

        openWebView(context.getResources().getString(R.string.setting_utilisation_conditions), termsOfUse);
    }

    /**
     * Does nothing without a current user. Otherwise the database listeners are detached and the
     * references nulled first, so setPublicProfileState returns early and onDestroy has nothing
     * left to remove. The app-wide cached data is cleared before auth.signOut, after which
     * authStateListener sees a null user.
     */
    public void signOut()
    {
        if (currentUser != null)
        {
            if (publicProfileRef != null)
            {
                publicProfileRef.removeEventListener(publicProfileListener);
            }

            if (contentRef != null)
            {
                contentRef.removeEventListener(userContentListener);
            }

            publicProfileRef = null;
            contentRef = null;

            ((ThisApp) getApplication()).clearUserData();

            auth.signOut();
        }
    }

    /**
     * Setup is asynchronous. On failure the event is logged and the helper nulled. On success the
     * purchases-updated broadcast receiver is registered and a first inventory query runs, whose
     * result goes to inventoryListener.
     */
    public void initBilling()
    {
        iabHelper = new IabHelper(getApplicationContext());
        iabHelper.enableDebugLogging(false);

        iabHelper.startSetup(new IabHelper.OnSetupFinishedListener()
        {
            @Override
            public void onSetupFinished(IabResult result)
            {
                if (!result.isSuccess())
                {
                    AppUtils.logEvent("IabHelper_init_error", analytics);

                    iabHelper = null;
                }
                else if (iabHelper != null)
                {
                    billingReceiver = new CallbackReceiver(SettingsActivity.this);

                    // This action is broadcast by the Play Store billing service when purchases
                    // change; the receiver then calls onReceived.
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    registerReceiver(billingReceiver, broadcastFilter);

                    try
                    {
                        iabHelper.queryInventoryAsync(inventoryListener);
                    }
                    catch (IabHelper.IabAsyncInProgressException ex)
                    {
                        AppUtils.logEvent("IabHelper_init_error", analytics);
                    }
                }
            }
        });
    }

    /**
     * Shown by startPurchase when the cached PurchaseSet already marks the sku as bought.
     */
    public void showAlreadyBoughtDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

        builder.setMessage(context.getResources().getString(R.string.setting_buyed_item_dialog_msg)).
                setTitle(context.getResources().getString(R.string.setting_buyed_item_dialog_title));

        builder.setPositiveButton(context.getResources().getString(R.string.setting_buyed_item_dialog_positive), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shown by VerificationReceiver after a successful verification has been written to the
     * database.
     */
    public void showBuySuccessDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

        builder.setMessage(context.getResources().getString(R.string.setting_buy_dialog_msg)).
                setTitle(context.getResources().getString(R.string.setting_buy_dialog_title));

        builder.setPositiveButton(context.getResources().getString(R.string.setting_buy_dialog_positive), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Keeps the switch in step with the stored public-profile value. The node holds the Boolean
     * written by setPublicProfileState. A missing node, as after removeValue, leaves the switch
     * unchanged. Database errors are ignored.
     */
    private ValueEventListener publicProfileListener = new ValueEventListener()
    {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot)
        {
            // Get user value
            if (dataSnapshot != null && dataSnapshot.exists())
            {
                Boolean isPublic = (Boolean) dataSnapshot.getValue();

                if (isPublic != null)
                {
                    publicProfileSwitch.setChecked(isPublic);
                }
            }
        }
        @Override
        public void onCancelled(DatabaseError databaseError)
        {

        }
    };

    /**
     * Copies the user's purchase record from the database into ThisApp and persists it.
     * isPurchased and the billing callbacks read that cached copy, so server-side changes reach
     * them without a restart.
     */
    private ValueEventListener userContentListener = new ValueEventListener()
    {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot)
        {
            // Get user value
            if (dataSnapshot != null && dataSnapshot.exists())
            {
                PurchaseSet userContent = dataSnapshot.getValue(PurchaseSet.class);

                if (userContent != null)
                {
                    ((ThisApp) getApplication()).setUserContent(userContent);
                    ((ThisApp) getApplication()).saveUserContent();
                }
            }
        }
        @Override
        public void onCancelled(DatabaseError databaseError)
        {

        }
    };

    /**
     * Attached only when the cached codename is missing. It caches and persists the UserDetails
     * read from usersprivate, so a later startPurchase finds the codename without calling
     * GetUserCodename.
     */
    private ValueEventListener privateListener = new ValueEventListener()
    {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot)
        {
            // Get user value
            if (dataSnapshot != null && dataSnapshot.exists())
            {
                UserDetails userDetails = dataSnapshot.getValue(UserDetails.class);

                if (userDetails != null)
                {
                    ((ThisApp) getApplication()).setUserPrivate(userDetails);
                    ((ThisApp) getApplication()).saveUserPrivate();
                }
            }
        }
        @Override
        public void onCancelled(DatabaseError databaseError)
        {

        }
    };

    /**
     * Re-verifies purchases that the store reports but the cached PurchaseSet does not yet mark as
     * bought. Example: premium was paid but the app stopped before verification finished. The next
     * query finds the "planning_premium_access" purchase while premium.purchaseditem is false, so
     * VerifySignatureService is started again. On success VerificationReceiver sets the flag, and
     * later queries skip the item.
     */
    IabHelper.OnInventoryListener inventoryListener = new IabHelper.OnInventoryListener()
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            // The helper is nulled in onDestroy, so a query finishing after destruction returns
            // here.
            if (iabHelper == null)
            {
                return;
            }

            // A failed query is dropped without a message; the next onReceived or creation runs it
            // again.
            if (result.isFailure())
            {
                return;
            }

            PurchaseSet contents = ((ThisApp) getApplication()).getUserContent();
            UserDetails userDetails = ((ThisApp) getApplication()).getUserPrivate();

            if (currentUser == null)
            {
                if (auth == null)
                {
                    auth = FirebaseAuth.getInstance();
                }

                currentUser = auth.getCurrentUser();
            }

            // The Purchase the inventory holds for each known sku, or null when the user does not
            // own it.
            Purchase planningNutrientsContent = inventory.getSkuDetails("planning_nutrients_content");
            Purchase planningShoppingListContent = inventory.getSkuDetails("planning_shopping_list_content");
            Purchase planningPremiumAccess = inventory.getSkuDetails("planning_premium_access");

            // Each sku is checked on its own. Several may start verification in one pass, and
            // pendingPurchase then holds the last one.
            if (planningNutrientsContent != null &&
                    contents.getNutrientsbuy() != null &&
                    !contents.getNutrientsbuy().isPurchaseditem())
            {
                Intent intent = new Intent(context, VerifySignatureService.class);
                intent.putExtra("com.elvivex.veganizeit.purchase_verification_receiver", verificationReceiver);
                intent.putExtra("com.elvivex.veganizeit.purchase_code_sku", planningNutrientsContent.getSku());
                // The original purchase JSON and its signature go to the service together with the
                // uid, the codename and the purchase code stored earlier by PurchaseCodeReceiver.
                intent.putExtra("com.elvivex.veganizeit.purchase_verification_datasig", planningNutrientsContent.getOriginalJson());
                intent.putExtra("com.elvivex.veganizeit.purchase_verification_sig", planningNutrientsContent.getSignature());
                intent.putExtra("com.elvivex.veganizeit.purchase_verification_code1", currentUser.getUid());
                intent.putExtra("com.elvivex.veganizeit.purchase_verification_code2", userDetails.usercodename);
                intent.putExtra("com.elvivex.veganizeit.purchase_verification_code3", contents.getNutrientsbuy().getPurchasecode());

                startService(intent);

                pendingPurchase = planningNutrientsContent;
            }

            if (planningShoppingListContent != null &&
                    contents.getShoppingbuy() != null &&
                    !contents.getShoppingbuy().isPurchaseditem())
            {
                Intent intent = new Intent(context, VerifySignatureService.class);
                intent.putExtra("com.elvivex.veganizeit.purchase_verification_receiver", verificationReceiver);
                intent.putExtra("com.elvivex.veganizeit.purchase_code_sku", planningShoppingListContent.getSku());
                intent.putExtra("com.elvivex.veganizeit.purchase_verification_datasig", planningShoppingListContent.getOriginalJson());
                intent.putExtra("com.elvivex.veganizeit.purchase_verification_sig", planningShoppingListContent.getSignature());
                intent.putExtra("com.elvivex.veganizeit.purchase_verification_code1", currentUser.getUid());
                intent.putExtra("com.elvivex.veganizeit.purchase_verification_code2", userDetails.usercodename);
                intent.putExtra("com.elvivex.veganizeit.purchase_verification_code3", contents.getShoppingbuy().getPurchasecode());

                startService(intent);

                pendingPurchase = planningShoppingListContent;
            }

            if (planningPremiumAccess != null &&
                    contents.getPremium() != null &&
                    !contents.getPremium().isPurchaseditem())
            {
                Intent intent = new Intent(context, VerifySignatureService.class);
                intent.putExtra("com.elvivex.veganizeit.purchase_verification_receiver", verificationReceiver);
                intent.putExtra("com.elvivex.veganizeit.purchase_code_sku", planningPremiumAccess.getSku());
                intent.putExtra("com.elvivex.veganizeit.purchase_verification_datasig", planningPremiumAccess.getOriginalJson());
                intent.putExtra("com.elvivex.veganizeit.purchase_verification_sig", planningPremiumAccess.getSignature());
                intent.putExtra("com.elvivex.veganizeit.purchase_verification_code1", currentUser.getUid());
                intent.putExtra("com.elvivex.veganizeit.purchase_verification_code2", userDetails.usercodename);
                intent.putExtra("com.elvivex.veganizeit.purchase_verification_code3", contents.getPremium().getPurchasecode());

                startService(intent);

                pendingPurchase = planningPremiumAccess;
            }
        }
    };

    /**
     * Runs after the store flow returns through onActivityResult. Only a successful result does
     * anything; a cancelled or failed flow leaves no message, and the wait dialog was already
     * hidden by PurchaseCodeReceiver. The purchase code sent along was stored in the cached
     * PurchaseSet by PurchaseCodeReceiver before the flow was launched.
     */
    IabHelper.OnPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnPurchaseFinishedListener()
    {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (result.isSuccess())
            {
                if (currentUser == null)
                {
                    if (auth == null)
                    {
                        auth = FirebaseAuth.getInstance();
                    }

                    currentUser = auth.getCurrentUser();
                }

                PurchaseSet contents = ((ThisApp) getApplication()).getUserContent();
                UserDetails userDetails = ((ThisApp) getApplication()).getUserPrivate();
                // Remembered so VerificationReceiver can record this purchase's fields if
                // verification fails.
                pendingPurchase = purchase;

                //Logic to verify the new purchases
                if (purchase.getSku().equals("planning_nutrients_content"))
                {
                    Intent intent = new Intent(context, VerifySignatureService.class);
                    intent.putExtra("com.elvivex.veganizeit.purchase_verification_receiver", verificationReceiver);
                    intent.putExtra("com.elvivex.veganizeit.purchase_code_sku", purchase.getSku());
                    intent.putExtra("com.elvivex.veganizeit.purchase_verification_datasig", purchase.getOriginalJson());
                    intent.putExtra("com.elvivex.veganizeit.purchase_verification_sig", purchase.getSignature());
                    intent.putExtra("com.elvivex.veganizeit.purchase_verification_code1", currentUser.getUid());
                    intent.putExtra("com.elvivex.veganizeit.purchase_verification_code2", userDetails.usercodename);
                    intent.putExtra("com.elvivex.veganizeit.purchase_verification_code3", contents.getNutrientsbuy().getPurchasecode());

                    startService(intent);

                    AppUtils.logEvent("nutrients_buy_google_play_buy", analytics);
                }

                //Logic to verify the new purchases
                if (purchase.getSku().equals("planning_shopping_list_content"))
                {
                    Intent intent = new Intent(context, VerifySignatureService.class);
                    intent.putExtra("com.elvivex.veganizeit.purchase_verification_receiver", verificationReceiver);
                    intent.putExtra("com.elvivex.veganizeit.purchase_code_sku", purchase.getSku());
                    intent.putExtra("com.elvivex.veganizeit.purchase_verification_datasig", purchase.getOriginalJson());
                    intent.putExtra("com.elvivex.veganizeit.purchase_verification_sig", purchase.getSignature());
                    intent.putExtra("com.elvivex.veganizeit.purchase_verification_code1", currentUser.getUid());
                    intent.putExtra("com.elvivex.veganizeit.purchase_verification_code2", userDetails.usercodename);
                    intent.putExtra("com.elvivex.veganizeit.purchase_verification_code3", contents.getShoppingbuy().getPurchasecode());

                    startService(intent);

                    AppUtils.logEvent("shopping_list_buy_google_play_buy", analytics);
                }

                //Logic to verify the new purchases
                if (purchase.getSku().equals("planning_premium_access"))
                {
                    Intent intent = new Intent(context, VerifySignatureService.class);
                    intent.putExtra("com.elvivex.veganizeit.purchase_verification_receiver", verificationReceiver);
                    intent.putExtra("com.elvivex.veganizeit.purchase_code_sku", purchase.getSku());
                    intent.putExtra("com.elvivex.veganizeit.purchase_verification_datasig", purchase.getOriginalJson());
                    intent.putExtra("com.elvivex.veganizeit.purchase_verification_sig", purchase.getSignature());
                    intent.putExtra("com.elvivex.veganizeit.purchase_verification_code1", currentUser.getUid());
                    intent.putExtra("com.elvivex.veganizeit.purchase_verification_code2", userDetails.usercodename);
                    intent.putExtra("com.elvivex.veganizeit.purchase_verification_code3", contents.getPremium().getPurchasecode());

                    startService(intent);

                    AppUtils.logEvent("premium_buy_google_play_buy", analytics);
                }
            }
        }
    };

    /**
     * Handles VerifySignatureService results. Only result code 271 takes the branch that marks the
     * sku as bought. Any other code records the details of pendingPurchase under billingerror for
     * the user, shows the error dialog and logs a per-sku event.
     */
    private class VerificationReceiver extends ResultReceiver
    {
        VerificationReceiver(Handler handler)
        {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData)
        {
            // Auth and user are re-read because onDestroy may have cleared the fields while the
            // service was running.
            auth = FirebaseAuth.getInstance();
            currentUser = auth.getCurrentUser();

            if (resultCode == 271)
            {
                Map<String, Object> childUpdates = new HashMap<>();
                // The sku comes from the result bundle rather than pendingPurchase, so several
                // verifications running at once each mark their own item.
                String sku = resultData.getString("com.elvivex.veganizeit.purchase_code_sku");
                PurchaseSet contents = ((ThisApp) getApplication()).getUserContent();

                if (sku != null)
                {
                    if (sku.equals("planning_nutrients_content"))
                    {
                        contents.nutrientsbuy.purchaseditem = true;

                        // Both children go in one updateChildren call, which Realtime Database
                        // applies as a single multi-path write; userContentListener then receives
                        // the change as well.
                        childUpdates.put("usercontentdistribution/" + currentUser.getUid() + "/nutrientsbuy/purchaseditem", contents.nutrientsbuy.purchaseditem);
                        childUpdates.put("usercontentdistribution/" + currentUser.getUid() + "/nutrientsbuy/purchasecode", contents.nutrientsbuy.purchasecode);
                        FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates);

                        showBuySuccessDialog();

                        ((ThisApp) getApplication()).setUserContent(contents);
                        ((ThisApp) getApplication()).saveUserContent();

                        AppUtils.logEvent("nutrients_buy_item_buyed", analytics);
                    }

                    if (sku.equals("planning_shopping_list_content"))
                    {
                        contents.shoppingbuy.purchaseditem = true;

                        childUpdates.put("usercontentdistribution/" + currentUser.getUid() + "/shoppingbuy/purchaseditem", contents.shoppingbuy.purchaseditem);
                        childUpdates.put("usercontentdistribution/" + currentUser.getUid() + "/shoppingbuy/purchasecode", contents.shoppingbuy.purchasecode);
                        FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates);

                        showBuySuccessDialog();

                        ((ThisApp) getApplication()).setUserContent(contents);
                        ((ThisApp) getApplication()).saveUserContent();

                        AppUtils.logEvent("shopping_list_buy_item_buyed", analytics);
                    }

                    if (sku.equals("planning_premium_access"))
                    {
                        contents.premium.purchaseditem = true;

                        childUpdates.put("usercontentdistribution/" + currentUser.getUid() + "/premium/purchaseditem", contents.premium.purchaseditem);
                        childUpdates.put("usercontentdistribution/" + currentUser.getUid() + "/premium/purchasecode", contents.premium.purchasecode);
                        FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates);

                        showBuySuccessDialog();

                        ((ThisApp) getApplication()).setUserContent(contents);
                        ((ThisApp) getApplication()).saveUserContent();

                        AppUtils.logEvent("premium_buy_item_buyed", analytics);
                    }
                }
            }
            else
            {
                Map<String, Object> childUpdates = new HashMap<>();

                // push() generates a new unique key on the client, so each failed verification
                // gets its own record instead of overwriting the previous one.
                String pushId = FirebaseDatabase.getInstance()
                                .getReference("billingerror/" + currentUser.getUid()).push().getKey();

                UserDetails userDetails = ((ThisApp) getApplication()).getUserPrivate();

                childUpdates.put("billingerror/" + currentUser.getUid() + "/" + pushId + "/mItemType",
                                                            pendingPurchase.getItemType());

                childUpdates.put("billingerror/" + currentUser.getUid() + "/" + pushId + "/mOrderId",
                                                            pendingPurchase.getOrderId());

                childUpdates.put("billingerror/" + currentUser.getUid() + "/" + pushId + "/mPackageName",
                                                            pendingPurchase.getPackageName());

                childUpdates.put("billingerror/" + currentUser.getUid() + "/" + pushId + "/mSku",
                                                            pendingPurchase.getSku());

                childUpdates.put("billingerror/" + currentUser.getUid() + "/" + pushId + "/mPurchaseTime",
                                                            pendingPurchase.getPurchaseTime());

                childUpdates.put("billingerror/" + currentUser.getUid() + "/" + pushId + "/mPurchaseState",
                                                            pendingPurchase.getPurchaseState());

                childUpdates.put("billingerror/" + currentUser.getUid() + "/" + pushId + "/mDeveloperPayload",
                                                            pendingPurchase.getDeveloperPayload());

                childUpdates.put("billingerror/" + currentUser.getUid() + "/" + pushId + "/mToken",
                                                            pendingPurchase.getToken());

                childUpdates.put("billingerror/" + currentUser.getUid() + "/" + pushId + "/mOriginalJson",
                                                            pendingPurchase.getOriginalJson());

                childUpdates.put("billingerror/" + currentUser.getUid() + "/" + pushId + "/mSignature",
                                                            pendingPurchase.getSignature());

                childUpdates.put("billingerror/" + currentUser.getUid() + "/" + pushId + "/mIsAutoRenewing",
                                                            pendingPurchase.isAutoRenewing());

                childUpdates.put("billingerror/" + currentUser.getUid() + "/" + pushId + "/mUserEmail",
                                                            userDetails.useremail);

                // All fields of the failed purchase and the user's email are written in one
                // multi-path update, with no completion listener.
                FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates);

                // The error dialog is shown only while the billing helper still exists, that is
                // before onDestroy.
                if (iabHelper != null)
                {
                    showContentBuyErrorDialog();
                }

                if (pendingPurchase.getSku().equals("planning_nutrients_content"))
                {
                    AppUtils.logEvent("nutrients_buy_verification_error", analytics);
                }

                if (pendingPurchase.getSku().equals("planning_shopping_list_content"))
                {
                    AppUtils.logEvent("shopping_list_buy_verification_error", analytics);
                }

                if (pendingPurchase.getSku().equals("planning_premium_access"))
                {
                    AppUtils.logEvent("premium_buy_verification_error", analytics);
                }
            }
        }
    }

    /**
     * Handles the GetPayloadService answer. Only result code 271 continues: the wait dialog
     * closes, the purchase code is stored for the sku in the cache and the database, and the store
     * flow opens with the returned payload. Any other code closes the wait dialog and shows the
     * error dialog.
     */
    private class PurchaseCodeReceiver extends ResultReceiver
    {
        PurchaseCodeReceiver(Handler handler)
        {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData)
        {
            if (resultCode == 271)
            {
                hideWaitDialog();

                auth = FirebaseAuth.getInstance();
                currentUser = auth.getCurrentUser();

                PurchaseSet contents = ((ThisApp) getApplication()).getUserContent();

                // The bundle carries three values: the payload for the store flow, the purchase
                // code kept for verification, and the sku being bought.
                String purchase = resultData.getString("com.elvivex.veganizeit.purchase_code_key");
                String purchaseCode = resultData.getString("com.elvivex.veganizeit.purchase_code_public_key");
                String sku = resultData.getString("com.elvivex.veganizeit.purchase_code_sku");

                // Sku matching ignores case. An unknown or empty sku stores nothing but still
                // reaches launchPurchaseFlow below.
                if (sku != null && !sku.isEmpty() && sku.equalsIgnoreCase("planning_nutrients_content"))
                {
                    contents.nutrientsbuy.purchasecode = purchaseCode;

                    Map<String, Object> childUpdates = new HashMap<>();

                    childUpdates.put("usercontentdistribution/" + currentUser.getUid() + "/nutrientsbuy/purchasecode", contents.nutrientsbuy.purchasecode);
                    FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates);

                    ((ThisApp) getApplication()).setUserContent(contents);
                    ((ThisApp) getApplication()).saveUserContent();
                }
                else if (sku != null && !sku.isEmpty() && sku.equalsIgnoreCase("planning_shopping_list_content"))
                {
                    contents.shoppingbuy.purchasecode = purchaseCode;

                    Map<String, Object> childUpdates = new HashMap<>();

                    childUpdates.put("usercontentdistribution/" + currentUser.getUid() + "/shoppingbuy/purchasecode", contents.shoppingbuy.purchasecode);
                    FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates);

                    ((ThisApp) getApplication()).setUserContent(contents);
                    ((ThisApp) getApplication()).saveUserContent();
                }
                else if (sku != null && !sku.isEmpty() && sku.equalsIgnoreCase("planning_premium_access"))
                {
                    contents.premium.purchasecode = purchaseCode;

                    Map<String, Object> childUpdates = new HashMap<>();

                    childUpdates.put("usercontentdistribution/" + currentUser.getUid() + "/premium/purchasecode", contents.premium.purchasecode);
                    FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates);

                    ((ThisApp) getApplication()).setUserContent(contents);
                    ((ThisApp) getApplication()).saveUserContent();
                }

                // The flow starts only after the purchase code is cached, because
                // purchaseFinishedListener reads that code back when it starts verification.
                launchPurchaseFlow(purchase, sku);
            }
            else
            {
                hideWaitDialog();

                showUnexpectedErrorDialog();
            }
        }
    }

    /**
     * Handles the GetUserCodename answer. On result code 271 the codename is cached, persisted and
     * written to the user's usersprivate node, and the purchase in pendingSku is restarted. Any
     * other code retries while codenameRetries stays at most 3, so one initial request and three
     * retries run before it gives up. Example: the fourth failure raises the count to 4, so it
     * resets to 0, closes the wait dialog and shows the error.
     */
    private class CodenameReceiver extends ResultReceiver
    {
        CodenameReceiver(Handler handler)
        {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData)
        {
            if (resultCode == 271)
            {
                String codename = resultData.getString("com.elvivex.veganizeit.codename_code_key");
                UserDetails userDetails = ((ThisApp) getApplication()).getUserPrivate();
                userDetails.usercodename = codename;

                ((ThisApp) getApplication()).setUserPrivate(userDetails);
                ((ThisApp) getApplication()).saveUserPrivate();

                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                if (user != null)
                {
                    // setValue replaces the whole usersprivate node with the cached UserDetails,
                    // not just the codename field.
                    FirebaseDatabase.getInstance().getReference("usersprivate/" + user.getUid()).setValue(userDetails);
                }

                // Without a pending sku there is no purchase to resume, so the wait dialog is
                // closed and the error dialog shown.
                if (pendingSku != null)
                {
                    startPurchase(pendingSku);
                }
                else
                {
                    hideWaitDialog();

                    showUnexpectedErrorDialog();
                }
            }
            else
            {
                codenameRetries++;

                if (codenameRetries <= 3)
                {
                    requestUserCodename();
                }
                else
                {
                    codenameRetries = 0;

                    hideWaitDialog();

                    showUnexpectedErrorDialog();
                }
            }
        }
    }
}
