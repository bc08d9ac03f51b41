/*
 * Starts an Apache Felix framework whose system bundle runs the plug-in's Activator. It then
 * registers two ModulesManager services and checks that only the first one gets
 * OnlineUsersCachingStrategy as active. Unregistering that manager should clear it, and a fresh
 * Activator started after a manager already exists should pick it up, then drop the class on stop.
 */
package telnolor.acs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

import telnolor.osgi.ModulesManager;
import telnolor.server.cluster.strategy.OnlineUsersCachingStrategy;

public class ActivatorTest {

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Test
	public void registersTheStrategyWithTheTrackedModulesManager() throws Exception {
		Map<String, Object> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, storage.getRoot().getPath());
		// Felix runs the activators listed under this key as part of the system bundle, so
		// felix.start() also starts this Activator without any bundle jar.
		config.put("felix.systembundle.activators", Collections.singletonList(new Activator()));
		Felix felix = new Felix(config);
		felix.start();
		try {
			BundleContext context = felix.getBundleContext();
			ModulesManager tracked = new ModulesManager();
			ModulesManager other = new ModulesManager();
			ServiceRegistration<?> trackedReg = context.registerService(ModulesManager.class.getName(), tracked, null);
			context.registerService(ModulesManager.class.getName(), other, null);
			// ModulesManager changes its active set only in update(), so this also requires the
			// activator to call update() after registering the class.
			assertEquals(Collections.singleton(OnlineUsersCachingStrategy.class), tracked.getActiveClasses());
			assertTrue(other.getActiveClasses().isEmpty());

			trackedReg.unregister();
			assertTrue(tracked.getActiveClasses().isEmpty());

			// a ModulesManager already registered is found at start
			Activator activator = new Activator();
			activator.start(context);
			assertEquals(Collections.singleton(OnlineUsersCachingStrategy.class), other.getActiveClasses());
			activator.stop(context);
			assertTrue(other.getActiveClasses().isEmpty());
		} finally {
			felix.stop();
			felix.waitForStop(0);
		}
	}
}
