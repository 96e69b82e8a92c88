/*
 * A callback with no arguments, called once a download has finished.
 */
package views;

public interface DownloadCompleteListener {
	void onComplete();
}
