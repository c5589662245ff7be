package com.elvivex.veganizeit.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.google.firebase.storage.StorageReference;

import java.io.InputStream;

/**
 * Provides Glide integration for Firebase Storage.
 */
public class FirebaseStorageGlideModule extends com.bumptech.glide.module.AppGlideModule {

    /**
     * Pairs StorageReference.class with InputStream.class in the registry, using the FirebaseImageLoader factory.
     */
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.append(StorageReference.class, InputStream.class,
                new com.firebase.ui.storage.images.FirebaseImageLoader.Factory());
    }
}
