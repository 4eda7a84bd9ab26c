/*
 * Reports when no Spring profiles are selected although the main configuration defines profiles
 * and none of them is named test: as a warning in strict mode, and otherwise as a progress
 * message.
 */
package com.zalviren.cover.dependencyrules;

import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_ACTIVE_SPRING_PROFILES;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_STRICT_MODE;
import static com.zalviren.cover.config.ConfigurationKeys.MAIN_SPRING_PROFILES;
import static com.zalviren.cover.config.ConfigurationKeys.SPRING_PROFILES_CHECK;

import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.message.detector.SpringDefaultActiveProfileMessage;
import com.zalviren.cover.message.environment.SpringProfilesSelectionMessage;

import java.util.List;
import java.util.Optional;

public final class SpringProfilesRule extends RecommendationRule {
  public SpringProfilesRule() {
    // The rule only requires facts and produces none; its output goes through the reporter.
    super(builder().requires(SPECIFIED_ACTIVE_SPRING_PROFILES, MAIN_SPRING_PROFILES, SPECIFIED_STRICT_MODE));
  }

  @Override
  protected final void check(Facts context, Reporter reporter) {
    final List<String> selectedProfiles = SPECIFIED_ACTIVE_SPRING_PROFILES.getValue(context).get();
    final List<String> mainProfiles = MAIN_SPRING_PROFILES.getValue(context).get();

    // Selected profiles, an empty main profile list, or a main list containing test each produce
    // no report.
    if (selectedProfiles.isEmpty() && !mainProfiles.isEmpty() && !mainProfiles.contains("test")) {
      if (SPECIFIED_STRICT_MODE.isEnabled(context)) {
        reporter.addWarning(SPRING_PROFILES_CHECK, Optional.empty(), new SpringProfilesSelectionMessage(mainProfiles));
      } else {
        reporter.reportProgress(SPRING_PROFILES_CHECK, new SpringDefaultActiveProfileMessage());
      }
    }
  }
}
