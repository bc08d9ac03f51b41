/*
 * Drives LicenceCheckerUpdateCallbackImplACS through the static components of XMPPServer. Its
 * report and metrics are checked as statistics are added and removed. Its licence check is tested
 * against limits, daily maxima and the served virtual hosts.
 */
package telnolor.licence.callbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import telnolor.licence.Licence;
import telnolor.server.XMPPServer;
import telnolor.server.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.stats.MaxDailyCounterQueue;
import telnolor.stats.StatisticsCollector;
import telnolor.stats.StatisticsList;
import telnolor.vhosts.VHostItem;
import telnolor.vhosts.VHostManager;

public class LicenceCheckerUpdateCallbackImplACSTest {

	private final LicenceCheckerUpdateCallbackImplACS callback =
			new LicenceCheckerUpdateCallbackImplACS("acs", new OnlineUsersCachingStrategy());

	@After
	public void removeComponents() {
		// XMPPServer keeps its components in a static map, and setComponent with null removes the
		// entry, so no test inherits another's components.
		XMPPServer.setComponent(StatisticsCollector.class, null);
		XMPPServer.setComponent(VHostManager.class, null);
	}

	private static StatisticsList collectStats() {
		StatisticsCollector collector = new StatisticsCollector();
		// The list returned is the registered collector's own, so values added to it later are
		// seen by the callback.
		XMPPServer.setComponent(StatisticsCollector.class, collector);
		return collector.getAllStats();
	}

	private static MaxDailyCounterQueue queue(Integer... counts) {
		MaxDailyCounterQueue queue = new MaxDailyCounterQueue();
		queue.addAll(Arrays.asList(counts));
		return queue;
	}

	private static void addMaxima(StatisticsList stats) {
		// The highest daily maxima are 9 users (of 5, 9 and 7) and 2 nodes (of 2 and 1).
		stats.add("sess-man/strategy/OnlineUsersCachingStrategy/Max daily users connections count last month (whole cluster)[C]", queue(5, 9, 7));
		stats.add("cl-comp/Max daily cluster nodes count in last month[C]", queue(2, 1));
	}

	private void assertReport(String activeUsers, String clusterNodesCount) {
		assertEquals("<acs><activeUsers>" + activeUsers + "</activeUsers><clusterNodesCount>" + clusterNodesCount +
				"</clusterNodesCount></acs>", callback.getComponentAdditionalData().toString());
		Map<String, String> metrics = callback.getServerVerifiableMetrics().get();
		assertEquals(activeUsers, metrics.get("online-users-count"));
		assertEquals(clusterNodesCount, metrics.get("cluster-nodes-count"));
	}

	@Test
	public void reportsMaximaElseCurrentCountsElseMissingValues() {
		StatisticsList stats = collectStats();
		stats.add("sess-man/strategy/OnlineUsersCachingStrategy/Cached connections[I]", 4);
		stats.add("sess-man/Open user connections[I]", 6);
		stats.add("cl-comp/Known cluster nodes[I]", 3);
		// Without maxima the current counts are used: 4 cached plus 6 open connections give 10
		// users, and 3 known nodes give 3.
		assertReport("10", "3");
		addMaxima(stats);
		assertReport("9", "2");

		XMPPServer.setComponent(StatisticsCollector.class, null);
		// With no statistics collector at all, the expected values are -2 for users and -1 for
		// nodes.
		assertReport("-2", "-1");
		assertTrue(callback.getMissingLicenseWarning().contains("only available under a commercial license"));
	}

	private boolean validate(String... properties) {
		Map<String, String> map = new HashMap<>();
		// Arguments come as name, value pairs, so an odd count would read past the array's end.
		for (int i = 0; i < properties.length; i += 2) {
			map.put(properties[i], properties[i + 1]);
		}
		return callback.additionalValidation(new Licence(map));
	}

	@Test
	public void validatesLimitsAndVHost() {
		VHostManager vHostManager = new VHostManager();
		vHostManager.addVHost(new VHostItem("example.com"));
		vHostManager.addVHost(new VHostItem("bad_host"));
		XMPPServer.setComponent(VHostManager.class, vHostManager);
		addMaxima(collectStats());

		assertTrue(validate("max-online-users", "9", "max-cluster-nodes", "2", "vhost-name", "example.com"));
		assertTrue(validate("max-online-users", "9", "max-cluster-nodes", "2"));
		// Against maxima of 9 and 2, limits equal to them pass but 8 users or 1 node fail.
		assertFalse(validate("max-online-users", "8", "vhost-name", "example.com"));
		assertFalse(validate("max-cluster-nodes", "1", "vhost-name", "example.com"));
		// A host that is not served fails, and so does bad_host, which is served but whose
		// underscore VHostRepository rejects.
		assertFalse(validate("vhost-name", "other.org"));
		assertFalse(validate("vhost-name", "bad_host"));

		XMPPServer.setComponent(StatisticsCollector.class, null);
		// Without statistics the test expects the licence to fail, even with limits that passed
		// before.
		assertFalse(validate("max-online-users", "9", "vhost-name", "example.com"));
	}
}
