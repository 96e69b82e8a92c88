/*
 * Static checks of the device: network connectivity, and whether the SDK puts exports in the
 * MediaStore.
 */
package common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class DeviceUtils {
	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connectivity service or no active network, the result is false.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * From Android 10 on, exported images and videos go into the MediaStore.
	 */
	public static boolean usesMediaStore()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}
}
