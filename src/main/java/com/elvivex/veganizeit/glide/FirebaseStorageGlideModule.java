package com.elvivex.veganizeit.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.google.firebase.storage.h;

import java.io.InputStream;

/**
 * Provides Glide integration for Firebase Storage.
 */
public class FirebaseStorageGlideModule extends com.bumptech.glide.d.a_2 {

    /**
     * Pairs h.class with InputStream.class in the registry, using the a_3 factory.
     */
    @Override
    public void a(Context context, Glide glide, Registry registry) {
        registry.a(h.class, InputStream.class,
                new com.firebase.a.a.a.a_2.a_3());
    }
}
