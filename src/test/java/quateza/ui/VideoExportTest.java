/*
 * Tests saving and sharing the editor's video through the gallery, with source A1's audio either
 * already on disk or fetched from a local HTTP server. Each test makes a one-second tone with the
 * machine's ffmpeg, opens the editor pointed at the server, fires a menu action and then waits for
 * a toast or a dialog. ffprobe checks that the written file carries both a video and an audio
 * stream, and the request counter shows whether a download ran. stopServer relies on open(boolean,
 * File) having set the server.
 */
package quateza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import quateza.R;

public class VideoExportTest extends EditorTestBase {
	static final String FILE = "C01-43-JHN-003.mp3";
	/**
	 * Counts every request the server receives, 404s included, so a test can tell whether the app
	 * tried a download.
	 */
	final AtomicInteger requests = new AtomicInteger();
	HttpServer server;

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	static File tone(File file) throws Exception
	{
		file.getParentFile().mkdirs();
		// The lavfi sine source gives a 1 second 440 Hz tone, and ffmpeg picks the output format
		// from the file's extension. -y overwrites an existing file, and a non-zero exit fails the
		// test.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
				"sine=frequency=440:duration=1", file.getPath()).start().waitFor());
		return file;
	}

	static String probe(File file) throws Exception
	{
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
				"-of", "csv=p=0", file.getPath()).start();
		// The "\\A" delimiter makes the whole output one token, and ffprobe prints one codec type
		// per stream line. So an mp4 with video then audio reads "video\naudio".
		return new Scanner(p.getInputStream()).useDelimiter("\\A").next().trim();
	}

	static File audio()
	{
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio/" + FILE);
	}

	/**
	 * A file that receives what the app writes to the gallery item with that id.
	 */
	static File gallery(int id) throws Exception
	{
		// The shadow resolver hands this stream to whoever opens the item's URI, so the exported
		// bytes land in the temp file. Tests register id 1 for the save and id 2 for the share.
		File file = File.createTempFile("gallery", ".mp4");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(
				Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + id), new FileOutputStream(file));
		return file;
	}

	/**
	 * Opens the editor with source A1 on a server that serves the file, or answers 404.
	 */
	void open(boolean ask, File served) throws Exception
	{
		// Port 0 lets the system choose a free port, which is read back when building the source
		// URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x ->
		{
			requests.incrementAndGet();
			// Only the exact path "/" + FILE gets a 200, and only when a file is served. Anything
			// else gets a 404, where length -1 means no body.
			byte[] body = served != null && x.getRequestURI().getPath().equals("/" + FILE)
					? Files.readAllBytes(served.toPath()) : null;
			x.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if(body != null)
				x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("app-settings", Context.MODE_PRIVATE).edit()
				.putString(BaseFragment.SETTING_AUDIO_SOURCE + "A1",
						"http://127.0.0.1:" + server.getAddress().getPort() + "/")
				.putBoolean(BaseFragment.SETTING_DOWNLOAD_WITHOUT_ASKING, !ask).commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
		open();
	}

	void waitForToast(String text) throws Exception
	{
		// Polls because the export finishes after onMenuAction has returned.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void savesAndSharesVideoWithAudioInFolder() throws Exception
	{
		tone(audio());
		open(true, null);
		File saved = gallery(1), shared = gallery(2);
		editor.onMenuAction(QuateZaFragment.ACTION_SAVE_VIDEO);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress.isShowing());
		assertEquals("Save video", shadowOf(progress).getTitle().toString());
		waitForToast("Video saved");
		assertFalse(progress.isShowing());
		assertEquals("video\naudio", probe(saved));
		assertEquals("Movies/QuateZa", shadowOf(activity.getContentResolver()).getInsertStatements()
				.get(0).getContentValues().get(MediaStore.Video.Media.RELATIVE_PATH));
		// The temporary mp4 under the export path must be gone once the gallery copy exists.
		assertFalse(new File(editor.getExportFilePath(field("reference"), "mp4")).exists());

		editor.onMenuAction(QuateZaFragment.ACTION_SHARE_VIDEO);
		Intent[] chooser = new Intent[1];
		waitUntil(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("video/mp4", send.getType());
		assertEquals(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/2"),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("video\naudio", probe(shared));
		// The audio was already on disk, so the server was never contacted.
		assertEquals(0, requests.get());
	}

	@Test
	public void unwritableImageEndsTheProgress() throws Exception
	{
		tone(audio());
		open(true, null);
		// A directory where the image file should go makes writing it fail. The progress dialog
		// must still close, and nothing may reach the gallery.
		new File(editor.getTempDirectory(), "image.jpg").mkdirs();
		editor.onMenuAction(QuateZaFragment.ACTION_SAVE_VIDEO);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		waitUntil(() -> !progress.isShowing());
		assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
	}

	@Test
	public void requiredDownloadAsksFirstThenExports() throws Exception
	{
		open(true, tone(new File(Files.createTempDirectory("tone").toFile(), "tone.mp3")));
		File saved = gallery(1);
		editor.onMenuAction(QuateZaFragment.ACTION_SAVE_VIDEO);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download audio", shadowOf(ask).getTitle().toString());
		// Declining closes the dialog without starting an audio task.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(ask.isShowing());
		assertNull(field("audioTask"));

		editor.onMenuAction(QuateZaFragment.ACTION_SAVE_VIDEO);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("Video saved");
		assertTrue(audio().isFile());
		assertEquals(1, requests.get());
		assertEquals("video\naudio", probe(saved));
	}

	@Test
	public void noNetworkOrFailedDownloadIsReported() throws Exception
	{
		open(false, null);
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the app reports at once, without a request. The saved network is
		// restored afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		editor.onMenuAction(QuateZaFragment.ACTION_SAVE_VIDEO);
		assertEquals(activity.getString(R.string.Audio_Download_Connect), ShadowToast.getTextOfLatestToast());
		assertEquals(0, requests.get());

		shadowOf(cm).setActiveNetworkInfo(network);
		editor.onMenuAction(QuateZaFragment.ACTION_SAVE_VIDEO);
		// served is null, so the server answers 404. The app must report the failure and leave the
		// audio folder empty.
		waitForToast(activity.getString(R.string.Audio_Download_Failed, FILE));
		assertEquals(1, requests.get());
		assertEquals(0, audio().getParentFile().list().length);
		assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save video", shadowOf(progress).getTitle().toString());
		assertFalse(progress.isShowing());
	}
}
