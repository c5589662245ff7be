package com.elvivex.veganizeit.dialogs;

//Listener for EulaDialogFragment interactions
public interface EulaListener {
    /**
     * EulaDialogFragment always passes 0 for both values.
     */
    void onAccepted(int left, int right);
}
