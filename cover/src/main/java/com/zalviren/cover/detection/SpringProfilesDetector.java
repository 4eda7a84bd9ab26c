package com.zalviren.cover.detection;

import static com.zalviren.cover.commons.configuration.CommonsFacts.*;
import static com.zalviren.cover.config.ConfigurationKeys.*;

import com.zalviren.analysis.AnalysisBackend;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.message.detector.SpringProfilesDetectorMessage;

import java.util.List;

/**
 * Discover Spring active bean profiles from the index.
 */
public final class SpringProfilesDetector extends DetectorBase {

  public SpringProfilesDetector() {
    super(builder()
      .provides(SPRING_PROFILES)
      .requires(USER_CODE_INFORMATION, SPECIFIED_SPRING_TESTS_ENABLED));
  }

  // Reads back profiles from configuration index
  @Override
  protected final void execute(final Facts context, final Object listener) {
    // The listener must be a ProgressListener or this cast throws ClassCastException.
    final ProgressListener progressListener = (ProgressListener) listener;
    // If Spring tests are explicitly disabled, profiles are skipped and the index is never read.
    if (SPECIFIED_SPRING_TESTS_ENABLED.isFalse(context)) {
      SPRING_PROFILES.skip(context);
    } else {
      final AnalysisBackend index = USER_CODE_INFORMATION.value(context).get();
      final List<String> profiles = index.getSpringProfiles();

      // An empty list is still set as the fact. Only the progress report is skipped for it.
      SPRING_PROFILES.set(context, profiles);

      if (!profiles.isEmpty()) {
        progressListener
          .reportDone(SPRING_PROFILES, new SpringProfilesDetectorMessage(profiles));
      }
    }
  }

}
