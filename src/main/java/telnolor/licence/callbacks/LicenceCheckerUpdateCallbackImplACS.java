/*
 * Supplies licence-check data and validation for the clustering component, built from values in
 * the server's statistics collector. Maxima of daily values kept in MaxDailyCounterQueue
 * statistics are preferred, with a fallback to current instant values, and missing values become
 * -1. additionalValidation rejects a licence whose user or cluster-node limit was surpassed, or
 * whose named vhost is not managed or fails repository validation. Any exception during that check
 * also rejects it.
 */
package telnolor.licence.callbacks;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.strategy.ClusteringStrategyIfc;
import telnolor.licence.Licence;
import telnolor.licence.LicenceCheckerUpdateCallbackImpl;
import telnolor.licence.LicenceCheckerUpdater;
import telnolor.server.XMPPServer;
import telnolor.server.cluster.strategy.ConnectionRecordExt;
import telnolor.stats.MaxDailyCounterQueue;
import telnolor.stats.StatisticsCollector;
import telnolor.vhosts.VHostItem;
import telnolor.vhosts.VHostManager;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

public class LicenceCheckerUpdateCallbackImplACS
		extends LicenceCheckerUpdateCallbackImpl {
	/**
	 * Collection-valued [C] statistics hold a MaxDailyCounterQueue; the [I] ones are single
	 * Integer values read by getStatValue.
	 */
	private static final String MAX_DAILY_USERS_STAT = "sess-man/strategy/OnlineUsersCachingStrategy/Max daily users connections count last month (whole cluster)[C]";
	private static final String OPEN_USER_CONNECTIONS_STAT = "sess-man/Open user connections[I]";
	private static final String CACHED_CONNECTIONS_STAT = "sess-man/strategy/OnlineUsersCachingStrategy/Cached connections[I]";
	private static final String MAX_DAILY_CLUSTER_NODES_STAT = "cl-comp/Max daily cluster nodes count in last month[C]";
	private static final String KNOWN_CLUSTER_NODES_STAT = "cl-comp/Known cluster nodes[I]";
	private static final Logger LOG = Logger.getLogger(LicenceCheckerUpdateCallbackImplACS.class.getName());

	private ClusteringStrategyIfc<ConnectionRecordExt> clusteringStrategy;

	public LicenceCheckerUpdateCallbackImplACS(String cmpName, ClusteringStrategyIfc<ConnectionRecordExt> strategy) {
		super(cmpName);
		this.clusteringStrategy = strategy;
	}

	@Override
	public Element getComponentAdditionalData() {
		Element componentAdditionalData = super.getComponentAdditionalData();

		try {
			// Prefers the maximum of the daily values; otherwise sums cached and open connections.
			// For example, 5 cached and 3 open give "8", and each missing value counts as -1, so
			// both missing give "-2".
			String activeUsers = getMaxDailyStat(MAX_DAILY_USERS_STAT).orElseGet(
					() -> getStatValue(CACHED_CONNECTIONS_STAT).orElse(-1) +
							getStatValue(OPEN_USER_CONNECTIONS_STAT).orElse(-1)
			).toString();
			componentAdditionalData.addChild(new Element("activeUsers", activeUsers));
			// Same fallback for nodes: the maximum of the daily values, else the current
			// known-node count, else "-1".
			String clusterNodesCount = getMaxDailyStat(MAX_DAILY_CLUSTER_NODES_STAT)
					.orElseGet(() -> getStatValue(KNOWN_CLUSTER_NODES_STAT).orElse(-1)).toString();
			componentAdditionalData.addChild(new Element("clusterNodesCount", clusterNodesCount));
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Problem creating StatisticsData", e);
			componentAdditionalData.addChild(new Element("exception", e.getMessage()));
		}
		return componentAdditionalData;
	}

	@Override
	public boolean additionalValidation(Licence lic) {
		try {
			boolean dailyUsersLimitSurpassed = isLimitSurpassed(lic, "max-online-users", MAX_DAILY_USERS_STAT);
			LOG.log(Level.ALL, "dailyLimitSurpassedUsers: {0}", dailyUsersLimitSurpassed);
			if (dailyUsersLimitSurpassed) {
				return false;
			}

			boolean dailyClusterLimitSurpassed = isLimitSurpassed(lic, "max-cluster-nodes", MAX_DAILY_CLUSTER_NODES_STAT);
			LOG.log(Level.ALL, "dailyLimitSurpassedCluster: {0}", dailyClusterLimitSurpassed);
			if (dailyClusterLimitSurpassed) {
				return false;
			}

			// Licences without vhost-name are accepted once both limit checks have passed.
			String vhostName = lic.getPropertyAsString("vhost-name");
			if (vhostName == null) {
				return true;
			}
			JID jid = JID.jidInstanceNS(vhostName);

			VHostManager vHostManager = ((VHostManager) XMPPServer.getComponent(VHostManager.class));
			// Membership is tested with the JID built from the name, while the item lookup below
			// uses only its domain.
			if (!vHostManager.getAllVHosts().contains(jid)) {
				LOG.log(Level.WARNING, "Required VHost is not managed by Telnolor.");
				return false;
			}
			VHostItem vHostItem = vHostManager.getVHostItem(jid.getDomain());

			String validationError = vHostManager.getComponentRepository().validateItem(vHostItem);
			if (validationError == null) {
				return true;
			}
			LOG.log(Level.WARNING, "Cannot validate vhost " + jid + ": " + validationError);
			return false;
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Problem on validating licence", e);
			return false;
		}
	}

	@Override
	public String getMissingLicenseWarning() {
		return "\n" + "This installation contains Telnolor ACS package, not an open source software.\n" + "The Telnolor ACS is only available under a commercial license.\n" + "The full text of the commercial license agreement is available upon request.\n" + "\n" + "More information about ACS component and licensing can be found here:\n" + "http://www.vendor.example/content/clustering-licensing\n" + "The Telnolor ACS component is provided free of charge for testing and\n" + "development purposes only. Any use of the component on production systems,\n" + "either commercial or not-for-profit, requires the purchase of a license.\n" + "\n" + "If the Telnolor ACS component is activated without a valid license, it will\n" + "continue to work, including its full set of features, but it will send\n" + "certain statistical information to Telnolor's servers on a regular basis.\n" + "If the Telnolor ACS component cannot access our servers to send information,\n" + "it will stop working. Once a valid license is installed, the Telnolor ACS\n" + "component will stop sending statistical information to Telnolor's servers.\n" + "\n" + "By activating the Telnolor ACS component without a valid license you agree\n" + "and accept that the component will send certain statistical information\n" + "(such as DNS domain names, vhost names, number of online users, number of\n" + "cluster nodes, etc.) which may be considered confidential and proprietary\n" + "by the user. You accept and confirm that such information, which may be\n" + "considered confidential or proprietary, will be transferred to Telnolor's\n" + "servers and that you will not pursue any remedy at law as a result of the\n" + "information transfer.\n" + "If the Telnolor ACS component is installed but not activated, no statistical\n" + "information will be sent to Telnolor's servers.";
	}

	@Override
	public Optional<Map<String, String>> getServerVerifiableMetrics() {
		// Values are derived exactly as in getComponentAdditionalData, so both reports carry
		// matching numbers.
		Map<String, String> res = new ConcurrentHashMap(2);
		res.put("online-users-count", getMaxDailyStat(MAX_DAILY_USERS_STAT).orElseGet(
				() -> getStatValue(CACHED_CONNECTIONS_STAT).orElse(-1) +
						getStatValue(OPEN_USER_CONNECTIONS_STAT).orElse(-1)
		).toString());
		res.put("cluster-nodes-count",
				getMaxDailyStat(MAX_DAILY_CLUSTER_NODES_STAT)
						.orElseGet(() -> getStatValue(KNOWN_CLUSTER_NODES_STAT).orElse(-1)).toString());
		return Optional.of(res);
	}

	/**
	 * Returns empty when no collector exists, when the statistic is absent, or when reading or
	 * casting it throws; such exceptions are only logged at FINEST and are not propagated.
	 */
	private Optional<Integer> getMaxDailyStat(String statName) {
		try {
			Optional<StatisticsCollector> stats = LicenceCheckerUpdater.getStats();
			if (stats.isPresent()) {
				Collection<?> statValue = stats.get().getAllStats().getCollectionValue(statName);
				if (statValue != null) {
					// The queue keeps values per day, and the largest of them is the reported
					// value.
					return ((MaxDailyCounterQueue) statValue).getMaxValue();
				}
			}
		} catch (Exception e) {
			String message = String.format(
					"Cannot retrieve statistics for: %1$s. Field skipped. (msg: %2$s)", statName, e.getMessage());

			if (LOG.isLoggable(Level.FINEST)) {
				LOG.log(Level.FINEST, message, e);
			}
		}
		return Optional.empty();
	}

	/**
	 * Reads a single statistic as an Integer; a null value, a missing collector or any exception,
	 * including a failed cast, gives empty.
	 */
	private Optional<Integer> getStatValue(String statName) {
		Integer statValue = null;
		try {
			Optional<StatisticsCollector> stats = LicenceCheckerUpdater.getStats();
			if (stats.isPresent()) {
				statValue = (Integer) stats.get().getAllStats().getValue(statName);
			}
		} catch (Exception e) {
			String message = String.format(
					"Cannot retrieve statistics for: %1$s. Field skipped. (msg:%2$s)", statName, e.getMessage());

			if (LOG.isLoggable(Level.FINEST)) {
				LOG.log(Level.FINEST, message, e);
			}
		}
		return Optional.ofNullable(statValue);
	}

	/**
	 * Returns false when the licence lacks the property, meaning no limit applies; otherwise the
	 * statistic's daily values are compared with the property value. A missing statistic counts as
	 * not surpassed.
	 */
	private boolean isLimitSurpassed(Licence licence, String propertyName, String statName) {
		Integer max = licence.getPropertyAsInteger(propertyName);
		if (LOG.isLoggable(Level.FINEST)) {
			LOG.log(Level.FINEST, "Licence limits for property {0}: {1}", new Object[]{propertyName, max});
		}
		if (max != null) {
			getMaxDailyStat(statName);

			// throws when no statistics are available, which fails the validation
			Object stat = LicenceCheckerUpdater.getStats().get().getAllStats().getCollectionValue(statName);
			if (stat != null) {
				MaxDailyCounterQueue maxDailyCounterQueue = (MaxDailyCounterQueue) stat;
				// The comparison against max is done by the queue itself.
				boolean limitSurpassed = maxDailyCounterQueue.isLimitSurpassed(max);
				if (LOG.isLoggable(Level.FINEST)) {
					LOG.log(
							Level.FINEST, "Limits check result for property {0}: {1} of {2} allowed, surpassed: {3}",
							new Object[]{propertyName, maxDailyCounterQueue, max, limitSurpassed});
				}
				if (limitSurpassed) {
					LOG.log(Level.WARNING,
							"Licence limits exceeded! Max of {0} in last period: {1}, Max allowed users (licence): {2}",
							new Object[]{propertyName, maxDailyCounterQueue, max});
					return true;
				}
			}
		}
		return false;
	}
}
