package helper;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

import books.Book;
import books.ChapterAudio;
import books.Reference;
import ffmpeg.FFmpeg;
import model.MediaFileType;

/**
 * Converts audio and makes videos with FFmpeg, in the background, answering on the UI thread.
 */
public class MediaProcessor {
	/**
	 * Told of the progress and the outcome of a job.
	 */
	public interface Listener {
		/**
		 * All three are called on the UI thread.
		 */
		void onProgress(String stage, int percent);
		void onSuccess(String message);
		void onFailure(String message);
	}

	private final File audioDirectory;
	/**
	 * Bound to the main looper, so every listener call arrives on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * @param audioDirectory the folder the chapter audio is downloaded into
	 */
	public MediaProcessor(File audioDirectory)
	{
		this.audioDirectory = audioDirectory;
	}

	/**
	 * The path of the named file in the audio folder, or "" when it is not there.
	 */
	public String getAudioFilePath(Book book, MediaFileType type, String name)
	{
		File file = new File(audioDirectory, name);
		return file.isFile() ? file.getAbsolutePath() : "";
	}

	/**
	 * Converts the input audio to an AAC .m4a file.
	 */
	public void convertAudio(Reference reference, ChapterAudio audio, String inputPath, String outputPath,
			Listener listener, boolean generateTimings)
	{
		// -y overwrites an existing output; -vn drops any picture stream in the input.
		run("convert-audio", new String[] { "-y", "-i", inputPath, "-vn", "-c:a", "aac", "-b:a", "128k", outputPath },
				outputPath, listener);
	}

	/**
	 * Makes an H.264 MP4 of the still image with the audio, as long as the audio.
	 */
	public void createVideo(String imagePath, String audioPath, String videoPath, Listener listener)
	{
		// The image loops forever, so -shortest ends the video with the audio. The scale rounds
		// width and height down to even numbers, which yuv420p needs.
		run("create-video", new String[] { "-y", "-loop", "1", "-i", imagePath, "-i", audioPath,
				"-c:v", "libx264", "-tune", "stillimage", "-pix_fmt", "yuv420p",
				"-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2", "-c:a", "aac",
				"-shortest", "-fflags", "+shortest", "-max_interleave_delta", "100M",
				"-movflags", "+faststart", videoPath }, videoPath, listener);
	}

	private void run(final String stage, final String[] arguments, final String outputPath, final Listener listener)
	{
		// Posted before the thread starts, so stage 0 always reaches the listener before the
		// outcome.
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				listener.onProgress(stage, 0);
			}
		});
		// Each job gets its own thread; jobs are not queued and can run at once.
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				final int code = FFmpeg.execute(arguments);
				handler.post(new Runnable() {
					@Override
					public void run()
					{
						if(code == 0)
						{
							// Success passes the output path, not a message.
							listener.onSuccess(outputPath);
						}
						else
						{
							listener.onFailure(stage + " failed: ffmpeg exit code " + code);
						}
					}
				});
			}
		}).start();
	}
}
