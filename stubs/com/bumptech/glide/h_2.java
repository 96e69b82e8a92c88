// Stands for the image loader's request builder (Glide's RequestBuilder) under the name the app's
// code uses; it hands on to the real Glide.
package com.bumptech.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import imagedata.DataOrigin;
import imageerror.LoadFailure;
import imagerequest.LoadListener;
import imagetarget.LoadTarget;

/**
 * One image load being set up: its model, transformation and listener, then submitted.
 */
public class h_2<T> {
	private RequestBuilder<T> builder;

	h_2(RequestBuilder<T> builder)
	{
		this.builder = builder;
	}

	/**
	 * load(model). The result is not cached: a bitmap model's key is only its identity.
	 */
	public h_2<T> e0(Object model)
	{
		builder = builder.load(model).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
		return this;
	}

	/**
	 * transform(transformation).
	 */
	public h_2<T> N(Transformation<Bitmap> transformation)
	{
		builder = builder.transform(transformation);
		return this;
	}

	/**
	 * listener(listener), with the loader's types wrapped in the app's.
	 */
	public h_2<T> d0(final LoadListener<T> listener)
	{
		builder = builder.listener(new RequestListener<T>() {
			@Override
			public boolean onResourceReady(T resource, Object model, Target<T> target,
					DataSource dataSource, boolean isFirstResource)
			{
				return listener.onResourceReady(resource, model, new LoadTarget<>(target),
						DataOrigin.valueOf(dataSource.name()), isFirstResource);
			}

			@Override
			public boolean onLoadFailed(GlideException e, Object model, Target<T> target,
					boolean isFirstResource)
			{
				return listener.onLoadFailed(new LoadFailure(e), model, new LoadTarget<>(target),
						isFirstResource);
			}
		});
		return this;
	}

	/**
	 * submit(): loads in the background.
	 */
	public FutureTarget<T> i0()
	{
		return builder.submit();
	}
}
