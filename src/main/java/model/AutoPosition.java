package model;

/**
 * Vertical placement of the text block: centred, or at the model's top.
 */
public enum AutoPosition {
	/**
	 * With CENTER, each draw recomputes the model's top and stores it.
	 */
	CENTER, NONE
}
