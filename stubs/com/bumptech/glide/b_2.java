// Stands for the image loader's request manager (Glide's RequestManager) under the name the app's
// code uses; it hands on to the real Glide.
package com.bumptech.glide;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Starts image loads for an activity.
 */
public class b_2 {
	private final RequestManager requests;

	private b_2(RequestManager requests)
	{
		this.requests = requests;
	}

	/**
	 * Glide.with(activity).
	 */
	public static b_2 t(Activity activity)
	{
		return new b_2(Glide.with(activity));
	}

	/**
	 * asBitmap().
	 */
	public h_2<Bitmap> j()
	{
		return new h_2<>(requests.asBitmap());
	}
}
