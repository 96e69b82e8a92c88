package quateza.ui;

import download.Download;
import util.StringUtils;
import views.DownloadCompleteListener;

/**
 * Runs after the audio download: shows the save progress again and carries on with the export,
 * or reports the failure when the download left no file.
 */
class ExportDoneCallback implements DownloadCompleteListener {
    final ExportListener owner;
    final Download audio;
    ExportDoneCallback(ExportListener owner, Download audio) {
        this.owner = owner;
        this.audio = audio;
    }


    @Override
    public void onComplete() {
        if (StringUtils.isEmpty(audio.getItem().getLocalPath())) {
            owner.onDownloadFailed(audio);
            return;
        }
        owner.owner.showSaveProgress(owner.mode);
        owner.onAudioAvailable(audio);
    }
}
