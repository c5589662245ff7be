package com.elvivex.veganizeit.glide;

import android.content.Context;

/**
 * Entry point for the app's typed Glide requests.
 */
public final class GlideApp {
    private GlideApp() {
    }

    public static GlideRequests with(Context context) {
        return GlideRequestsFactory.getRequests(context);
    }
}
