package net.galnoren;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key/value pairs that go with an error report (core screens).
 */
public class Parameters {
	private final Map<String, String> _values = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		_values.put(key, value);
	}

	@Override
	public String toString() {
		return _values.toString();
	}
}
