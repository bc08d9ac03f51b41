package telnolor.licence;

import java.util.Map;

/**
 * Stand-in for the host server's Licence: the properties of a licence that the host has already
 * checked, as it hands them over. It checks nothing itself.
 */
public class Licence {

	private final Map<String, String> properties;

	public Licence(Map<String, String> properties) {
		this.properties = properties;
	}

	public String getPropertyAsString(String name) {
		return properties.get(name);
	}

	public Integer getPropertyAsInteger(String name) {
		String value = properties.get(name);
		return value == null ? null : Integer.valueOf(value);
	}
}
