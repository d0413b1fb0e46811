package mobi.lannevel.util;

import mobi.lannevel.logging.Logger;

/**
 * Usage tracking: each tracked action goes to the log under its category.
 */
public final class Tracker {

	private Tracker() {
	}

	public static void track(String category, String action, long value1, long value2) {
		Logger.debug("Tracker", "%s: %s (%d, %d)", category, action, value1, value2);
	}
}
