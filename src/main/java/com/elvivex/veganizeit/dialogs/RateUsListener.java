/*
 * Callbacks for the four choices offered by RateUsDialogFragment.
 */
package com.elvivex.veganizeit.dialogs;

public interface RateUsListener {
    void onYes();

    void onNo();

    void onNever();

    void onLater();
}
