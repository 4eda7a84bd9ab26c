package com.zalviren.cover.commons.system;

import com.zalviren.cover.logging.LoggerFactory;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Runs a call once, then retries once per entry in the back-off list until a response passes the
 * test. An empty list means exactly one attempt.
 */
public class BackOffRetryExecutor<Response> {

  private static final Logger logger = LoggerFactory.getLogger(BackOffRetryExecutor.class);

  private List<Long> backOffSequence;

  public BackOffRetryExecutor(List<Long> backOffSequence) {
    this.backOffSequence = backOffSequence;
  }

  /**
   * Executes supplier and tests the response. This process will be repeated for the length of
   * the retry list. If the {@code response} passes the {@code isSuccessful} test then returns, else
   * continue retrying.
   *
   * <p>The 'retry list' with delays in milliseconds. On first attempt it will run the {@code
   * requestCall} immediately. The second attempt will wait for the first {@code backOff} to expire.
   * The third attempt will wait for the second {@code backOff} to expire etc.
   *
   * @param requestCall supplier to call, e.g Function<> that gets called with a request and returns
   *     a response object
   * @param isSuccessful test function - if this returns true then the Response passed in is
   *     returned as the final result.
   * @return returns {@code Response}
   * @throws InterruptedException if interrupted while waiting between attempts
   */
  public Response run(Supplier<Response> requestCall, Predicate<Response> isSuccessful)
      throws InterruptedException {

    Response response = requestCall.get();

    if (isSuccessful.test(response)) {
      return response;
    }

    // Each entry is the wait before the next attempt. For example, [100, 500] gives at most three
    // calls, waiting 100 ms and then 500 ms. If every attempt fails, the last response is returned
    // as is, not an error.
    for (Long currentBackOffMillis : backOffSequence) {
      logger.debug("Request failed. Retrying after {}ms", currentBackOffMillis);
      // An interrupt ends the loop with InterruptedException, and no further attempts are made.
      Thread.sleep(currentBackOffMillis);

      response = requestCall.get();
      if (isSuccessful.test(response)) {
        break;
      }
    }
    return response;
  }
}
