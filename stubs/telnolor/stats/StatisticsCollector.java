package telnolor.stats;

/**
 * Stand-in for the host server's statistics component, holding the statistics that the host gathered.
 */
public class StatisticsCollector {

	private final StatisticsList stats = new StatisticsList();

	public StatisticsList getAllStats() {
		return stats;
	}
}
