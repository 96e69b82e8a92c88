package helper;

import android.graphics.Typeface;

/**
 * A font loaded from the assets: its name and typeface.
 */
public class FontInfo {
	/**
	 * The configured name, which FontManager also uses as the cache key.
	 */
	private final String name;
	private final Typeface typeface;

	public FontInfo(String name, Typeface typeface)
	{
		this.name = name;
		this.typeface = typeface;
	}

	public String getName() { return name; }
	public Typeface getTypeface() { return typeface; }
}
