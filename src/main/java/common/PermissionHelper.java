package common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks the permissions an export or the image picker needs on the running SDK. Each check
 * returns true when the permissions are granted or not needed; otherwise it asks for them under
 * the given request code and returns false.
 */
public class PermissionHelper {
	private final Activity activity;

	public PermissionHelper(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Writing to shared storage needs a permission only before Android 10.
	 */
	public boolean checkStoragePermission(int requestCode)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			return true;
		return check(requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Access to the gallery's images and videos.
	 */
	public boolean checkMediaPermission(int requestCode)
	{
		// From Android 13 the media permissions replace READ_EXTERNAL_STORAGE, and both images and
		// videos are needed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return check(requestCode, Manifest.permission.READ_MEDIA_IMAGES,
					Manifest.permission.READ_MEDIA_VIDEO);
		return check(requestCode, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/**
	 * Like checkMediaPermission, but it asks for images only.
	 */
	public boolean checkReadPermission(int requestCode)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return check(requestCode, Manifest.permission.READ_MEDIA_IMAGES);
		return check(requestCode, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	private boolean check(int requestCode, String... permissions)
	{
		for(String permission : permissions)
		{
			// At the first missing permission it asks for the whole set under requestCode and
			// returns false. The answer comes later to the activity.
			if(ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(activity, permissions, requestCode);
				return false;
			}
		}
		// Also true for an empty list.
		return true;
	}
}
