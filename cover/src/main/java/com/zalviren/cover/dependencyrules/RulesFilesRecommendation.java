/*
 * Reports problems found while loading rules files. A failure of DETECTED_DIFFBLUE_RULES_FILES
 * becomes an error. A failure of DETECTED_DIFFBLUE_RULES_WARNINGS becomes a warning only when its
 * message is a DomainObjectRulesLoadingMessage that reports containing errors. The two checks are
 * independent, so one evaluation can add both an error and a warning.
 */
package com.zalviren.cover.dependencyrules;

import static com.zalviren.cover.commons.configuration.CommonsFacts.DETECTED_DIFFBLUE_RULES_FILES;
import static com.zalviren.cover.commons.configuration.CommonsFacts.DETECTED_DIFFBLUE_RULES_WARNINGS;

import com.zalviren.cover.commons.rules.Facts;

/** Recommendation class for the detected rules files. */
public class RulesFilesRecommendation extends RecommendationRule {

  /** Default constructor for a recommendation. */
  public RulesFilesRecommendation() {
    // Both facts are only used, not required, so evaluate checks that each failure is present
    // before calling get().
    super(builder().uses(DETECTED_DIFFBLUE_RULES_FILES, DETECTED_DIFFBLUE_RULES_WARNINGS));
  }

  /**
   * check errors and warnings from the detected rules files
   *
   * @param facts The facts input
   * @param arg The reporter used to determine warnings
   */
  @Override
  protected final void evaluate(Facts facts, Object arg) {
    Reporter reporter = (Reporter) arg;

    if (DETECTED_DIFFBLUE_RULES_FILES.failure(facts).isPresent()) {
      final java.lang.Throwable rc = DETECTED_DIFFBLUE_RULES_FILES.failure(facts).get();
      assert rc instanceof com.zalviren.cover.exception.BaseException : "recommendation expected to be BaseException";
      // Any failure of the rules files fact becomes an error, whatever its message type.
      reporter.addError(
          DETECTED_DIFFBLUE_RULES_FILES,
          DETECTED_DIFFBLUE_RULES_FILES.origin(facts),
          ((com.zalviren.cover.exception.BaseException) rc).getBaseMessage());
    }

    if (DETECTED_DIFFBLUE_RULES_WARNINGS.failure(facts).isPresent()) {
      final java.lang.Throwable rc = DETECTED_DIFFBLUE_RULES_WARNINGS.failure(facts).get();
      assert rc instanceof com.zalviren.cover.exception.BaseException : "recommendation expected to be BaseException";

      // A warnings failure with any other message type, or one whose message contains no errors,
      // adds nothing.
      if (((com.zalviren.cover.exception.BaseException) rc).getBaseMessage()
              instanceof
              com.zalviren.cover.message.environment.DomainObjectRulesLoadingMessage
          && (((com.zalviren.cover.message.environment.DomainObjectRulesLoadingMessage)
                  ((com.zalviren.cover.exception.BaseException) rc).getBaseMessage())
              .containsErrors())) {
        reporter.addWarning(
            DETECTED_DIFFBLUE_RULES_WARNINGS,
            DETECTED_DIFFBLUE_RULES_WARNINGS.origin(facts),
            ((com.zalviren.cover.exception.BaseException) rc).getBaseMessage());
      }
    }
  }
}
