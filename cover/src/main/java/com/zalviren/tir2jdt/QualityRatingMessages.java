package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.utils.TextUtils;
import com.zalviren.tir.quality.NoSpringUnitTestRating;
import com.zalviren.tir.quality.SkeletonRating;
import com.zalviren.tir.quality.TestQualityRating;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Provides functionality to retrieve a list of messages depending on a {@link TestQualityRating}.
 */
public final class QualityRatingMessages {

  private final MessageFormatter owner;

  /**
   * Loaded once per instance. A missing bundle throws MissingResourceException from the
   * constructor.
   */
  private final ResourceBundle messages =
      ResourceBundle.getBundle("com/zalviren/jdt-translator/i18n/messages");

  public QualityRatingMessages(final MessageFormatter owner) {
    this.owner = owner;
  }

  /**
   * Returns a list of messages depending on the given {@link TestQualityRating}.
   *
   * @param testQualityRating The {@link TestQualityRating} of a test
   * @return a list of Strings, containing 0 or more quality rating related skeleton messages
   */
  public final List<String> getQualityRatingMessages(final TestQualityRating testQualityRating) {
    if (testQualityRating instanceof NoSpringUnitTestRating) {
      // Each line of the bundle text becomes one list entry. The returned list is fixed-size.
      return Arrays.asList(
          TextUtils.splitLines(messages.getString("quality_rating_no_spring_unit_test")));
    } else if (testQualityRating instanceof SkeletonRating) {
      return Arrays.asList(TextUtils.splitLines(messages.getString("quality_rating_skeleton")));
    }

    // Any other rating, including null, yields an immutable empty list.
    return Collections.emptyList();
  }
}
