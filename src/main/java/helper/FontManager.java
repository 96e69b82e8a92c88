package helper;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import books.Library;
import styles.FontList;

/**
 * Loads the fonts of the library from the assets, each once for the app, and keeps them by name.
 */
public class FontManager {
	/**
	 * Static, so the typefaces are shared by every instance and kept for the life of the process.
	 */
	private static final Map<String, FontInfo> fonts = new HashMap<>();

	/**
	 * The font of that name, or the library's default font when the name is unknown or null.
	 */
	public FontInfo getFont(Context context, Library library, String name)
	{
		FontList list = library.getConfig().getFonts();
		FontList.Font font = list.getFont(name);
		if(font == null)
			font = list.getDefault();
		// Cached under the resolved font's name, so all unknown names share the default font's
		// entry.
		FontInfo info = fonts.get(font.getName());
		if(info == null)
		{
			info = new FontInfo(font.getName(),
					Typeface.createFromAsset(context.getAssets(), font.getFile()));
			fonts.put(font.getName(), info);
		}
		return info;
	}
}
