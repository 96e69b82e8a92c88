package books;

import java.util.HashSet;
import java.util.Set;

/**
 * The features a collection turns on.
 */
public class Features {
	/**
	 * Names from the collection's "features" array. When the array is absent, no feature is on.
	 */
	final Set<String> enabled = new HashSet<>();

	public boolean isEnabled(String name)
	{
		return enabled.contains(name);
	}
}
