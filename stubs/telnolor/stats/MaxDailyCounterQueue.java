package telnolor.stats;

import java.util.ArrayDeque;
import java.util.Optional;

/**
 * Stand-in for the host server's queue of daily maximum counts, oldest first.
 */
public class MaxDailyCounterQueue
		extends ArrayDeque<Integer> {

	public Optional<Integer> getMaxValue() {
		return stream().max(Integer::compare);
	}

	public boolean isLimitSurpassed(int limit) {
		return getMaxValue().filter(max -> max > limit).isPresent();
	}
}
