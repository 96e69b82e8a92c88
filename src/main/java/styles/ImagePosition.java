package styles;

import java.util.Locale;

import util.Coordinates;

/**
 * Where a mark such as the watermark sits on the image: a corner, the middle of an edge or the
 * centre.
 */
public enum ImagePosition {
	/**
	 * column and row are each 0, 1 or 2: left or top, middle, right or bottom.
	 */
	TOP_LEFT(0, 0), TOP(1, 0), TOP_RIGHT(2, 0),
	LEFT(0, 1), CENTER(1, 1), RIGHT(2, 1),
	BOTTOM_LEFT(0, 2), BOTTOM(1, 2), BOTTOM_RIGHT(2, 2);

	private final int column;
	private final int row;

	ImagePosition(int column, int row)
	{
		this.column = column;
		this.row = row;
	}

	/**
	 * Reads values such as "bottom-right"; an unknown or missing value gives BOTTOM_RIGHT.
	 */
	public static ImagePosition fromString(String s)
	{
		if(s != null)
		{
			try
			{
				// Surrounding spaces and case are ignored and hyphens read as underscores, so
				// "bottom-right" and "BOTTOM_RIGHT" both parse.
				return valueOf(s.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
			}
			catch(IllegalArgumentException e)
			{
				// Falls through to the default
			}
		}
		return BOTTOM_RIGHT;
	}

	/**
	 * The top-left corner of a mark of the given size placed at pos, the margin away from the
	 * image's edges.
	 */
	public static Coordinates getOrigin(ImagePosition pos, int width, int height, int markWidth,
			int markHeight, int margin)
	{
		// Spreads the room left inside the margins by column/2 and row/2. Width 1000, mark 200,
		// margin 20: right gives 20 + 760 = 780, middle 20 + 380 = 400.
		return new Coordinates(margin + (width - markWidth - 2 * margin) * pos.column / 2,
				margin + (height - markHeight - 2 * margin) * pos.row / 2);
	}
}
