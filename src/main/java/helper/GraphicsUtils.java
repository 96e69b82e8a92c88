package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.graphics.drawable.DrawableCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import util.StringUtils;

/**
 * Bitmap, colour and drawable helpers: loading, the background's inner shadow, and saving as JPEG.
 */
public class GraphicsUtils {
	/**
	 * At full shadow a pixel keeps 40% of its red, green and blue.
	 */
	private static final float SHADOW_DARKNESS = 0.6f;

	/**
	 * The bitmap of an asset, or null when it cannot be read.
	 */
	public static Bitmap loadAssetBitmap(Context context, String path)
	{
		if(StringUtils.isEmpty(path))
			return null;
		try(InputStream in = context.getAssets().open(path))
		{
			return BitmapFactory.decodeStream(in);
		}
		catch(IOException e)
		{
			return null;
		}
	}

	/**
	 * A copy of the source with an inner shadow: darkened outside a window of the image's size
	 * moved by shadowX and shadowY percent of the width and height. The larger |shadowBlur|
	 * (0 to 100), the softer the window's edge.
	 */
	public static Bitmap applyEffects(Bitmap source, int shadowY, int shadowX, int shadowBlur)
	{
		int width = source.getWidth();
		int height = source.getHeight();
		// The edge ramp is always at least 1 pixel wide. For a 1000 by 800 image with a blur of
		// 50: 1 + 50 * 800 / 400 = 101 pixels.
		float soft = 1 + Math.abs(shadowBlur) * Math.min(width, height) / 400f;
		// Whole pixels, truncated: a shadowX of 10 on a 1000-pixel width moves the window 100
		// pixels right, darkening the left 100.
		float[] lightX = getWindowLight(width, shadowX * width / 100, soft);
		float[] lightY = getWindowLight(height, shadowY * height / 100, soft);
		int[] pixels = new int[width * height];
		source.getPixels(pixels, 0, width, 0, 0, width, height);
		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
			{
				int c = pixels[y * width + x];
				// 1 where both directions are lit, 0.4 where either is dark; half lit in one
				// direction gives 1 - 0.6 * 0.5 = 0.7.
				float f = 1 - SHADOW_DARKNESS * (1 - lightX[x] * lightY[y]);
				// Alpha is kept. As f lies between 0.4 and 1, no channel exceeds 255.
				pixels[y * width + x] = Color.argb(Color.alpha(c), (int)(Color.red(c) * f),
						(int)(Color.green(c) * f), (int)(Color.blue(c) * f));
			}
		}
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	/**
	 * For each pixel of a row or column: 1 inside the window [shift, shift + size), 0 outside,
	 * with a ramp soft pixels wide across its edges.
	 */
	private static float[] getWindowLight(int size, int shift, float soft)
	{
		float[] light = new float[size];
		for(int i = 0; i < size; i++)
		{
			// Distance in pixels to the nearer window edge, negative outside. With shift 2, pixel
			// 2 gives 0 and pixel 1 gives -1.
			int inside = Math.min(i - shift, shift + size - 1 - i);
			// Clamped to 0..1. With soft 1 the edge is hard: pixel 2 gives 1 and pixel 1 gives 0.
			light[i] = Math.max(0, Math.min(1, 0.5f + (inside + 0.5f) / soft));
		}
		return light;
	}

	/**
	 * The colour of the text, or the default when it is empty or not a colour.
	 */
	public static int parseColor(String color, int defaultColor)
	{
		if(StringUtils.isEmpty(color))
			return defaultColor;
		try
		{
			return Color.parseColor(color);
		}
		catch(IllegalArgumentException e)
		{
			return defaultColor;
		}
	}

	/**
	 * A mutated drawable tinted with the colour.
	 */
	public static Drawable tintDrawable(Drawable drawable, int color)
	{
		if(drawable == null)
			return null;
		// Mutated first so the tint does not reach other drawables that share the same state.
		Drawable tinted = DrawableCompat.wrap(drawable.mutate());
		DrawableCompat.setTint(tinted, color);
		return tinted;
	}

	public static int dpToPx(Context context, float dp)
	{
		// For example, 10 dp at density 2.75 gives 27.5, rounded to 28.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Adds the bitmap to the gallery as a JPEG in relativePath (such as "Pictures/QuateZa"), through
	 * the MediaStore (SDK 29 and later). Returns its Uri, or null on failure.
	 */
	public static Uri saveToGallery(Context context, Bitmap bitmap, String name, int quality,
			String relativePath)
	{
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The JPEG is built in memory and handed on as a stream.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
		return FileHelper.addToGallery(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name,
				"image/jpeg", relativePath, new ByteArrayInputStream(jpeg.toByteArray()));
	}

	public static boolean saveJpeg(Bitmap bitmap, String path, int quality)
	{
		try(FileOutputStream out = new FileOutputStream(path))
		{
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		catch(IOException e)
		{
			return false;
		}
	}
}
