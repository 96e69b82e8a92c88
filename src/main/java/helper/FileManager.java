package helper;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the app: shared Uris, the gallery and the temp folder.
 */
public class FileManager {
	private final Activity activity;

	public FileManager(Activity activity)
	{
		this.activity = activity;
	}

	public Uri getUriForFile(File file)
	{
		// The authority must match the FileProvider declared with the package name plus
		// ".fileprovider".
		return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
	}

	/**
	 * The public directory for the file: Movies for an MP4, else Pictures.
	 */
	public String getPublicDirectory(String fileName)
	{
		// The check is case-sensitive, so ".MP4" goes to Pictures.
		return fileName.endsWith(".mp4") ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
	}

	/**
	 * Copies the MP4 file into the gallery.
	 * @return the gallery item's Uri, or null on failure
	 */
	public Uri addVideoToGallery(String path, String relativePath, String name)
	{
		try(InputStream in = new FileInputStream(path))
		{
			return FileHelper.addToGallery(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, name,
					"video/mp4", relativePath, in);
		}
		catch(IOException e)
		{
			return null;
		}
	}

	public void prepare()
	{
		// The temp folder must exist before copyToTempFile writes into it.
		getTempDirectory().mkdirs();
	}

	/**
	 * Copies the content to a file in the temp folder.
	 * @return the file's path, or null on failure
	 */
	public String copyToTempFile(Uri uri)
	{
		// Named after the Uri's last segment, so Uris ending alike overwrite each other;
		// "content.tmp" when there is none.
		String name = uri.getLastPathSegment();
		File file = new File(getTempDirectory(), name != null ? name : "content.tmp");
		try(InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file))
		{
			FileHelper.copy(in, out, 8192);
			return file.getAbsolutePath();
		}
		catch(IOException | RuntimeException e)
		{
			return null;
		}
	}

	public File getTempDirectory()
	{
		return new File(activity.getCacheDir(), "temp");
	}
}
