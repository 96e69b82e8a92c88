package helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small helpers for file paths and the media store.
 */
public class FileHelper {
	public static String combine(String folder, String name)
	{
		// Adds a slash only when the folder lacks one, so "a" and "a/" with "b" both give "a/b".
		return folder.endsWith("/") ? folder + name : folder + "/" + name;
	}

	/**
	 * Asks the media scanner to add the file to the media store.
	 */
	public static void addToMediaStore(Activity activity, String path)
	{
		// The scan runs in the background and reports nothing back.
		MediaScannerConnection.scanFile(activity, new String[] { path }, null, null);
	}

	/**
	 * Adds an item to a MediaStore collection, such as the images, in relativePath (such as
	 * "Pictures/QuateZa") with the stream's bytes.
	 * @return the item's Uri, or null on failure
	 */
	public static Uri addToGallery(Context context, Uri collection, String name, String mimeType,
			String relativePath, InputStream in)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		// RELATIVE_PATH exists from Android 10, so this is only for devices where usesMediaStore
		// is true.
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		ContentResolver resolver = context.getContentResolver();
		Uri uri = resolver.insert(collection, values);
		if(uri == null)
			return null;
		try(OutputStream out = resolver.openOutputStream(uri))
		{
			copy(in, out, 8192);
			return uri;
		}
		catch(IOException | RuntimeException e)
		{
			// A failed copy deletes the inserted item so no empty entry stays in the gallery.
			resolver.delete(uri, null, null);
			return null;
		}
	}

	/**
	 * Neither stream is closed here; the caller owns both.
	 */
	public static void copy(InputStream in, OutputStream out, int bufferSize) throws IOException
	{
		byte[] buffer = new byte[bufferSize];
		int count;
		while((count = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, count);
		}
	}
}
