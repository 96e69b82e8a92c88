package model;

/**
 * Effect drawn behind the text.
 */
public enum TextEffect {
	/**
	 * SHADOW is a dark offset shadow; GLOW spreads the contrast colour evenly around the text.
	 */
	NONE, SHADOW, GLOW
}
