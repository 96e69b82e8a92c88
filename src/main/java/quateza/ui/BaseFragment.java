/*
 * Gives the app's fragments one way to reach the host MainActivity's Library, its config and the
 * shared helpers, and shows one dialog at a time. The audio path runs in two steps. checkAudio
 * reports whether a chapter file is local, downloadable or missing, and remembers a missing one
 * for findAudio. downloadAudioFile then either goes straight to the onDownloadResult hook or
 * builds a source URL and calls the startDownloadTask hook. Both hooks are empty here. initialize
 * must run once an activity is attached, before the permission, file and media helpers are used.
 * Export names and paths are also built here.
 */
package quateza.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;

import books.AudioSources;
import books.Book;
import books.ChapterAudio;
import books.Library;
import books.AppConfig;
import books.Reference;
import common.DeviceUtils;
import common.PermissionHelper;
import dialogs.AppDialog;
import dialogs.DialogInfo;
import helper.FileHelper;
import helper.FileManager;
import helper.FontManager;
import helper.GraphicsUtils;
import helper.MediaProcessor;
import helper.TextRenderer;
import model.AppProperties;
import model.MediaFileType;
import progress.DownloadProgressHandler;
import quateza.R;
import requests.AudioRequest;
import util.DownloadInfo;
import util.StringUtils;
import views.AudioAvailabilityListener;

/**
 * Base of the app's fragments: reaches the host activity, the library and the helpers, shows
 * dialogs and messages, and finds or downloads chapter audio.
 */
public abstract class BaseFragment extends Fragment {
	/**
	 * Settings key prefix of an audio source's base address; a setting overrides app.json.
	 */
	static final String SETTING_AUDIO_SOURCE = "audio-source-";
	/**
	 * Read with false as the default, so the user is asked until this setting is stored as true.
	 */
	static final String SETTING_DOWNLOAD_WITHOUT_ASKING = "audio-download-without-asking";

	/**
	 * These two are created with the fragment. The helpers below stay null until initialize runs.
	 */
	private final FontManager fontManager = new FontManager();
	private final TextRenderer textRenderer = new TextRenderer();
	private PermissionHelper permissions;
	private FileManager fileManager;
	private MediaProcessor mediaProcessor;
	/**
	 * At most one dialog is held; showDialog dismisses the previous one first.
	 */
	private AppDialog dialog;
	/**
	 * Set by checkAudio when a file is not local, and kept until a later check replaces it.
	 */
	private ChapterAudio missingAudio;

	public abstract int getFragmentId();

	/**
	 * Empty hook: unless a subclass overrides it, downloadAudioFile does nothing for a file that
	 * is not yet local.
	 */
	protected void startDownloadTask(DownloadInfo info, String filePath, DownloadProgressHandler handler)
	{
	}

	/**
	 * Empty hook, called by downloadAudioFile when the file is already in the audio folder.
	 */
	protected void onDownloadResult(AudioRequest request, boolean generateTimings, DownloadProgressHandler handler)
	{
	}

	/**
	 * Creates the helpers that need the activity.
	 */
	protected void initialize()
	{
		permissions = new PermissionHelper(getActivity());
		fileManager = new FileManager(getActivity());
		// MediaProcessor gets the same download folder that getAudioFile uses, so both look for
		// audio in one place.
		mediaProcessor = new MediaProcessor(getMediaLibrary().getDownloadManager().getDirectory());
	}

	/**
	 * The host must be a MainActivity, or this cast throws ClassCastException.
	 */
	public MainActivity getMainActivity() { return (MainActivity) getActivity(); }
	public MainActivity getBaseActivity() { return getMainActivity(); }
	public Library getLibrary() { return getMainActivity().getLibrary(); }
	public Library getMediaLibrary() { return getLibrary(); }
	public AppConfig getAppConfig() { return getLibrary().getConfig(); }
	public AppProperties getProperties() { return getAppConfig().getProperties(); }
	public AudioSources getAudioSources() { return getAppConfig().getAudioSources(); }
	public FontManager getFontManager() { return fontManager; }
	public TextRenderer getTextRenderer() { return textRenderer; }
	public MediaProcessor getMediaProcessor() { return mediaProcessor; }
	public FileManager getFileManager() { return fileManager; }
	public PermissionHelper getPermissions() { return permissions; }
	public Context getAppContext() { return requireContext().getApplicationContext(); }
	public Context getAssetContext() { return getAppContext(); }

	public SharedPreferences getAppSettings()
	{
		// A private preferences file that also holds the audio source overrides and the
		// download-without-asking flag.
		return requireContext().getSharedPreferences("app-settings", Context.MODE_PRIVATE);
	}

	public int dpToPx(int dp)
	{
		// Rounds to the nearest pixel: 16 dp at a density of 2.75 gives 44.
		return GraphicsUtils.dpToPx(requireContext(), dp);
	}

