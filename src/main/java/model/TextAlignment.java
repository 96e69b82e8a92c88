package model;

/**
 * Horizontal alignment of the text.
 */
public enum TextAlignment {
	/**
	 * The renderer draws LEFT and RIGHT as such, and anything else centred.
	 */
	LEFT, CENTER, RIGHT
}
