/*
 * An immutable pixel position, returned for example by ImagePosition.getOrigin.
 */
package util;

/**
 * A point in pixels.
 */
public class Coordinates {
	private final int x;
	private final int y;

	public Coordinates(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public int getX() { return x; }
	public int getY() { return y; }
}
