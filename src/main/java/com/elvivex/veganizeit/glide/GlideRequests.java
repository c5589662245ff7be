/*
 * Extends Glide's RequestManager so that the builders it hands out are GlideRequestBuilder and its
 * stored options are GlideRequestOptions. The overrides of as, asDrawable, asBitmap and load
 * forward to typed methods that call the base versions. as ends in asType, where each
 * GlideRequestBuilder is created.
 */
package com.elvivex.veganizeit.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * The request manager for this application.
 */
public class GlideRequests extends RequestManager {
    public GlideRequests(Glide glide, Lifecycle lifecycle,
                             RequestManagerTreeNode requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    public GlideRequestBuilder<Bitmap> asBitmapRequest() {
        // The cast relies on the base asBitmap building its builder through the overridden as().
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    public <ResourceType> GlideRequestBuilder<ResourceType> asType(
            Class<ResourceType> resourceClass) {
        // Built directly here so the builder has the app's type; it shares this manager's glide and
        // context fields.
        return new GlideRequestBuilder<>(this.glide, this, resourceClass, this.context);
    }

    public GlideRequestBuilder<Drawable> withSource(Object model) {
        // The base load starts from asDrawable, which is overridden here, so the builder is
        // already a GlideRequestBuilder when the cast runs.
        return (GlideRequestBuilder<Drawable>) super.load(model);
    }

    public GlideRequestBuilder<Drawable> withPath(String string) {
        return (GlideRequestBuilder<Drawable>) super.load(string);
    }

    // Options are always stored as GlideRequestOptions
    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions toSet) {
        // Plain options are merged into a fresh instance through withOptions before they are
        // stored.
        if (toSet instanceof GlideRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new GlideRequestOptions().withOptions(toSet));
        }
    }

    public GlideRequestBuilder<Drawable> asDrawableRequest() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public RequestBuilder as(Class resourceClass) {
        return asType(resourceClass);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Object model) {
        return withSource(model);
    }

    @Override
    public RequestBuilder load(String string) {
        return withPath(string);
    }

    @Override
    public RequestBuilder asDrawable() {
        return asDrawableRequest();
    }

    @Override
    public RequestBuilder asBitmap() {
        return asBitmapRequest();
    }
}
