package com.bumptech.glide;

import android.content.Context;

import com.elvivex.veganizeit.glide.FirebaseStorageGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The module Glide looks up by name at start-up (what Glide's annotation processor would write):
 * hands on to the app's FirebaseStorageGlideModule and makes Glide build GlideRequests.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final FirebaseStorageGlideModule appGlideModule = new FirebaseStorageGlideModule();

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        return new GeneratedRequestManagerFactory();
    }
}
