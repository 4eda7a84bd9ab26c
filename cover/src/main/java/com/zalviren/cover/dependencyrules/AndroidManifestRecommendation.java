package com.zalviren.cover.dependencyrules;

import static com.zalviren.cover.commons.configuration.CommonsFacts.DETECTED_ANDROID_MANIFEST;

import com.zalviren.cover.commons.rules.Facts;

/** Recommendation class for DETECTED_ANDROID_MANIFEST */
public class AndroidManifestRecommendation extends RecommendationRule {

  /** Default constructor for a recommendation. */
  public AndroidManifestRecommendation() {
    // The rule runs only when the manifest fact has failed, so failure(...).get() below always has
    // a value.
    super(builder().requiresFailure(DETECTED_ANDROID_MANIFEST));
  }

  /**
   * check warnings from the DETECTED_ANDROID_MANIFEST
   *
   * @param facts The facts input
   * @param arg The reporter used to determine warnings
   */
  @Override
  protected final void evaluate(Facts facts, Object arg) {
    Reporter reporter = (Reporter) arg;

    final java.lang.Throwable rc = DETECTED_ANDROID_MANIFEST.failure(facts).get();
    // The assert is checked only with -ea. Without it, a non-BaseException fails at the cast below
    // with a ClassCastException.
    assert rc instanceof com.zalviren.cover.exception.BaseException : "recommendation expected to be BaseException";
    reporter.addWarning(
        DETECTED_ANDROID_MANIFEST,
        DETECTED_ANDROID_MANIFEST.origin(facts),
        ((com.zalviren.cover.exception.BaseException) rc).getBaseMessage());
  }
}
