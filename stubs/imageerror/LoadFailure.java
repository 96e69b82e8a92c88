// Stands for the image loader's load exception (Glide's GlideException) under the name the app's
// code uses.
package imageerror;

import com.bumptech.glide.load.engine.GlideException;

/**
 * Why an image load failed: wraps Glide's exception.
 */
public class LoadFailure extends Exception {
	public LoadFailure(GlideException cause)
	{
		super(cause);
	}
}
