package imaging;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * An image loader transformation that blurs the bitmap: a box blur of the given radius in pixels,
 * run twice across and down.
 */
public class BlurTransform extends BitmapTransformation {
	/**
	 * ID and radius form the cache key; equals and hashCode use the same two values.
	 */
	private static final String ID = "imaging.BlurTransform";
	private final int radius;

	public BlurTransform(int radius)
	{
		this.radius = radius;
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight)
	{
		// A radius of 0 or less returns the input untouched.
		if(radius <= 0)
			return toTransform;
		int width = toTransform.getWidth();
		int height = toTransform.getHeight();
		int[] pixels = new int[width * height];
		int[] turned = new int[width * height];
		toTransform.getPixels(pixels, 0, width, 0, 0, width, height);
		// Two box blur passes give a smoother falloff than one.
		for(int pass = 0; pass < 2; pass++)
		{
			blurRows(pixels, turned, width, height);
			// The first call turns the image, so width and height swap for the second, which turns
			// it back.
			blurRows(turned, pixels, height, width);
		}
		Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	/**
	 * Blurs each row of source into target, turned a quarter (the row becomes a column), so that
	 * two calls blur across and down and give the image back the right way round.
	 */
	private void blurRows(int[] source, int[] target, int width, int height)
	{
		// Pixels per average: radius 3 gives 7.
		int count = 2 * radius + 1;
		for(int y = 0; y < height; y++)
		{
			int row = y * width;
			int[] sums = new int[4];
			// Pixels past the row's ends repeat the edge pixel.
			for(int i = -radius; i <= radius; i++)
				add(sums, source[row + Math.max(0, Math.min(width - 1, i))], 1);
			for(int x = 0; x < width; x++)
			{
				target[x * height + y] = (sums[0] / count) << 24 | (sums[1] / count) << 16 |
						(sums[2] / count) << 8 | sums[3] / count;
				// Sliding window: add the entering pixel and drop the leaving one, so the cost
				// does not grow with the radius.
				add(sums, source[row + Math.min(width - 1, x + radius + 1)], 1);
				add(sums, source[row + Math.max(0, x - radius)], -1);
			}
		}
	}

	private static void add(int[] sums, int color, int sign)
	{
		for(int c = 0; c < 4; c++)
			sums[c] += sign * (color >>> (24 - 8 * c) & 0xFF);
	}

	@Override
	public void updateDiskCacheKey(MessageDigest messageDigest)
	{
		messageDigest.update((ID + radius).getBytes(CHARSET));
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof BlurTransform && ((BlurTransform)o).radius == radius;
	}

	@Override
	public int hashCode()
	{
		return ID.hashCode() + radius;
	}
}
