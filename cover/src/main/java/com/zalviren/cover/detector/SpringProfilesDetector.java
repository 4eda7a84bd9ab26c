/*
 * Chooses the Spring profiles to activate, in this order of preference: the explicitly specified
 * active profiles, else just "test" when the known profiles contain it, else none. The choice is
 * stored in SPRING_PROFILES_SELECTED and reported only when non-empty.
 */
package com.zalviren.cover.detector;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.facts.FactProcessor;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.message.detector.SpringActiveProfilesSelectorMessage;

import java.util.Collections;
import java.util.List;

/**
 * Selects the explicitly specified active Spring profiles, otherwise the "test" profile if it is among the
 * detected Spring profiles.
 */
public final class SpringProfilesDetector extends AbstractDetector {

    public SpringProfilesDetector() {
        super(FactProcessor.builder()
            .produces(ConfigurationKeys.SPRING_PROFILES_SELECTED)
            .requires(
                CommonsFacts.SPECIFIED_ACTIVE_SPRING_PROFILES,
                ConfigurationKeys.SPRING_PROFILES,
                ConfigurationKeys.SPRING_CORE
            )
        );
    }

    @Override
    protected final void process(final Facts facts, AbstractDetector.ProgressListener progressListener) {
        List<String> springProfiles;
        final List<String> activeProfiles = CommonsFacts.SPECIFIED_ACTIVE_SPRING_PROFILES.getValue(facts).get();
        // Any specified profile wins outright, and the known profiles are then not consulted at
        // all.
        if (!activeProfiles.isEmpty()) {
            springProfiles = activeProfiles;
        } else if (ConfigurationKeys.SPRING_PROFILES.getValue(facts).get().contains("test")) {
            // Only the single profile "test" is chosen; for example, known profiles [dev, test,
            // prod] select [test]. The contains check is exact, so "Test" would not match.
            springProfiles = Collections.singletonList("test");
        } else {
            springProfiles = Collections.emptyList();
        }
        ConfigurationKeys.SPRING_PROFILES_SELECTED.setValue(facts, springProfiles);
        // An empty selection is still stored, but it produces no progress message.
        if (!springProfiles.isEmpty()) {
            progressListener.reportProgress(
                ConfigurationKeys.SPRING_PROFILES_SELECTED,
                new SpringActiveProfilesSelectorMessage(springProfiles)
            );
        }
    }
}
