package telnolor.osgi;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host server's ModulesManager, the OSGi service with which bundles register
 * their classes. Registered classes become active on update(), which logs the active set.
 */
public class ModulesManager {

	private static final Logger LOG = Logger.getLogger(ModulesManager.class.getName());

	private final Set<Class<?>> registered = new LinkedHashSet<>();
	private volatile Set<Class<?>> active = Collections.emptySet();

	public synchronized void registerClass(Class<?> cls) {
		registered.add(cls);
	}

	public synchronized void unregisterClass(Class<?> cls) {
		registered.remove(cls);
	}

	public synchronized void update() {
		active = Collections.unmodifiableSet(new LinkedHashSet<>(registered));
		LOG.log(Level.INFO, "Active modules: {0}", active);
	}

	public Set<Class<?>> getActiveClasses() {
		return active;
	}
}
