package quateza.ui;

import download.Download;
import util.StringUtils;
import views.DownloadCompleteListener;

/**
 * Runs after the audio download: shows the save progress again and carries on with the export,
 * or reports the failure when the download left no file.
 */
class ExportDoneCallback implements DownloadCompleteListener {
    final ExportListener listener;
    final Download download;
    ExportDoneCallback(ExportListener listener, Download download) {
        this.listener = listener;
        this.download = download;
    }


    @Override
    public void onComplete() {
        if (StringUtils.isEmpty(download.getItem().getLocalPath())) {
            listener.onDownloadFailed(download);
            return;
        }
        listener.owner.showSaveProgress(listener.mode);
        listener.onAudioAvailable(download);
    }
}
