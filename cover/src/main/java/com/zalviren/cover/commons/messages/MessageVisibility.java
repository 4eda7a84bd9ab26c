package com.zalviren.cover.commons.messages;

import java.util.Arrays;
import java.util.Optional;

/**
 * Declaration order is the restrictiveness order, from least to most restrictive. min and
 * isLessRestrictiveOrEqual compare ordinals, so reordering the constants changes their results.
 */
public enum MessageVisibility {
	SHOW_ALWAYS("always"), // show all the time
	SHOW_VERBOSE("verbose"), // show if verbose
	SHOW_LOGFILE_ONLY("log-only"), // show in the log file only
	SHOW_SUPPORT_ONLY("support-only"); // show only to support

	public final String label;

	MessageVisibility(String label) {
		this.label = label;
	}

	/**
	 * @param label the string to look for.
	 * @return an optional with the MessageVisibility matching the label. Otherwise, empty.
	 */
	public static Optional<MessageVisibility> lookUp(String label) {
		if (label == null) {
			return Optional.empty();
		}
		return Arrays.stream(MessageVisibility.values())
			.filter(entry -> entry.label.equals(label.toLowerCase()))
			.findFirst();
	}

	/**
	 * @param m1 the first MessageVisibility.
	 * @param m2 the second MessageVisibility.
	 * @return the more restrictive of m1 and m2.
	 */
	public static MessageVisibility min(MessageVisibility m1, MessageVisibility m2) {
		// This returns the higher ordinal. Example: min(SHOW_ALWAYS, SHOW_LOGFILE_ONLY) gives
		// SHOW_LOGFILE_ONLY.
		if (m1.ordinal() < m2.ordinal()) {
			return m2;
		}
		return m1;
	}

	/**
	 * @param other MessageVisibility to be compared with.
	 * @return true if this MessageVisibility is less restrictive than or equal to other.
	 */
	public boolean isLessRestrictiveOrEqual(MessageVisibility other) {
		return ordinal() <= other.ordinal();
	}
}
