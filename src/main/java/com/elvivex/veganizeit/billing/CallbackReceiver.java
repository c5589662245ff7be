package com.elvivex.veganizeit.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that notifies its listener about every received intent.
 */
public class CallbackReceiver extends BroadcastReceiver {
    /**
     * Listener interface to be implemented
     */
    public interface ReceiverCallback {
        void onReceived();
    }

    private final ReceiverCallback listener;

    public CallbackReceiver(ReceiverCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is ignored, so any broadcast this receiver gets fires the callback. A null
        // listener turns it into a no-op.
        if (listener != null) listener.onReceived();
    }
}
