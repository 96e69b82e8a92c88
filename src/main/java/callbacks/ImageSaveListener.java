/*
 * Told where a saved image, or a video and its image, went.
 */
package callbacks;

import android.net.Uri;

public interface ImageSaveListener {
	void onImageSaved(String path, Uri uri);
	void onVideoSaved(String path, Uri uri, String imagePath);
}
