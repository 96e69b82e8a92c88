package quateza.ui;

import books.ChapterAudio;
import download.Download;
import views.AudioAvailabilityListener;

/**
 * Sends the audio check result for a video export back into the fragment, carrying the chapter
 * audio and the export mode.
 */
class ExportListener implements AudioAvailabilityListener {
    final QuateZaFragment owner;
    final ChapterAudio target;
    final int mode;
    ExportListener(QuateZaFragment owner, ChapterAudio target, int mode) {
        this.owner = owner;
        this.target = target;
        this.mode = mode;
    }
    @Override
        public void onDownloadFailed(Download f) {
            owner.dismissDialog();
            owner.showDownloadFailure(f.getItem().getFileName());
        }

        @Override
        public void onAudioMissing(Download f) {
            // Missing audio is downloaded the same way as audio that must be downloaded.
            onDownloadRequired(f);
        }

        @Override
        public void onDownloadRequired(Download f) {
            owner.dismissDialog();
            // The export resumes through ExportDoneCallback once the download completes.
            f.setCompletionListener(new ExportDoneCallback(this, f));

            // Download the audio (required)
            owner.downloadAudio(f);
        }

        @Override
        public void onAudioAvailable(Download f) {
            String audioPath = f.getItem().getLocalPath();
            owner.convertAudioAndSaveVideo(target, audioPath, mode);
        }
}
