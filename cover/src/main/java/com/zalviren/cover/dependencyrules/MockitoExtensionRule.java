/*
 * Turns an error on the Mockito extension fact into at most one warning. check reads that fact's
 * error, unwraps the BaseException message, and reports it against MOCKITO_EXTENSION with that
 * fact's own progress message. It never reports an error and never produces a fact.
 */
package com.zalviren.cover.dependencyrules;

import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.facts.FactRule;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.environment.MockitoExtensionNotConfiguredMessage;

import java.util.Optional;

/**
 * Warns that the Mockito extension is not configured, but only when the Jakarta API fact has a
 * value.
 */
public class MockitoExtensionRule extends RecommendationRule {
    public MockitoExtensionRule() {
        super(FactRule.builder()
            .uses(ConfigurationKeys.MOCKITO_EXTENSION, ConfigurationKeys.JAKARTA_API));
    }

    @Override
    protected final void check(final Facts context, final Reporter reporter) {
        // Both facts are declared with uses rather than requiresFailed, so the error may be
        // absent. It is checked before get(), and when it is absent nothing is reported.
        final Optional<Throwable> mockitoExtensionError = ConfigurationKeys.MOCKITO_EXTENSION.getError(context);
        if (mockitoExtensionError.isPresent()) {
            final Throwable error = mockitoExtensionError.get();
            assert error instanceof BaseException : "recommendation expected to be BaseException";
            final BaseMessage message = ((BaseException)error).getBaseMessage();
            // Extension errors with any other message type are dropped without a report.
            if (message instanceof MockitoExtensionNotConfiguredMessage) {
                // Only whether a Jakarta API value is present matters. The value itself is never
                // read.
                if (ConfigurationKeys.JAKARTA_API.getValue(context).isPresent()) {
                    reporter.addWarning(ConfigurationKeys.MOCKITO_EXTENSION,
                        ConfigurationKeys.MOCKITO_EXTENSION.getProgressMessage(context),
                        message);
                }
            }
        }
    }
}
