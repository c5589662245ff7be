package com.elvivex.veganizeit.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.i;
import com.bumptech.glide.load.c.a.j;
import com.bumptech.glide.load.g;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.l;

/**
 * Typed options: every with* method casts the base result back to this class so chained calls keep
 * this type.
 */
public final class GlideRequestOptions extends com.bumptech.glide.f.e implements Cloneable {
    public final GlideRequestOptions copy() {
        return (GlideRequestOptions) super.p();
    }

    /**
     * The with* wrappers must call super; the unqualified overload resolves to the override below,
     * which calls back here and would recurse forever.
     */
    public final GlideRequestOptions withSizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions) super.b(sizeMultiplier);
    }

    public final GlideRequestOptions withOverride(int width, int height) {
        return (GlideRequestOptions) super.b(width, height);
    }

    public final GlideRequestOptions withOptions(com.bumptech.glide.f.e options) {
        return (GlideRequestOptions) super.b(options);
    }

    public final GlideRequestOptions withPriority(i priority) {
        return (GlideRequestOptions) super.b(priority);
    }

    public final GlideRequestOptions withDiskCacheStrategy(com.bumptech.glide.load.engine.i diskCacheStrategy) {
        return (GlideRequestOptions) super.b(diskCacheStrategy);
    }

    public final GlideRequestOptions withDownsample(j downsampleStrategy) {
        return (GlideRequestOptions) super.b(downsampleStrategy);
    }

    public final GlideRequestOptions withSignature(g signature) {
        return (GlideRequestOptions) super.b(signature);
    }

    public final <T> GlideRequestOptions withOption(h<T> option, T value) {
        return (GlideRequestOptions) super.b(option, value);
    }

    public final GlideRequestOptions withTransform(l<Bitmap> transformation) {
        return (GlideRequestOptions) super.b(transformation);
    }

    public final GlideRequestOptions withResourceClass(Class<?> resourceClass) {
        return (GlideRequestOptions) super.b(resourceClass);
    }

    public final GlideRequestOptions withOnlyRetrieveFromCache(boolean flag) {
        return (GlideRequestOptions) super.d(flag);
    }

    public final GlideRequestOptions withDontTransform() {
        return (GlideRequestOptions) super.o();
    }

    public final GlideRequestOptions withSkipMemoryCache(boolean flag) {
        return (GlideRequestOptions) super.c(flag);
    }

    /**
     * These overrides send calls made through the base type to the typed wrappers, so they also
     * return GlideRequestOptions.
     */
    @Override
    public com.bumptech.glide.f.e b(float sizeMultiplier) {
        return withSizeMultiplier(sizeMultiplier);
    }

    @Override
    public com.bumptech.glide.f.e b(int width, int height) {
        return withOverride(width, height);
    }

    @Override
    public com.bumptech.glide.f.e b(com.bumptech.glide.f.e options) {
        return withOptions(options);
    }

    @Override
    public com.bumptech.glide.f.e b(i priority) {
        return withPriority(priority);
    }

    @Override
    public com.bumptech.glide.f.e b(com.bumptech.glide.load.engine.i diskCacheStrategy) {
        return withDiskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public com.bumptech.glide.f.e b(j downsampleStrategy) {
        return withDownsample(downsampleStrategy);
    }

    @Override
    public com.bumptech.glide.f.e b(g signature) {
        return withSignature(signature);
    }

    /**
     * Unchecked cast: the raw key is treated as h<Object>, so nothing checks here that the value
     * matches the key's type.
     */
    @Override
    public com.bumptech.glide.f.e b(h h, Object value) {
        return withOption((h<Object>) h, value);
    }

    @Override
    public com.bumptech.glide.f.e b(l transformation) {
        return withTransform(transformation);
    }

    @Override
    public com.bumptech.glide.f.e b(Class resourceClass) {
        return withResourceClass(resourceClass);
    }

    @Override
    public com.bumptech.glide.f.e c(boolean flag) {
        return withSkipMemoryCache(flag);
    }

    @Override
    public com.bumptech.glide.f.e d(boolean flag) {
        return withOnlyRetrieveFromCache(flag);
    }


	public final GlideRequestOptions withDontAnimate() {
		return (GlideRequestOptions) super.n();
	}


	public final GlideRequestOptions withOptionalCenterCrop() {
		return (GlideRequestOptions) super.m();
	}


	public final GlideRequestOptions withCenterCrop() {
		return (GlideRequestOptions) super.l();
	}


	public final GlideRequestOptions withFitCenter() {
		return (GlideRequestOptions) super.k();
	}


	public final GlideRequestOptions withCenterInside() {
		return (GlideRequestOptions) super.j();
	}


	public final GlideRequestOptions withCircleCrop() {
		return (GlideRequestOptions) super.i();
	}


	/**
	 * Same pattern for the no-argument options: the override calls the wrapper, and the wrapper
	 * calls super.
	 */
	@Override
	public com.bumptech.glide.f.e i() {
		return withCircleCrop();
	}


	@Override
	public com.bumptech.glide.f.e j() {
		return withCenterInside();
	}


	@Override
	public com.bumptech.glide.f.e k() {
		return withFitCenter();
	}


	@Override
	public com.bumptech.glide.f.e l() {
		return withCenterCrop();
	}


	@Override
	public com.bumptech.glide.f.e m() {
		return withOptionalCenterCrop();
	}


	@Override
	public com.bumptech.glide.f.e n() {
		return withDontAnimate();
	}


	@Override
	public com.bumptech.glide.f.e o() {
		return withDontTransform();
	}


	@Override
	public com.bumptech.glide.f.e p() {
		return copy();
	}


	/**
	 * clone is answered by copy() and never reaches Object.clone, so CloneNotSupportedException is
	 * not thrown here.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
