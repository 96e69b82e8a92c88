package books;

import model.DownloadItem;

/**
 * The audio file of a chapter and the id of the audio source it is downloaded from.
 */
public class ChapterAudio extends DownloadItem {
	/**
	 * An id in AudioSources, which gives the base URL.
	 */
	private final String source;

	public ChapterAudio(String fileName, String source)
	{
		super(fileName);
		this.source = source;
	}

	public String getSource() { return source; }
}
