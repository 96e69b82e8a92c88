package model;

import java.util.HashMap;
import java.util.Map;

/**
 * The image lists of the app configuration by name ("background", "watermark").
 */
public class ImageLibrary {
	private final Map<String, ImageList> lists = new HashMap<>();

	/**
	 * Never null: an unknown name gets a new empty list, kept for later calls.
	 */
	public ImageList getImages(String name)
	{
		ImageList list = lists.get(name);
		if(list == null)
		{
			list = new ImageList();
			lists.put(name, list);
		}
		return list;
	}
}
