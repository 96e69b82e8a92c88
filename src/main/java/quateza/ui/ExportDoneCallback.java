package quateza.ui;

import download.Download;
import views.DownloadCompleteListener;

/**
 * Runs after the audio download: shows the save progress again and carries on with the export.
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
        owner.owner.showSaveProgress(owner.mode);
        owner.onAudioAvailable(audio);
    }
}
