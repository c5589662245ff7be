/*
 * Extends Glide's RequestBuilder so that chained option calls keep the app's GlideRequestOptions
 * type and return this builder's type. Each option setter updates requestOptions and returns this.
 * The base overrides for load, apply and clone forward to a typed method, which then calls the
 * super version. Calls made through either name therefore run the same base code once.
 */
package com.elvivex.veganizeit.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;

/**
 * {@link RequestBuilder} subclass whose option calls work on {@link GlideRequestOptions}.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private, so only code in this package can build one, as GlideRequests.asType does.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager,
                            Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }


    public GlideRequestBuilder<TranscodeType> withDontAnimate() {
        // Reuse the current options if they already have the app's type, otherwise wrap them
        if (getMutableOptions() instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) getMutableOptions()).withDontAnimate();
        } else {
            // Either branch stores the result in requestOptions; here a new GlideRequestOptions is
            // built from requestOptions
            // before the setting is added.
            requestOptions = new GlideRequestOptions().withOptions(requestOptions).withDontAnimate();
        }

        return this;
    }

    public GlideRequestBuilder<TranscodeType> withOptions(com.bumptech.glide.request.RequestOptions options) {
        // The cast relies on super.apply returning this builder.
        return (GlideRequestBuilder<TranscodeType>) super.apply(options);
    }



    /**
     * Follows the same pattern as withDontAnimate: the signature is set on the existing
     * GlideRequestOptions, or on a new one that first copies requestOptions.
     */
    public GlideRequestBuilder<TranscodeType> withSignature(Key signature) {
        if (getMutableOptions() instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) getMutableOptions()).withSignature(signature);
        } else {
            requestOptions = new GlideRequestOptions().withOptions(requestOptions).withSignature(signature);
        }

        return this;
    }

    public GlideRequestBuilder<TranscodeType> withSource(Object model) {
        // Calls super.load directly, because calling load here would loop: the load override comes
        // back to this method.
        return (GlideRequestBuilder<TranscodeType>) super.load(model);
    }

    public GlideRequestBuilder<TranscodeType> withPath(String string) {
        return (GlideRequestBuilder<TranscodeType>) super.load(string);
    }

    /**
     * Uses the same reuse-or-wrap step as withDontAnimate, so requestOptions stays a
     * GlideRequestOptions after the call.
     */
    public GlideRequestBuilder<TranscodeType> withFitCenter() {
        if (getMutableOptions() instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) getMutableOptions()).withFitCenter();
        } else {
            requestOptions = new GlideRequestOptions().withOptions(requestOptions).withFitCenter();
        }

        return this;
    }

    public GlideRequestBuilder<TranscodeType> withCenterCrop() {
        if (getMutableOptions() instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) getMutableOptions()).withCenterCrop();
        } else {
            requestOptions = new GlideRequestOptions().withOptions(requestOptions).withCenterCrop();
        }

        return this;
    }


    @Override
    public RequestBuilder load(Object model) {
        return withSource(model);
    }

    @Override
    public RequestBuilder load(String string) {
        return withPath(string);
    }

    /**
     * Sends apply through withOptions, which calls super.apply, so options passed through the base
     * type are merged the same way.
     */
    @Override
    public RequestBuilder apply(com.bumptech.glide.request.RequestOptions options) {
        return withOptions(options);
    }

    /**
     * The cast holds because the base clone copies this object, which keeps its runtime class.
     */
    public GlideRequestBuilder<TranscodeType> copy() {
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    /**
     * clone ends in copy(), which calls super.clone.
     */
    @Override
    public RequestBuilder clone() {
        return copy();
    }
}
