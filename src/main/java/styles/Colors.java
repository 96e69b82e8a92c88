package styles;

import java.util.HashMap;
import java.util.Map;

/**
 * Named colors for each color theme.
 */
public class Colors {
	/**
	 * Theme name to color name to color text; a theme's inner map is created by its first put.
	 */
	final Map<String, Map<String, String>> themes = new HashMap<>();

	public void put(String theme, String name, String color)
	{
		if(!themes.containsKey(theme))
			themes.put(theme, new HashMap<String, String>());
		// A later put with the same theme and name replaces the earlier color.
		themes.get(theme).put(name, color);
	}

	/**
	 * The color as text, or null when the theme does not name it.
	 */
	public String getColor(String name, String theme)
	{
		Map<String, String> colors = themes.get(theme);
		return colors != null ? colors.get(name) : null;
	}
}
