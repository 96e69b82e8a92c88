/*
 * Wraps a content Uri and text in an ACTION_SEND intent with a fixed MIME type, image/jpeg or
 * video/mp4. It starts the intent through the system chooser under the given title.
 */
package views;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Offers an exported image or video to other apps through the system's share chooser.
 */
public class ShareHelper {
	private final Activity activity;

	public ShareHelper(Activity activity, SharedPreferences settings)
	{
		this.activity = activity;
	}

	public void shareImage(String title, Uri uri, String text)
	{
		share(title, uri, text, "image/jpeg");
	}

	public void shareVideo(String title, Uri uri, String text)
	{
		share(title, uri, text, "video/mp4");
	}

	private void share(String title, Uri uri, String text, String type)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The read grant lets the chosen app open the Uri without holding a storage permission of
		// its own.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, title));
	}
}
