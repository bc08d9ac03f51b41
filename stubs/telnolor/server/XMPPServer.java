package telnolor.server;

import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

import telnolor.acs.Activator;
import telnolor.osgi.ModulesManager;

/**
 * Stand-in for the host server that loads this plug-in: it holds the host's components, and its
 * main starts the plug-in's Activator in an OSGi framework (Apache Felix) beside a ModulesManager
 * service until standard input ends.
 */
public class XMPPServer {

	private static final Map<Class<?>, Object> components = new ConcurrentHashMap<>();

	public static Object getComponent(Class<?> cls) {
		return components.get(cls);
	}

	public static void setComponent(Class<?> cls, Object component) {
		if (component == null) {
			components.remove(cls);
		} else {
			components.put(cls, component);
		}
	}

	public static void main(String[] args) throws Exception {
		Map<String, Object> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		config.put("felix.systembundle.activators", Collections.singletonList(new Activator()));
		Felix felix = new Felix(config);
		felix.start();
		ServiceRegistration<?> modulesManager = felix.getBundleContext()
				.registerService(ModulesManager.class.getName(), new ModulesManager(), null);
		while (System.in.read() != -1) {
		}
		modulesManager.unregister();
		felix.stop();
		felix.waitForStop(0);
	}
}
