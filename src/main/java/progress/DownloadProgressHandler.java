package progress;

import download.Download;
import model.DownloadItem;

/**
 * A download whose progress the screen follows.
 */
public class DownloadProgressHandler extends Download {
	/**
	 * BaseFragment passes a ChapterAudio here as the item.
	 */
	public DownloadProgressHandler(DownloadItem item)
	{
		super(item);
	}
}
