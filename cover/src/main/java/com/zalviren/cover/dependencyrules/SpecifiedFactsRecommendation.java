/*
 * Turns failures of the user-specified class name template, method name template and testing
 * framework into errors. These are facts that TestOutputDirectoryConfigurer produces from user
 * arguments. Each of the three is checked with hasFailure before its failure is read. The checks
 * are independent, so up to three errors can be added in one evaluation, in this order.
 */
package com.zalviren.cover.dependencyrules;

import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_CLASS_NAME_TEMPLATE;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_METHOD_NAME_TEMPLATE;
import static com.zalviren.cover.config.ConfigurationKeys.TESTING_FRAMEWORK;

import com.zalviren.cover.commons.rules.Facts;

/** Recommendation class for SPECIFIED facts */
public class SpecifiedFactsRecommendation extends RecommendationRule {

  /** Default constructor for a recommendation. */
  public SpecifiedFactsRecommendation() {
    super(builder().uses(SPECIFIED_CLASS_NAME_TEMPLATE, SPECIFIED_METHOD_NAME_TEMPLATE, TESTING_FRAMEWORK));
  }

  /**
   * Report errors for the user-specified facts.
   *
   * @param facts The facts input
   * @param arg The reporter used to determine warnings
   */
  @Override
  protected final void evaluate(Facts facts, Object arg) {
    Reporter reporter = (Reporter) arg;

    // A class name template that failed NameTemplate parsing in the configurer arrives here as
    // this fact's failure.
    if (facts.hasFailure(SPECIFIED_CLASS_NAME_TEMPLATE)) {
      final java.lang.Throwable rc = SPECIFIED_CLASS_NAME_TEMPLATE.failure(facts).get();
      assert rc instanceof com.zalviren.cover.exception.BaseException : "recommendation expected to be BaseException";
      reporter.addError(
          SPECIFIED_CLASS_NAME_TEMPLATE,
          SPECIFIED_CLASS_NAME_TEMPLATE.origin(facts),
          ((com.zalviren.cover.exception.BaseException) rc).getBaseMessage());
    }

    if (facts.hasFailure(SPECIFIED_METHOD_NAME_TEMPLATE)) {
      final java.lang.Throwable rc = SPECIFIED_METHOD_NAME_TEMPLATE.failure(facts).get();
      assert rc instanceof com.zalviren.cover.exception.BaseException : "recommendation expected to be BaseException";
      reporter.addError(
          SPECIFIED_METHOD_NAME_TEMPLATE,
          SPECIFIED_METHOD_NAME_TEMPLATE.origin(facts),
          ((com.zalviren.cover.exception.BaseException) rc).getBaseMessage());
    }

    // A failure whose message is a FactNotUserSuppliedMessage is skipped. Only a framework
    // specification that was given and rejected becomes an error, for example one naming no
    // supported framework.
    if (facts.hasFailure(TESTING_FRAMEWORK)) {
      final java.lang.Throwable rc = TESTING_FRAMEWORK.failure(facts).get();
      if (!com.zalviren.cover.exception.BaseException.messageInstanceOf(
          rc, com.zalviren.cover.message.detector.FactNotUserSuppliedMessage.class)) {
        assert rc instanceof com.zalviren.cover.exception.BaseException : "recommendation expected to be BaseException";
        reporter.addError(
            TESTING_FRAMEWORK,
            TESTING_FRAMEWORK.origin(facts),
            ((com.zalviren.cover.exception.BaseException) rc).getBaseMessage());
      }
    }
  }
}
