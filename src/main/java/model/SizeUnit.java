package model;

/**
 * Units of the text model's sizes.
 */
public enum SizeUnit {
	/**
	 * The only unit; the setters that take it store the number unchanged.
	 */
	PERCENT
}
