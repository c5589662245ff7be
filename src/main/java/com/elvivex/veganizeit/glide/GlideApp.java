package com.elvivex.veganizeit.glide;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Entry point for the app's typed Glide requests.
 */
public final class GlideApp {
    private GlideApp() {
    }

    /**
     * The cast throws ClassCastException if Glide.with returns a request manager of any other type.
     */
    public static GlideRequests with(Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
