package util;

/**
 * Where a file is downloaded from, and its name.
 */
public class DownloadInfo {
	/**
	 * Both fields are fixed at construction and returned unchanged by the getters.
	 */
	private final String url;
	private final String fileName;

	public DownloadInfo(String url, String fileName)
	{
		this.url = url;
		this.fileName = fileName;
	}

	public String getUrl() { return url; }
	public String getFileName() { return fileName; }
}
