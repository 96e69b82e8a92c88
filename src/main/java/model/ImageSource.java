package model;

/**
 * Where a background image comes from.
 */
public enum ImageSource {
	/**
	 * ASSETS is a TextModel's default background source.
	 */
	ASSETS, STORAGE
}
