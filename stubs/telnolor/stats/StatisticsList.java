package telnolor.stats;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host server's list of statistics, each under its full name, such as
 * sess-man/Open user connections[I].
 */
public class StatisticsList {

	private final Map<String, Object> values = new ConcurrentHashMap<>();

	public void add(String name, Object value) {
		values.put(name, value);
	}

	public Object getValue(String name) {
		return values.get(name);
	}

	public Collection<?> getCollectionValue(String name) {
		Object value = values.get(name);
		return value instanceof Collection ? (Collection<?>) value : null;
	}
}
