package views;

import download.Download;

/**
 * Told whether the audio of a download is on the device, must be downloaded, or cannot be had.
 */
public interface AudioAvailabilityListener {
	/**
	 * Each callback receives the download whose outcome it reports.
	 */
	void onAudioAvailable(Download download);
	void onDownloadRequired(Download download);
	void onAudioMissing(Download download);
	void onDownloadFailed(Download download);
}
