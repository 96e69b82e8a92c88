package model;

import java.util.HashMap;
import java.util.Map;

/**
 * Named property values from the app configuration.
 */
public class AppProperties {
	private final Map<String, String> values = new HashMap<>();

	public void put(String name, String value)
	{
		values.put(name, value);
	}

	public String getString(String name)
	{
		return values.get(name);
	}

	/**
	 * The value as a whole number, or 0 when it is missing or not a number.
	 */
	public int getInt(String name)
	{
		try {
			// A missing name and a non-number both give 0; spaces are trimmed, so " 12 " gives 12.
			return Integer.parseInt(values.get(name).trim());
		} catch (NullPointerException | NumberFormatException e) {
			return 0;
		}
	}
}
