package com.elvivex.veganizeit.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.c.h;
import com.bumptech.glide.c.m;
import com.bumptech.glide.j;
import com.bumptech.glide.k;

/**
 * The request manager for this application.
 */
public class GlideRequests extends k {
    public GlideRequests(Glide glide, h lifecycle,
                             m requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    /**
     * The cast throws ClassCastException if the base returns a builder that is not a
     * GlideRequestBuilder.
     */
    public GlideRequestBuilder<Bitmap> asBitmapRequest() {
        return (GlideRequestBuilder<Bitmap>) super.d();
    }

    public <ResourceType> GlideRequestBuilder<ResourceType> asType(
            Class<ResourceType> resourceClass) {
        // Built directly here so the builder has the app's type; it shares this manager's a and b
        // fields.
        return new GlideRequestBuilder<>(this.a, this, resourceClass, this.b);
    }

    public GlideRequestBuilder<Drawable> withSource(Object model) {
        return (GlideRequestBuilder<Drawable>) super.b(model);
    }

    public GlideRequestBuilder<Drawable> withPath(String string) {
        return (GlideRequestBuilder<Drawable>) super.b(string);
    }

    // Options are always stored as GlideRequestOptions
    @Override
    protected void a(com.bumptech.glide.f.e toSet) {
        if (toSet instanceof GlideRequestOptions) {
            super.a(toSet);
        } else {
            // Wrapping keeps the stored options of the app's type, so the builders' instanceof
            // checks can succeed.
            super.a(new GlideRequestOptions().withOptions(toSet));
        }
    }

    public GlideRequestBuilder<Drawable> asDrawableRequest() {
        return (GlideRequestBuilder<Drawable>) super.c();
    }

    /**
     * The overrides below only forward to the typed methods.
     */
    @Override
    public j b(Class resourceClass) {
        return asType(resourceClass);
    }

    @Override
    public j b(Object model) {
        return withSource(model);
    }

    @Override
    public j b(String string) {
        return withPath(string);
    }

    @Override
    public j c() {
        return asDrawableRequest();
    }

    @Override
    public j d() {
        return asBitmapRequest();
    }
}
