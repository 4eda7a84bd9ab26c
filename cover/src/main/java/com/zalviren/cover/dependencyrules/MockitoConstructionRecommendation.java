/*
 * Warns about construction mocking when the module lists classes whose construction should be
 * mocked. The evaluate method reads MOCK_CONSTRUCTION_CLASSES and only inspects the failures of
 * INLINE_MOCK_MAKER and CONSTRUCTION_MOCKING_SUPPORTED when that list is non-empty. It passes each
 * failure that is present to reportMockitoConstruction, which chooses the fact the warning is
 * attached to.
 */
package com.zalviren.cover.dependencyrules;

import static com.zalviren.cover.commons.configuration.CommonsFacts.DETECTED_MOCKITO_FRAMEWORK;
import static com.zalviren.cover.config.ConfigurationKeys.CONSTRUCTION_MOCKING;
import static com.zalviren.cover.config.ConfigurationKeys.CONSTRUCTION_MOCKING_SUPPORTED;
import static com.zalviren.cover.config.ConfigurationKeys.INLINE_MOCK_MAKER;
import static com.zalviren.cover.config.ConfigurationKeys.MOCK_CONSTRUCTION_CLASSES;

import com.zalviren.cover.commons.rules.Facts;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/** Recommendations for Mockito Construction. */
public class MockitoConstructionRecommendation extends RecommendationRule {

  /** Default constructor. */
  public MockitoConstructionRecommendation() {
    super(
        builder().requires(DETECTED_MOCKITO_FRAMEWORK, MOCK_CONSTRUCTION_CLASSES)
            .uses(
                CONSTRUCTION_MOCKING,
                INLINE_MOCK_MAKER,
                CONSTRUCTION_MOCKING_SUPPORTED));
  }

  /**
   * Attaches the warning to DETECTED_MOCKITO_FRAMEWORK, with its origin, when the message says
   * construction mocking is unsupported. Any other message is reported against
   * CONSTRUCTION_MOCKING with an empty origin.
   */
  private static void reportMockitoConstruction(
      Facts facts, java.lang.Throwable rc, Reporter reporter) {
    assert rc instanceof com.zalviren.cover.exception.BaseException : "recommendation expected to be BaseException";

    com.zalviren.cover.message.BaseMessage baseMessage =
        ((com.zalviren.cover.exception.BaseException) rc).getBaseMessage();
    assert baseMessage != null : "recommendation is expected to have a base message";

    if (baseMessage
        instanceof com.zalviren.cover.message.environment.MockitoConstructionMockingNotSupportedMessage) {
      reporter.addWarning(
          DETECTED_MOCKITO_FRAMEWORK, DETECTED_MOCKITO_FRAMEWORK.origin(facts), baseMessage);
    } else {
      reporter.addWarning(CONSTRUCTION_MOCKING, Optional.empty(), baseMessage);
    }
  }

  /**
   * Report warnings for Mockito Construction.
   *
   * @param facts The facts input
   * @param arg The reporter used to determine warnings
   */
  @Override
  protected final void evaluate(Facts facts, Object arg) {
    Reporter reporter = (Reporter) arg;

    // An absent value is treated like an empty list, so it produces no warning.
    List<String> mockConstructionClasses =
        MOCK_CONSTRUCTION_CLASSES.value(facts).orElseGet(Collections::emptyList);
    if (!mockConstructionClasses.isEmpty()) {
      Optional<java.lang.Throwable> rc = INLINE_MOCK_MAKER.failure(facts);
      rc.ifPresent(t -> reportMockitoConstruction(facts, t, reporter));
      // Both failures are checked independently, so when both facts failed, two warnings are added
      // in this order.
      rc = CONSTRUCTION_MOCKING_SUPPORTED.failure(facts);
      rc.ifPresent(t -> reportMockitoConstruction(facts, t, reporter));
    }
  }
}
