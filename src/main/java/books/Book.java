/*
 * A book with its id, display name, optional font and numbered chapters, which Library fills while
 * reading app.json.
 */
package books;

import java.util.HashMap;
import java.util.Map;

public class Book {
	private final String id;
	private final String name;
	private final String font;
	final Map<Integer, Chapter> chapters = new HashMap<>();

	public Book(String id, String name, String font)
	{
		this.id = id;
		this.name = name;
		this.font = font;
	}

	public String getId() { return id; }
	public String getName() { return name; }
	public String getFont() { return font; }

	public Chapter getChapter(int number)
	{
		return chapters.get(number);
	}

	public boolean hasAudio(ChapterAudio audio)
	{
		for(Chapter c : chapters.values())
		{
			// Compares by identity, so only the very ChapterAudio object held by a chapter
			// matches.
			if(c.getAudio() == audio)
				return true;
		}
		return false;
	}
}
