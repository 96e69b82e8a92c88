/*
 * Builds the whole library once. load reads assets/app.json into a string, read copies its parts
 * into the AppConfig, and readCollection builds each book collection with its features, fonts,
 * books and chapters. Required keys are read with get methods, so a missing one throws a
 * JSONException, which load turns into an IllegalStateException; optional keys use opt methods.
 * Later calls only look things up in the maps built here.
 */
package books;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import download.AudioDownloadManager;
import model.ImageItem;
import styles.FontList;
import styles.Styles;

/**
 * The app's library: its configuration and book collections, read once from assets/app.json.
 */
public class Library {
	private final AppConfig config = new AppConfig();
	private final Map<String, BookCollection> collections = new LinkedHashMap<>();
	private final AudioDownloadManager downloadManager;
	private String appName;

	private Library(File audioDirectory)
	{
		downloadManager = new AudioDownloadManager(audioDirectory);
	}

	public static Library load(Context context)
	{
		Library library = new Library(new File(context.getFilesDir(), "audio"));
		try (InputStream in = context.getAssets().open("app.json")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the loop. The bytes are decoded
			// as UTF-8 only after all of them are in, so a character split across two buffers
			// stays whole.
			while((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			library.read(new JSONObject(out.toString("UTF-8")));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("app.json cannot be read", e);
		}
		return library;
	}

	private void read(JSONObject json) throws JSONException
	{
		appName = json.getString("name");
		// A missing download-timeout means 30000 ms.
		config.downloadTimeout = json.optLong("download-timeout", 30000);
		config.styles.setColorTheme(json.getString("color-theme"));
		JSONObject themes = json.getJSONObject("colors");
		for(Iterator<String> t = themes.keys(); t.hasNext(); )
		{
			String theme = t.next();
			for(Map.Entry<String, String> e : strings(themes.getJSONObject(theme)).entrySet())
				config.styles.getColors().put(theme, e.getKey(), e.getValue());
		}
		JSONObject styleSections = json.getJSONObject("styles");
		for(Iterator<String> s = styleSections.keys(); s.hasNext(); )
		{
			String section = s.next();
			config.styleValues.put(section, strings(styleSections.getJSONObject(section)));
		}
		for(Map.Entry<String, String> e : strings(json.getJSONObject("properties")).entrySet())
			config.properties.put(e.getKey(), e.getValue());
		// Fonts are read before the collections because readCollection looks collection fonts up
		// by name in this list.
		JSONArray fonts = json.getJSONArray("fonts");
		for(int i = 0; i < fonts.length(); i++)
		{
			JSONObject font = fonts.getJSONObject(i);
			config.fonts.add(new FontList.Font(font.getString("name"), font.getString("file")));
		}
		JSONObject images = json.getJSONObject("images");
		for(Iterator<String> l = images.keys(); l.hasNext(); )
		{
			String list = l.next();
			JSONArray files = images.getJSONArray(list);
			for(int i = 0; i < files.length(); i++)
				config.imageLibrary.getImages(list).add(new ImageItem(files.getString(i)));
		}
		config.audioSources.baseUrls.putAll(strings(json.getJSONObject("audio-sources")));
		JSONArray cols = json.getJSONArray("collections");
		for(int i = 0; i < cols.length(); i++)
			readCollection(cols.getJSONObject(i));
	}

	private void readCollection(JSONObject json) throws JSONException
	{
		BookCollection collection = new BookCollection(json.getString("id"));
		JSONArray features = json.optJSONArray("features");
		for(int i = 0; features != null && i < features.length(); i++)
			collection.getFeatures().enabled.add(features.getString(i));
		JSONArray fonts = json.optJSONArray("fonts");
		if(fonts != null)
		{
			collection.fontList = new FontList();
			for(int i = 0; i < fonts.length(); i++)
				collection.fontList.add(config.fonts.getFont(fonts.getString(i)));
		}
		JSONArray books = json.getJSONArray("books");
		for(int i = 0; i < books.length(); i++)
		{
			JSONObject b = books.getJSONObject(i);
			Book book = new Book(b.getString("id"), b.getString("name"), b.optString("font", null));
			JSONObject chapters = b.optJSONObject("chapters");
			// A book without chapters gets none. Chapter keys must be integer strings, since
			// Integer.parseInt throws a NumberFormatException, which load does not catch.
			for(Iterator<String> c = chapters != null ? chapters.keys() : null; c != null && c.hasNext(); )
			{
				String number = c.next();
				JSONObject audio = chapters.getJSONObject(number).optJSONObject("audio");
				// A chapter without an audio object still gets a Chapter, with null audio.
				book.chapters.put(Integer.parseInt(number), new Chapter(audio == null ? null :
						new ChapterAudio(audio.getString("file"), audio.getString("source"))));
			}
			// A later book with the same id replaces the earlier one and keeps the earlier one's
			// place in iteration order.
			collection.books.put(book.getId(), book);
		}
		collections.put(collection.getId(), collection);
	}

	private static Map<String, String> strings(JSONObject json) throws JSONException
	{
		// The LinkedHashMap keeps the key order that keys() gives.
		Map<String, String> values = new LinkedHashMap<>();
		for(Iterator<String> k = json.keys(); k.hasNext(); )
		{
			String key = k.next();
			values.put(key, json.getString(key));
		}
		return values;
	}

	public BookCollection getBookCollection(String id)
	{
		// A null id gives null without touching the map.
		return id != null ? collections.get(id) : null;
	}

	/**
	 * The text that goes with a shared passage: the book name, chapter and verses, such as
	 * "John 3:16-17", or the app name without a known book.
	 */
	public String getShareText(Reference reference)
	{
		BookCollection collection = getBookCollection(reference.getCollectionId());
		Book book = collection != null ? collection.getBook(reference.getBookId()) : null;
		if(book == null)
			return appName;
		// The chapter is always printed, even 0. For C01.JHN.3 and a book named John the text is
		// "John 3", and verses 16-17 add ":16-17".
		String text = book.getName() + " " + reference.getChapter();
		return reference.getVerses() != null ? text + ":" + reference.getVerses() : text;
	}

	public String getAppName() { return appName; }
	public AppConfig getConfig() { return config; }
	public Styles getStyles() { return config.getStyles(); }
	public AudioDownloadManager getDownloadManager() { return downloadManager; }
}
