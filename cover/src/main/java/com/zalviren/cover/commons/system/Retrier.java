package com.zalviren.cover.commons.system;

import com.zalviren.cover.logging.LoggerFactory;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import lombok.SneakyThrows;

import org.slf4j.Logger;

/**
 * Repeats an action after fixed waits until a condition on its response holds.
 */
public class Retrier<Response> {

	private static final Logger LOG = LoggerFactory.getLogger(Retrier.class);

	private List<Long> delays;

	public Retrier(List<Long> delays) {
		this.delays = delays;
	}

	/**
	 * Runs the action and, while the stop condition does not hold, runs it
	 * again after each of the configured delays. The delays bound the number of
	 * retries and give the time in milliseconds to wait between attempts.
	 *
	 * @param actionSupplier the action to run. In case of failure this action
	 *                       will be repeated until the number of retries is
	 *                       exhausted
	 * @param stopCondition  the method is called to check if the action
	 *                       succeeded
	 * @return the outcome of the action, maybe a failure
	 */
	public final Response retryUntil(Supplier<Response> actionSupplier,
			Predicate<Response> stopCondition) {
		// Runs at most 1 + delays.size() attempts, so an empty list means exactly one. The last
		// response is returned even if it never met the condition. delays is read only after the
		// first attempt fails.
		Response response = actionSupplier.get();

		if (stopCondition.test(response)) {
			return response;
		}
		for (long retryWaitTime : delays) {
			LOG.debug("Request failed. Retrying after {}ms", retryWaitTime);
			sleep(retryWaitTime);
			response = actionSupplier.get();
			if (stopCondition.test(response)) {
				break;
			}
		}
		return response;
	}

	// An interruption is rethrown unchecked.
	@SneakyThrows
	private static void sleep(long milliseconds) {
		// Thread.sleep rejects a negative delay with IllegalArgumentException.
		Thread.sleep(milliseconds);
	}
}
