package net.galnoren;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key/value pairs that go with an error report of the tweecha2 screens.
 */
public class LogParams {
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public LogParams put(String key, Object value) {
		values.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