	public int getScreenWidth()
	{
		return getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight()
	{
		return getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * The string resource of that name, or the key itself when there is none.
	 */
	public String getLocalString(String key)
	{
		// getIdentifier returns 0 when no string has this name, and that case falls back to the
		// key.
		int id = getResources().getIdentifier(key, "string", requireContext().getPackageName());
		return id != 0 ? getString(id) : key;
	}

	public boolean isActive()
	{
		return isAdded() && !isDetached() && getActivity() != null;
	}

	public void showDialog(DialogInfo info)
	{
		dismissDialog();
		dialog = new AppDialog(getActivity(), info);
		dialog.show();
	}

	public void showProgressDialog(DialogInfo info)
	{
		showDialog(info);
	}

	public void dismissDialog()
	{
		if(dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	public void showMessage(String message)
	{
		Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
	}

	public void showDownloadFailure(String fileName)
	{
		showMessage(getString(R.string.Audio_Download_Failed, fileName));
	}

	public boolean canDownloadWithoutAsking()
	{
		return getAppSettings().getBoolean(SETTING_DOWNLOAD_WITHOUT_ASKING, false);
	}

	private String getSourceUrl(String sourceId)
	{
		// A stored setting wins. Without one, the base URL comes from the app config's audio
		// sources.
		return getAppSettings().getString(SETTING_AUDIO_SOURCE + sourceId,
				getAudioSources().getBaseUrl(sourceId));
	}

	private File getAudioFile(String fileName)
	{
		return new File(getMediaLibrary().getDownloadManager().getDirectory(), fileName);
	}

	/**
	 * Tells the listener whether the audio is in the audio folder, can be downloaded from its
	 * source, or cannot be had.
	 */
	public void checkAudio(ChapterAudio audio, AudioAvailabilityListener listener)
	{
		DownloadProgressHandler download = new DownloadProgressHandler(audio);
		// An empty path means the file is not in the download folder.
		String path = getMediaLibrary().getDownloadManager().getDownloadedFilePath(download, null);
		if(StringUtils.isNotEmpty(path))
		{
			// The local path is stored on the audio object, so later steps can read it from there.
			audio.setLocalPath(path);
			listener.onAudioAvailable(download);
		}
		else
		{
			missingAudio = audio;
			// A non-empty source URL means the file can be fetched. Without one, the audio is
			// reported missing.
			if(StringUtils.isNotEmpty(getSourceUrl(audio.getSource())))
				listener.onDownloadRequired(download);
			else
				listener.onAudioMissing(download);
		}
	}

	/**
	 * The audio last reported as not on the device, when the book holds it and its source is one
	 * of the sources.
	 */
	public ChapterAudio findAudio(Book book, AudioSources sources)
	{
		// The remembered audio is returned only if the given book holds it and the given sources
		// include its source. Any other case, including no earlier miss, gives null.
		if(missingAudio != null && book != null && book.hasAudio(missingAudio) &&
				sources.contains(missingAudio.getSource()))
			return missingAudio;
		return null;
	}

	public void downloadAudioFile(AudioRequest request, boolean generateTimings, DownloadProgressHandler handler)
	{
		String fileName = request.getAudioFile().getFileName();
		// A file already in the folder skips the download entirely.
		if(getAudioFile(fileName).isFile())
		{
			onDownloadResult(request, generateTimings, handler);
		}
		else
		{
			// The file name is appended to the base URL with no separator, so the base must end
			// with one.
			DownloadInfo info = new DownloadInfo(
					getSourceUrl(request.getAudioFile().getSource()) + fileName, fileName);
			// The download target is the same folder-based path that the check above looks at.
			startDownloadTask(info, getDownloadFilePath(info), handler);
		}
	}

	public String getDownloadUrl(DownloadInfo info)
	{
		return info.getUrl();
	}

	public String getDownloadFilePath(DownloadInfo info)
	{
		return getAudioFile(info.getFileName()).getAbsolutePath();
	}

	public void handleDownloadResult(AudioRequest request, boolean generateTimings, DownloadProgressHandler handler)
	{
		// Always reports a failure and closes any open dialog.
		dismissDialog();
		showDownloadFailure(request.getAudioFile().getFileName());
	}

	public MediaFileType getMediaFileType(ChapterAudio audio)
	{
		// Lowercased first, so ".MP3" also counts as MP3.
		String name = audio.getFileName().toLowerCase();
		if(name.endsWith(".mp3"))
			return MediaFileType.MP3;
		return name.endsWith(".m4a") ? MediaFileType.M4A : MediaFileType.OTHER;
	}

	/**
	 * A file name from the reference, such as QuateZa-JHN-3-16-17, or the app name alone.
	 */
	public String getExportFileName(Reference reference)
	{
		String name = getLibrary().getAppName();
		// The app name alone is returned unchanged. Only the longer name goes through the
		// character filter below.
		if(reference == null || StringUtils.isEmpty(reference.getBookId()))
			return name;
		name += "-" + reference.getBookId() + "-" + reference.getChapter();
		if(StringUtils.isNotEmpty(reference.getVerses()))
			name += "-" + reference.getVerses();
		// Any character other than a letter, digit, underscore or hyphen becomes an underscore.
		// Verses "16,17" of chapter 3 give, for example, "QuateZa-JHN-3-16_17".
		return name.replaceAll("[^A-Za-z0-9_-]", "_");
	}

	/**
	 * Where an export is written first: the temp folder when it then goes into the MediaStore,
	 * else the app's folder of the public pictures or movies directory.
	 */
	public String getExportFilePath(Reference reference, String extension)
	{
		String fileName = getExportFileName(reference) + "." + extension;
		String folder = getTempDirectory();
		// Without the MediaStore, the file is written directly into an app-named subfolder of a
		// public directory.
		if(!DeviceUtils.usesMediaStore())
		{
			// FileManager picks the public directory from the file name.
			folder = FileHelper.combine(android.os.Environment.getExternalStoragePublicDirectory(
					getFileManager().getPublicDirectory(fileName)).getAbsolutePath(),
					getLibrary().getAppName());
		}
		return FileHelper.combine(folder, fileName);
	}

	public String getTempDirectory()
	{
		// prepare runs first, so that the temp folder is set up before its path is returned.
		getFileManager().prepare();
		return getFileManager().getTempDirectory().getAbsolutePath();
	}

	public void logShare(String type, Reference reference)
	{
		// The reference must not be null, or toReferenceString throws.
		Log.i("Share", type + " " + reference.toReferenceString());
	}
}
