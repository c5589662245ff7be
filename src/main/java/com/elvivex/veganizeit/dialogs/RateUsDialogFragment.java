/*
 * Shows a non-cancelable rating prompt offering yes, no, later and never, each forwarded to a
 * RateUsListener picked in onAttach. onCreateDialog inflates the layout and routes all four views
 * to onClick, which maps the tapped view's id to the matching listener call. The listener is held
 * only between onAttach and onDetach. A click outside that window skips the call but still closes
 * the dialog.
 */
package com.elvivex.veganizeit.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elvivex.veganizeit.R;

/**
 * Four choices. Each one reports to the listener at most once and is then followed by dismiss().
 */
public class RateUsDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Null before onAttach and after onDetach, which is why each click case checks it before
     * calling.
     */
    private RateUsListener listener;

    public RateUsDialogFragment() {
        // Empty constructor
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A non-null getParentFragment() is used in preference to the context. Either one must implement
            // RateUsListener, otherwise attaching throws ClassCastException.
            if (getParentFragment() != null) {
                listener = (RateUsListener) getParentFragment();
            } else {
                listener = (RateUsListener) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnDialogButtonPressed");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_rate_us, null);
        //Set an AlertDialog
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setView(dialogView);
        // Initialize views
        LinearLayout yesLinearLayout = dialogView.findViewById(R.id.dialog_rate_us_yes_button);
        // Yes and no are LinearLayouts while later and never are Buttons; all share one listener,
        // so onClick tells them apart only by id.
        LinearLayout noLinearLayout = dialogView.findViewById(R.id.dialog_rate_us_no_button);
        Button laterButton = dialogView.findViewById(R.id.dialog_rate_us_later_button);
        Button neverButton = dialogView.findViewById(R.id.dialog_rate_us_never_button);
        yesLinearLayout.setOnClickListener(this);
        noLinearLayout.setOnClickListener(this);
        laterButton.setOnClickListener(this);
        neverButton.setOnClickListener(this);
        // Back presses and outside touches cannot close it, so one of the four choices is the only
        // way out.
        setCancelable(false);
        return alertDialogBuilder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Override OnClickListener.onClick method for each of the views on the DialogFragment
     */
    @Override
    public void onClick(View view) {
        // Any id other than the four wired views falls to default and neither reports nor
        // dismisses.
        switch (view.getId()) {
            case R.id.dialog_rate_us_yes_button:
                if (listener != null) {
                    listener.onYes();
                }
                dismiss();
                break;
            case R.id.dialog_rate_us_no_button:
                if (listener != null) {
                    listener.onNo();
                }
                dismiss();
                break;
            case R.id.dialog_rate_us_never_button:
                if (listener != null) {
                    listener.onNever();
                }
                dismiss();
                break;
            case R.id.dialog_rate_us_later_button:
                if (listener != null) {
                    listener.onLater();
                }
                dismiss();
                break;
            default:
                break;
        }
    }
}
