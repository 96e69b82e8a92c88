package download;

import java.io.File;

/**
 * Keeps the downloaded audio in one folder.
 */
public class AudioDownloadManager {
	private final File directory;
	private boolean refreshNeeded;

	public AudioDownloadManager(File directory)
	{
		this.directory = directory;
	}

	public File getDirectory() { return directory; }
	public void setRefreshNeeded(boolean refreshNeeded) { this.refreshNeeded = refreshNeeded; }

	/**
	 * The path of the download's file in the audio folder, or null when it is not there.
	 * @param fileName the file name to look for, or null for the item's own
	 */
	public String getDownloadedFilePath(Download download, String fileName)
	{
		// For example, "ch3.mp3" resolves to ch3.mp3 in the audio folder. Only a regular file
		// counts, so a folder of that name gives null.
		File file = new File(directory, fileName != null ? fileName : download.getItem().getFileName());
		return file.isFile() ? file.getAbsolutePath() : null;
	}
}
