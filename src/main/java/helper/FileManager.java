package helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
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
		return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
	}

	/**
	 * The public directory for the file: Movies for an MP4, else Pictures.
	 */
	public String getPublicDirectory(String fileName)
	{
		return fileName.endsWith(".mp4") ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
	}

	/**
	 * Copies the MP4 file into the gallery.
	 * @return the gallery item's Uri, or null on failure
	 */
	public Uri addVideoToGallery(String path, String relativePath, String name)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		values.put(MediaStore.Video.Media.RELATIVE_PATH, relativePath);
		ContentResolver resolver = activity.getContentResolver();
		Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		if(uri == null)
		{
			return null;
		}
		try(InputStream in = new FileInputStream(path); OutputStream out = resolver.openOutputStream(uri))
		{
			copy(in, out);
			return uri;
		}
		catch(IOException | RuntimeException e)
		{
			resolver.delete(uri, null, null);
			return null;
		}
	}

	public void prepare()
	{
		getTempDirectory().mkdirs();
	}

	/**
	 * Copies the content to a file in the temp folder.
	 * @return the file's path, or null on failure
	 */
	public String copyToTempFile(Uri uri)
	{
		String name = uri.getLastPathSegment();
		File file = new File(getTempDirectory(), name != null ? name : "content.tmp");
		try(InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file))
		{
			copy(in, out);
			return file.getAbsolutePath();
		}
		catch(IOException | RuntimeException e)
		{
			return null;
		}
	}

	private File getTempDirectory()
	{
		return new File(activity.getCacheDir(), "temp");
	}

	private void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int count;
		while((count = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, count);
		}
	}
}
