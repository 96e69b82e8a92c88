// Stands for the image loader's request listener (Glide's RequestListener) under the name the
// app's code uses.
package imagerequest;

import imagedata.DataOrigin;
import imageerror.LoadFailure;
import imagetarget.LoadTarget;

/**
 * Told when an image load finishes or fails; true means the call was handled.
 */
public interface LoadListener<R> {
	boolean onResourceReady(R resource, Object model, LoadTarget<R> target, DataOrigin dataSource,
			boolean isFirstResource);

	boolean onLoadFailed(LoadFailure e, Object model, LoadTarget<R> target, boolean isFirstResource);
}
