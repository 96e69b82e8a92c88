/*
 * Runs a subclass-defined download on its own thread. It fetches getUrl() into a .part file beside
 * getFilePath(), renames that into place, unpacks it in the same folder when shouldExtract() says
 * so, and then calls onDownloadFinished on the main thread.
 */
package dialogs;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import helper.FileHelper;
import util.DownloadInfo;

/**
 * Downloads of files from the network.
 */
public class Downloads {
	/**
	 * Downloads a file in the background and reports on the UI thread when it is done.
	 */
	public static abstract class DownloadTask {
		private final DownloadInfo downloadInfo;

		public DownloadTask(DownloadInfo info)
		{
			this.downloadInfo = info;
		}

		public DownloadInfo getDownloadInfo()
		{
			return downloadInfo;
		}

		protected abstract long getTimeout();
		protected abstract long getBufferSize();
		protected abstract String getUrl();
		protected abstract String getFilePath();
		protected abstract boolean shouldExtract();
		protected abstract void onDownloadFinished();

		/**
		 * Starts the download of getUrl() to getFilePath(); the arguments are the caller's view of them.
		 */
		public void execute(String url, String path)
		{
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					File file = new File(getFilePath());
					if(download(file) && shouldExtract())
					{
						extract(file);
					}
					// onDownloadFinished is posted whether the download worked or failed, so it
					// must check for the file itself.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run()
						{
							onDownloadFinished();
						}
					});
				}
			}).start();
		}

		private boolean download(File file)
		{
			File partFile = new File(file.getPath() + ".part");
			HttpURLConnection connection = null;
			try
			{
				file.getAbsoluteFile().getParentFile().mkdirs();
				connection = (HttpURLConnection) new URL(getUrl()).openConnection();
				// The same timeout in milliseconds, cast to int, is used for both connecting and
				// reading.
				connection.setConnectTimeout((int) getTimeout());
				connection.setReadTimeout((int) getTimeout());
				int status = connection.getResponseCode();
				// Any status outside 2xx, such as 404, goes to the catch and counts as a failure.
				if(status < 200 || status > 299)
				{
					throw new IOException("HTTP " + status);
				}
				try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile))
				{
					FileHelper.copy(in, out, (int) getBufferSize());
				}
				// The old file is deleted first because renameTo can fail when the target exists.
				file.delete();
				if(!partFile.renameTo(file))
				{
					throw new IOException("Cannot rename " + partFile);
				}
				return true;
			}
			catch(IOException | RuntimeException e)
			{
				// On failure, both the partial download and any earlier copy of the file are
				// removed.
				partFile.delete();
				file.delete();
				return false;
			}
			finally
			{
				if(connection != null)
				{
					connection.disconnect();
				}
			}
		}

		private void extract(File zipFile)
		{
			File folder = zipFile.getAbsoluteFile().getParentFile();
			try(ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile)))
			{
				ZipEntry entry;
				while((entry = zip.getNextEntry()) != null)
				{
					// Entries unpack relative to the archive's own folder, so a.zip in audio/ with
					// entry x/y.mp3 yields audio/x/y.mp3.
					File target = new File(folder, entry.getName());
					if(entry.isDirectory())
					{
						target.mkdirs();
					}
					else
					{
						target.getParentFile().mkdirs();
						try(OutputStream out = new FileOutputStream(target))
						{
							// copy reads to the end of the current entry, not to the end of the
							// archive.
							FileHelper.copy(zip, out, (int) getBufferSize());
						}
					}
				}
			}
			catch(IOException e)
			{
				// The files unpacked so far are kept.
			}
			// The archive is deleted after unpacking, whether or not every entry came out.
			zipFile.delete();
		}
	}
}
