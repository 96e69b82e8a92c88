package model;

/**
 * An image file in the app's assets.
 */
public class ImageItem {
	private final String filename;

	public ImageItem(String filename)
	{
		this.filename = filename;
	}

	public String getFilename() { return filename; }
}
