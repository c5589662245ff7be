/*
 * Extends Glide's RequestOptions so that every option method returns GlideRequestOptions. Each
 * option has a final typed method that calls the base method and casts the result, plus an
 * override of the base method that calls the typed one. Calls through either name reach the base
 * code exactly once, and the typed object survives even when the caller holds a plain
 * RequestOptions. GlideRequestBuilder and GlideRequests build new instances and call withOptions
 * on them to copy plain options into this type.
 */
package com.elvivex.veganizeit.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

public final class GlideRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
    /**
     * The cast holds because the base clone copies this object and so keeps this class. The clone
     * override at the end of the class also ends here.
     */
    public final GlideRequestOptions copy() {
        return (GlideRequestOptions) super.clone();
    }

    /**
     * Each cast in these typed methods relies on the base method returning a GlideRequestOptions,
     * either this object or a copy made through clone.
     */
    public final GlideRequestOptions withSizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    public final GlideRequestOptions withOverride(int width, int height) {
        return (GlideRequestOptions) super.override(width, height);
    }

    /**
     * Merges the given options into this one. Wrapping code calls it on a fresh instance to turn
     * plain options into this type.
     */
    public final GlideRequestOptions withOptions(com.bumptech.glide.request.RequestOptions options) {
        return (GlideRequestOptions) super.apply(options);
    }

    public final GlideRequestOptions withPriority(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    public final GlideRequestOptions withDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    public final GlideRequestOptions withDownsample(DownsampleStrategy downsampleStrategy) {
        return (GlideRequestOptions) super.downsample(downsampleStrategy);
    }

    public final GlideRequestOptions withSignature(Key signature) {
        return (GlideRequestOptions) super.signature(signature);
    }

    public final <T> GlideRequestOptions withOption(Option<T> option, T value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    /**
     * Accepts only Bitmap transformations. The raw override below passes any Transformation in
     * through an unchecked conversion.
     */
    public final GlideRequestOptions withTransform(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }

    public final GlideRequestOptions withResourceClass(Class<?> resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    /**
     * With true, a load that misses the caches fails instead of fetching the source.
     */
    public final GlideRequestOptions withOnlyRetrieveFromCache(boolean flag) {
        return (GlideRequestOptions) super.onlyRetrieveFromCache(flag);
    }

    public final GlideRequestOptions withDontTransform() {
        return (GlideRequestOptions) super.dontTransform();
    }

    public final GlideRequestOptions withSkipMemoryCache(boolean flag) {
        return (GlideRequestOptions) super.skipMemoryCache(flag);
    }

    /**
     * Each override calls the typed method instead of super. The typed method's own super call
     * ends the chain, so override and typed method never call each other in a loop.
     */
    @Override
    public com.bumptech.glide.request.RequestOptions sizeMultiplier(float sizeMultiplier) {
        return withSizeMultiplier(sizeMultiplier);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions override(int width, int height) {
        return withOverride(width, height);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions apply(com.bumptech.glide.request.RequestOptions options) {
        return withOptions(options);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions priority(Priority priority) {
        return withPriority(priority);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return withDiskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return withDownsample(downsampleStrategy);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions signature(Key signature) {
        return withSignature(signature);
    }

    /**
     * Unchecked cast: the raw key is treated as Option<Object>, so nothing checks here that the value
     * matches the key's type.
     */
    @Override
    public com.bumptech.glide.request.RequestOptions set(Option option, Object value) {
        return withOption((Option<Object>) option, value);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions transform(Transformation transformation) {
        return withTransform(transformation);
    }

    /**
     * The raw Class from the base signature is passed straight to withResourceClass, which takes
     * Class<?>.
     */
    @Override
    public com.bumptech.glide.request.RequestOptions decode(Class resourceClass) {
        return withResourceClass(resourceClass);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions skipMemoryCache(boolean flag) {
        return withSkipMemoryCache(flag);
    }

    @Override
    public com.bumptech.glide.request.RequestOptions onlyRetrieveFromCache(boolean flag) {
        return withOnlyRetrieveFromCache(flag);
    }


	/**
	 * The crop and scale methods below use the same pairing of a typed method and an override as
	 * the ones above.
	 */
	public final GlideRequestOptions withDontAnimate() {
		return (GlideRequestOptions) super.dontAnimate();
	}


	/**
	 * Unlike centerCrop, the optional form skips resource types that have no matching
	 * transformation instead of failing the load.
	 */
	public final GlideRequestOptions withOptionalCenterCrop() {
		return (GlideRequestOptions) super.optionalCenterCrop();
	}


	public final GlideRequestOptions withCenterCrop() {
		return (GlideRequestOptions) super.centerCrop();
	}


	public final GlideRequestOptions withFitCenter() {
		return (GlideRequestOptions) super.fitCenter();
	}


	public final GlideRequestOptions withCenterInside() {
		return (GlideRequestOptions) super.centerInside();
	}


	public final GlideRequestOptions withCircleCrop() {
		return (GlideRequestOptions) super.circleCrop();
	}


	@Override
	public com.bumptech.glide.request.RequestOptions circleCrop() {
		return withCircleCrop();
	}


	@Override
	public com.bumptech.glide.request.RequestOptions centerInside() {
		return withCenterInside();
	}


	@Override
	public com.bumptech.glide.request.RequestOptions fitCenter() {
		return withFitCenter();
	}


	@Override
	public com.bumptech.glide.request.RequestOptions centerCrop() {
		return withCenterCrop();
	}


	@Override
	public com.bumptech.glide.request.RequestOptions optionalCenterCrop() {
		return withOptionalCenterCrop();
	}


	@Override
	public com.bumptech.glide.request.RequestOptions dontAnimate() {
		return withDontAnimate();
	}


	@Override
	public com.bumptech.glide.request.RequestOptions dontTransform() {
		return withDontTransform();
	}


	/**
	 * The signature returns the base type, but the object comes from copy and stays a
	 * GlideRequestOptions.
	 */
	@Override
	public com.bumptech.glide.request.RequestOptions clone() {
		return copy();
	}
}
