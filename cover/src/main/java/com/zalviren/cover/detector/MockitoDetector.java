/*
 * Copies the configured mock class lists and the mocks-enabled flag into the SELECTED_ mock facts
 * when a Mockito framework was detected. Otherwise it sets the three lists to empty and the flag
 * to false. On the detected path, each non-empty selected list is then reported to the progress
 * listener, each kind with its own message type.
 */
package com.zalviren.cover.detector;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.facts.FactProcessor;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.message.detector.MockConstructionClassNamesDetectedMessage;
import com.zalviren.cover.message.detector.MockPrefixesDetectedMessage;
import com.zalviren.cover.message.detector.MockStaticClassNamesDetectedMessage;

import java.util.Collections;
import java.util.List;

/**
 * Mocking detector. Selects the configured mocking settings when a Mockito framework has been detected,
 * otherwise disables mocking.
 */
public final class MockitoDetector extends AbstractDetector {

    public MockitoDetector() {
        super(FactProcessor.builder()
            .produces(
                CommonsFacts.SELECTED_MOCK_CLASSES,
                CommonsFacts.SELECTED_MOCK_STATIC_CLASSES,
                CommonsFacts.SELECTED_MOCKS_ENABLED,
                CommonsFacts.SELECTED_MOCK_CONSTRUCTION_CLASSES
            )
            .requires(ConfigurationKeys.MOCK_CLASSES,
                ConfigurationKeys.MOCK_STATIC_CLASSES,
                ConfigurationKeys.MOCK_CONSTRUCTION_CLASSES,
                ConfigurationKeys.MOCKS_ENABLED,
                ConfigurationKeys.SELECTED_JAVA_VERSION
            )
            .optionallyRequires(CommonsFacts.DETECTED_MOCKITO_FRAMEWORK)
        );
    }

    @Override
    protected final void process(final Facts facts, AbstractDetector.ProgressListener progressListener) {
        // These configuration values are required inputs, so get() is used without a presence
        // check. They are read before the Mockito test, even on the path where they go unused.
        final List mockClasses = ConfigurationKeys.MOCK_CLASSES.getValue(facts).get();
        final List mockStaticClasses = ConfigurationKeys.MOCK_STATIC_CLASSES.getValue(facts).get();
        final List mockConstructionClasses = ConfigurationKeys.MOCK_CONSTRUCTION_CLASSES.getValue(facts).get();
        final boolean mocksEnabled = ConfigurationKeys.MOCKS_ENABLED.getValue(facts).get();
        // Presence alone decides here; the detected framework's value itself is never inspected.
        if (!CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.getValue(facts).isPresent()) {
            // No Mockito framework detected: disable mocking
            CommonsFacts.SELECTED_MOCK_CLASSES.setValue(facts, Collections.emptyList());
            CommonsFacts.SELECTED_MOCK_STATIC_CLASSES.setValue(facts, Collections.emptyList());
            CommonsFacts.SELECTED_MOCK_CONSTRUCTION_CLASSES.setValue(facts, Collections.emptyList());
            // Mocking is switched off regardless of the configured MOCKS_ENABLED, and no progress
            // is reported on this path.
            CommonsFacts.SELECTED_MOCKS_ENABLED.setValue(facts, Boolean.FALSE);
            return;
        }
        // With Mockito present, the configured lists pass through unfiltered and the flag keeps
        // its configured value, so mocks can still end up disabled.
        CommonsFacts.SELECTED_MOCK_CLASSES.setValue(facts, mockClasses);
        CommonsFacts.SELECTED_MOCK_STATIC_CLASSES.setValue(facts, mockStaticClasses);
        CommonsFacts.SELECTED_MOCK_CONSTRUCTION_CLASSES.setValue(facts, mockConstructionClasses);
        CommonsFacts.SELECTED_MOCKS_ENABLED.setValue(facts, mocksEnabled);
        // Progress is reported only for lists that hold entries. For example, with two mock
        // classes and empty static and construction lists, exactly one message is sent, keyed by
        // SELECTED_MOCK_CLASSES.
        if (!mockClasses.isEmpty()) {
            progressListener.reportProgress(
                CommonsFacts.SELECTED_MOCK_CLASSES,
                new MockPrefixesDetectedMessage(mockClasses)
            );
        }
        if (!mockStaticClasses.isEmpty()) {
            progressListener.reportProgress(
                CommonsFacts.SELECTED_MOCK_STATIC_CLASSES,
                new MockStaticClassNamesDetectedMessage(mockStaticClasses)
            );
        }
        if (!mockConstructionClasses.isEmpty()) {
            progressListener.reportProgress(
                CommonsFacts.SELECTED_MOCK_CONSTRUCTION_CLASSES,
                new MockConstructionClassNamesDetectedMessage(mockConstructionClasses)
            );
        }
    }
}
