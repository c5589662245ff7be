/*
 * Shows a non-cancelable terms dialog whose Accept button becomes usable only once both the
 * user-terms and privacy-policy checkboxes are ticked. onAttach picks the listener, and
 * onCreateDialog inflates the layout and wires every clickable view to this fragment's onClick.
 * onClick handles the tapped view and then recomputes which of the two accept buttons is shown.
 * Tapping either terms label opens a page in WebViewActivity. Accepting reports to the listener
 * and dismisses, and onDestroyView and onDetach drop the view and listener references.
 */
package com.elvivex.veganizeit.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.settings.WebViewActivity;

public class EulaDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Set in onAttach and cleared in onDetach, so it is null outside that window, which is why
     * onClick checks it.
     */
    private EulaListener listener;
    private CheckBox userTermsCheckBox;
    private CheckBox privacyPolicyCheckBox;
    private Button acceptButton;
    /**
     * Shown in place of acceptButton until both boxes are ticked; at any time only one of the two
     * is visible.
     */
    private Button acceptDisabledButton;

    public EulaDialogFragment() {
        // Empty constructor
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views belong to the dialog being torn down, and clearing them stops this fragment
        // from holding them afterwards.
        acceptButton = null;
        privacyPolicyCheckBox = null;
        userTermsCheckBox = null;
        acceptDisabledButton = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (getParentFragment() != null) {
                // A non-null getParentFragment() is used as the listener in preference to the context. Whichever
                // is used must implement EulaListener, otherwise attaching throws
                // ClassCastException.
                listener = (EulaListener) getParentFragment();
            } else {
                listener = (EulaListener) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnDialogButtonPressed");
        }
    }

    // Open a WebViewActivity for passed url
    public void openWebPage(String url) {
        // The URL goes in as a string extra under this key, and the activity is started from the
        // host activity's context.
        Intent webViewIntent = new Intent(getActivity(), WebViewActivity.class);
        webViewIntent.putExtra("com.elvivex.veganizeit.web_view_url_key", url);
        startActivity(webViewIntent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate dialog and populate views
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_eula_terms, null);
        TextView userTermsTextView = dialogView.findViewById(R.id.textview_user_terms);
        TextView privacyPolicyTextView = dialogView.findViewById(R.id.textview_privacy_policy);
        acceptButton = dialogView.findViewById(R.id.button_accept);
        acceptDisabledButton = dialogView.findViewById(R.id.button_accept_disabled);
        userTermsCheckBox = dialogView.findViewById(R.id.checkbox_user_terms);
        privacyPolicyCheckBox = dialogView.findViewById(R.id.checkbox_privacy_policy);
        //Set Accept button views
        userTermsTextView.setOnClickListener(this);
        privacyPolicyTextView.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        userTermsCheckBox.setOnClickListener(this);
        privacyPolicyCheckBox.setOnClickListener(this);
        // Start in the locked state; onClick switches to the usable Accept button once both boxes
        // are checked.
        acceptButton.setEnabled(false);
        acceptButton.setVisibility(View.INVISIBLE);
        acceptDisabledButton.setVisibility(View.VISIBLE);
        //Set an AlertDialog
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setView(dialogView);
        // With cancel disabled, back presses and outside touches do not close the dialog, so it
        // closes only through dismiss() on the Accept path.
        setCancelable(false);
        return alertDialogBuilder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        // A checkbox has already toggled by the time its click reaches onClick, so these reads
        // give the new state; nothing in the switch changes them.
        boolean privacyPolicyCheckBoxBoolean = privacyPolicyCheckBox.isChecked();
        boolean userTermsCheckBoxBoolean = userTermsCheckBox.isChecked();
        switch (view.getId()) {
            case R.id.textview_user_terms:
                openWebPage("https://app-site.example/terms_of_use_en.html");
                break;
            case R.id.textview_privacy_policy:
                openWebPage("https://app-site.example/privacy_policy_en.html");
                break;
            case R.id.button_accept:
                // With no listener set, the click still goes on to dismiss().
                if (listener != null) {
                    // Both arguments are always passed as 0.
                    listener.onAccepted(0, 0);
                }
                dismiss();
                break;
            default:
                break;
        }
        // Accept is only available once both checkboxes are ticked
        if (privacyPolicyCheckBoxBoolean && userTermsCheckBoxBoolean) {
            acceptButton.setEnabled(true);
            // The disabled button goes GONE and frees its space, while the real button only
            // switches between VISIBLE and INVISIBLE, so it keeps its place in the layout even
            // while hidden.
            acceptDisabledButton.setVisibility(View.GONE);
            acceptButton.setVisibility(View.VISIBLE);
        } else {
            acceptButton.setEnabled(false);
            acceptButton.setVisibility(View.INVISIBLE);
            acceptDisabledButton.setVisibility(View.VISIBLE);
        }
    }
}
