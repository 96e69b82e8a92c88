package books;

import java.util.HashMap;
import java.util.Map;

import model.AppProperties;
import model.ImageLibrary;
import styles.FontList;
import styles.Styles;

/**
 * The app configuration read from app.json.
 */
public class AppConfig {
	/**
	 * Style values by section and then by name. Each section keeps the order of its values in
	 * app.json.
	 */
	final Map<String, Map<String, String>> styleValues = new HashMap<>();
	final AppProperties properties = new AppProperties();
	final ImageLibrary imageLibrary = new ImageLibrary();
	final FontList fonts = new FontList();
	final AudioSources audioSources = new AudioSources();
	final Styles styles = new Styles();
	/**
	 * Set from "download-timeout", or 30000 when that key is absent.
	 */
	long downloadTimeout;

	/**
	 * A value of a style section, such as "font-weight" of "ui.text-on-image", or null.
	 */
	public String getStyleValue(String section, String name)
	{
		Map<String, String> values = styleValues.get(section);
		return values != null ? values.get(name) : null;
	}

	/**
	 * Colors are looked up in the same sections as the other style values.
	 */
	public String getColorValue(String section, String name)
	{
		return getStyleValue(section, name);
	}

	public AppProperties getProperties() { return properties; }
	public ImageLibrary getImageLibrary() { return imageLibrary; }
	public FontList getFonts() { return fonts; }
	public AudioSources getAudioSources() { return audioSources; }
	public Styles getStyles() { return styles; }

	/**
	 * Milliseconds a download may wait for the server.
	 */
	public long getDownloadTimeout() { return downloadTimeout; }
}
