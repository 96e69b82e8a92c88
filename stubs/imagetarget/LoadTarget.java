// Stands for the image loader's target (Glide's Target) under the name the app's code uses.
package imagetarget;

import com.bumptech.glide.request.target.Target;

/**
 * Where a loaded image goes: wraps Glide's target.
 */
public class LoadTarget<R> {
	private final Target<R> target;

	public LoadTarget(Target<R> target)
	{
		this.target = target;
	}
}
