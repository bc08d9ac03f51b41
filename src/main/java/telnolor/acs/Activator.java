/*
 * Registers the OnlineUsersCachingStrategy class with a ModulesManager OSGi service while both
 * this bundle and that service are active. start looks the service up directly and also subscribes
 * to its events; serviceChanged and stop release it again. All three run under the activator's own
 * lock, so the held reference, manager and strategy class change together. A manager already found
 * in start makes later REGISTERED events be ignored, so the class is registered once per held
 * service.
 */
package telnolor.acs;

import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

import telnolor.osgi.ModulesManager;
import telnolor.server.cluster.strategy.OnlineUsersCachingStrategy;

public class Activator
		implements BundleActivator, ServiceListener {

	private static final Logger LOG = Logger.getLogger(Activator.class.getCanonicalName());

	private BundleContext bundleContext = null;
	private Class<OnlineUsersCachingStrategy> strategyClass = null;
	private ModulesManager modulesManager = null;
	private ServiceReference serviceRef = null;

	public Activator() {
	}

	@Override
	public synchronized void serviceChanged(ServiceEvent event) {
		// Only the first manager seen is used; further REGISTERED events are ignored while a
		// reference is held.
		if (ServiceEvent.REGISTERED == event.getType()) {
			if (serviceRef == null) {
				serviceRef = event.getServiceReference();
				modulesManager = (ModulesManager) bundleContext.getService(serviceRef);

				registerStrategy();
			}
		} else if (ServiceEvent.UNREGISTERING == event.getType()) {
			// This is an identity check: the event must concern the exact service being held,
			// otherwise unregistering some other manager would drop ours.
			if (serviceRef == event.getServiceReference()) {
				// The strategy is unregistered while the manager is still obtained, before
				// ungetService releases it.
				unregisterStrategy();

				bundleContext.ungetService(serviceRef);
				modulesManager = null;
				serviceRef = null;
			}
		}
	}

	@Override
	public void start(BundleContext context)
			throws Exception {
		synchronized (this) {
			bundleContext = context;
			strategyClass = OnlineUsersCachingStrategy.class;
			// Listening starts before the lookup so that a registration in between is not lost;
			// that callback waits for this lock and then finds serviceRef already set.
			context.addServiceListener(this, "(&(objectClass=" + ModulesManager.class.getName() + "))");
			serviceRef = context.getServiceReference(ModulesManager.class.getName());

			if (serviceRef != null) {
				modulesManager = (ModulesManager) context.getService(serviceRef);

				registerStrategy();
			}

		}
	}

	@Override
	public void stop(BundleContext context)
			throws Exception {
		synchronized (this) {
			if (modulesManager != null) {
				unregisterStrategy();

				bundleContext.ungetService(serviceRef);
				modulesManager = null;
				serviceRef = null;
			}
			strategyClass = null;
		}
	}

	private void registerStrategy() {
		if (modulesManager != null) {
			modulesManager.registerClass(strategyClass);
			modulesManager.update();
		}
	}

	private void unregisterStrategy() {
		if (modulesManager != null) {
			modulesManager.unregisterClass(strategyClass);
			modulesManager.update();
		}

	}

	
}
