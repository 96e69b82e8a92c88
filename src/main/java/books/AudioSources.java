package books;

import java.util.HashMap;
import java.util.Map;

/**
 * Audio sources by id, each with the base address its files are downloaded from.
 */
public class AudioSources {
	/**
	 * Source id to base URL, filled from the "audio-sources" object of app.json.
	 */
	final Map<String, String> baseUrls = new HashMap<>();

	public boolean contains(String id)
	{
		return baseUrls.containsKey(id);
	}

	public String getBaseUrl(String id)
	{
		return baseUrls.get(id);
	}
}
