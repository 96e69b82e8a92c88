package styles;

/**
 * The color themes and the one in use.
 */
public class Styles {
	private final Colors colors = new Colors();
	/**
	 * Null until setColorTheme is called.
	 */
	private String colorTheme;

	public Colors getColors() { return colors; }
	public String getColorTheme() { return colorTheme; }
	public void setColorTheme(String colorTheme) { this.colorTheme = colorTheme; }
}
