package styles;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of fonts by name, each with its file in the assets where the library gives one.
 */
public class FontList {
	/**
	 * Kept in insertion order; the first font added is the default.
	 */
	private final List<Font> fonts = new ArrayList<>();

	public static class Font {
		private final String name;
		private final String file;

		public Font(String name, String file)
		{
			this.name = name;
			this.file = file;
		}

		public String getName() { return name; }
		public String getFile() { return file; }
	}

	public void add(Font font)
	{
		fonts.add(font);
	}

	/**
	 * A new list of the names in order, so changing it leaves the fonts as they are.
	 */
	public List<String> getFonts()
	{
		List<String> names = new ArrayList<>();
		for(Font f : fonts)
			names.add(f.getName());
		return names;
	}

	/**
	 * The first font whose name matches exactly, case included; null when there is none or the
	 * name is null.
	 */
	public Font getFont(String name)
	{
		for(Font f : fonts)
		{
			if(f.getName().equals(name))
				return f;
		}
		return null;
	}

	public Font getDefault()
	{
		return fonts.isEmpty() ? null : fonts.get(0);
	}

	public int count()
	{
		return fonts.size();
	}
}
