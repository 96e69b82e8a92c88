package helper;

import android.app.Activity;
import android.media.MediaScannerConnection;

/**
 * Small helpers for file paths and the media store.
 */
public class FileHelper {
	public static String combine(String folder, String name)
	{
		return folder.endsWith("/") ? folder + name : folder + "/" + name;
	}

	/**
	 * Asks the media scanner to add the file to the media store.
	 */
	public static void addToMediaStore(Activity activity, String path)
	{
		MediaScannerConnection.scanFile(activity, new String[] { path }, null, null);
	}
}
