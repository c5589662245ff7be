package com.elvivex.veganizeit.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.j;
import com.bumptech.glide.k;
import com.bumptech.glide.load.g;

/**
 * {@link j} subclass whose option calls work on {@link GlideRequestOptions}.
 */
public class GlideRequestBuilder<TranscodeType> extends j<TranscodeType> implements Cloneable {
    /**
     * Package-private; instances are created by GlideRequests.asType.
     */
    GlideRequestBuilder(Glide glide, k requestManager,
                            Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }


    public GlideRequestBuilder<TranscodeType> withDontAnimate() {
        // Reuse the current options if they already have the app's type, otherwise wrap them
        if (e() instanceof GlideRequestOptions) {
            b = ((GlideRequestOptions) e()).withDontAnimate();
        } else {
            // Either branch stores the result in b; here a new GlideRequestOptions is built from b
            // before the setting is added.
            b = new GlideRequestOptions().withOptions(b).withDontAnimate();
        }

        return this;
    }

    public GlideRequestBuilder<TranscodeType> withOptions(com.bumptech.glide.f.e options) {
        return (GlideRequestBuilder<TranscodeType>) super.b(options);
    }



    /**
     * Same reuse-or-wrap pattern as withDontAnimate.
     */
    public GlideRequestBuilder<TranscodeType> withSignature(g signature) {
        if (e() instanceof GlideRequestOptions) {
            b = ((GlideRequestOptions) e()).withSignature(signature);
        } else {
            b = new GlideRequestOptions().withOptions(b).withSignature(signature);
        }

        return this;
    }

    public GlideRequestBuilder<TranscodeType> withSource(Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.b(model);
    }

    public GlideRequestBuilder<TranscodeType> withPath(String string) {
        return (GlideRequestBuilder<TranscodeType>) super.b(string);
    }

    /**
     * Same reuse-or-wrap pattern as withDontAnimate.
     */
    public GlideRequestBuilder<TranscodeType> withFitCenter() {
        if (e() instanceof GlideRequestOptions) {
            b = ((GlideRequestOptions) e()).withFitCenter();
        } else {
            b = new GlideRequestOptions().withOptions(b).withFitCenter();
        }

        return this;
    }


    /**
     * Overrides route base calls to the typed wrappers, which call super, so there is no
     * recursion.
     */
    @Override
    public j b(Object model) {
        return withSource(model);
    }

    @Override
    public j b(String string) {
        return withPath(string);
    }

    @Override
    public j b(com.bumptech.glide.f.e options) {
        return withOptions(options);
    }

    public GlideRequestBuilder<TranscodeType> copy() {
        return (GlideRequestBuilder<TranscodeType>) super.d();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Both clone and d end in copy(), which calls super.d.
     */
    @Override
    public j d() {
        return copy();
    }
}
