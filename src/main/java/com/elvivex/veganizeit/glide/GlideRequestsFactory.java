package com.elvivex.veganizeit.glide;

import android.content.Context;

import com.bumptech.glide.Glide;

public final class GlideRequestsFactory {

    /**
     * The cast throws ClassCastException if Glide.with returns a request manager of any other type.
     */
    public static GlideRequests getRequests(Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
