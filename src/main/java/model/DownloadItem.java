package model;

/**
 * A file that can be downloaded, and where it lies once it is on the device.
 */
public class DownloadItem {
	private final String fileName;
	/**
	 * Null until setLocalPath is called.
	 */
	private String localPath;
	private boolean downloaded;

	public DownloadItem(String fileName)
	{
		this.fileName = fileName;
	}

	public String getFileName() { return fileName; }
	public String getLocalPath() { return localPath; }
	public void setLocalPath(String localPath) { this.localPath = localPath; }
	public void setDownloaded(boolean downloaded) { this.downloaded = downloaded; }
}
