package telnolor.licence;

import java.util.Optional;

import telnolor.server.XMPPServer;
import telnolor.stats.StatisticsCollector;

/**
 * Stand-in for the host server's licence updater: here it only finds the host's statistics. It
 * sends nothing and reaches no licence server.
 */
public class LicenceCheckerUpdater {

	public static Optional<StatisticsCollector> getStats() {
		return Optional.ofNullable((StatisticsCollector) XMPPServer.getComponent(StatisticsCollector.class));
	}
}
