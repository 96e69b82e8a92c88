/*
 * Handles the outcome of the audio check that starts a video export. When the chapter audio is
 * present, it hands the local path to the fragment for conversion. When audio is missing or must
 * be downloaded, it closes the progress dialog, attaches an ExportDoneCallback to the download and
 * asks the fragment to fetch it, so the export continues once the download finishes.
 */
package quateza.ui;

import books.ChapterAudio;
import download.Download;
import views.AudioAvailabilityListener;

class ExportListener implements AudioAvailabilityListener {
    final QuateZaFragment owner;
    final ChapterAudio audio;
    final int mode;
    ExportListener(QuateZaFragment owner, ChapterAudio audio, int mode) {
        this.owner = owner;
        this.audio = audio;
        this.mode = mode;
    }
    @Override
        public void onDownloadFailed(Download download) {
            owner.dismissDialog();
            owner.showDownloadFailure(download.getItem().getFileName());
        }

        @Override
        public void onAudioMissing(Download download) {
            onDownloadRequired(download);
        }

        @Override
        public void onDownloadRequired(Download download) {
            owner.dismissDialog();
            download.setCompletionListener(new ExportDoneCallback(this, download));

            // Download the audio (required)
            owner.downloadAudio(download);
        }

        @Override
        public void onAudioAvailable(Download download) {
            String audioPath = download.getItem().getLocalPath();
            owner.convertAudioAndSaveVideo(audio, audioPath, mode);
        }
}
