package download;

import model.DownloadItem;
import views.DownloadCompleteListener;

/**
 * A download of one item, with the listener to run when it has finished.
 */
public class Download {
	private final DownloadItem item;
	/**
	 * Null until set; check hasCompletionListener first.
	 */
	private DownloadCompleteListener completionListener;

	public Download(DownloadItem item)
	{
		this.item = item;
	}

	public DownloadItem getItem() { return item; }
	public void setCompletionListener(DownloadCompleteListener listener) { completionListener = listener; }
	public boolean hasCompletionListener() { return completionListener != null; }
	public DownloadCompleteListener getCompletionListener() { return completionListener; }
}
