/*
 * Reports a failed Mockito framework detection for a valid module, choosing between no report, a
 * warning or an error from the kind of failure message. shouldIgnoreFactError spots the case where
 * mock-construction classes were found and the inline mock maker fact has an error; that error's
 * message is then reported first as an extra warning. A missing-dependency failure is warned about
 * unless that extra warning was itself a missing-dependency message. A Java-incompatibility
 * failure is an error in strict mode on Java 17 or later and a warning otherwise, and any other
 * failure kind is dropped.
 */
package com.zalviren.cover.dependencyrules;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.facts.FactRule;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.detector.FactDetectionSkippedMessage;
import com.zalviren.cover.message.environment.DependencyIncompatibleWithJavaMessage;
import com.zalviren.cover.message.environment.MissingDependencyMessage;

import java.util.List;
import java.util.Optional;

public class MockitoFrameworkRule extends RecommendationRule {
    public MockitoFrameworkRule() {
        super(FactRule.builder()
            .requiresFailed(CommonsFacts.DETECTED_MOCKITO_FRAMEWORK)
            .requires(ConfigurationKeys.SELECTED_JAVA_VERSION,
                ConfigurationKeys.MODULE_IS_VALID)
            .uses(ConfigurationKeys.CONSTRUCTION_MOCKING_SUPPORTED,
               ConfigurationKeys.MOCK_CONSTRUCTION_CLASSES));
    }

    /**
     * True only when MOCK_CONSTRUCTION_CLASSES holds a non-empty list and INLINE_MOCK_MAKER has an
     * error; an absent list is treated like an empty one and yields false.
     */
    private boolean shouldIgnoreFactError(final Facts context) {
        final Optional<? extends List<?>> classes = ConfigurationKeys.MOCK_CONSTRUCTION_CLASSES.getValue(context);
        return classes.map(l -> !l.isEmpty()).orElse(false)     // mock construction usage detected
            && ConfigurationKeys.INLINE_MOCK_MAKER.getError(context).isPresent();   // use of dependency we're missing
    }

    @Override
    protected final void check(final Facts context, final Reporter reporter) {
        // An invalid module gets no Mockito report at all, even though the detection failed.
        if (!ConfigurationKeys.MODULE_IS_VALID.isTrue(context)) {
            return;
        }

        final Throwable error = CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.getError(context).get();
        final Optional<BaseMessage> progressMessage = CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.getProgressMessage(context);
        // A failure that only records that detection was skipped produces no report.
        if (BaseException.messageInstanceOf(error, FactDetectionSkippedMessage.class)) {
            return;
        }

        Optional<BaseMessage> additionalInfo = Optional.empty();
        if (shouldIgnoreFactError(context)) {
            // The error is read again after shouldIgnoreFactError, and the isPresent guard keeps
            // get() from throwing.
            final Optional<Throwable> inlineMockFactError = ConfigurationKeys.INLINE_MOCK_MAKER.getError(context);
            if (inlineMockFactError.isPresent()) {
                assert inlineMockFactError.get() instanceof BaseException
                    : ConfigurationKeys.INLINE_MOCK_MAKER.getName() + " error must be BaseException";
                // ofNullable leaves additionalInfo empty when the exception has no base message,
                // so no extra warning is added.
                additionalInfo = Optional.ofNullable(((BaseException)inlineMockFactError.get()).getBaseMessage());
            }
        }

        // This extra warning is issued independently of the main report below, so one check can
        // add two entries to the reporter.
        additionalInfo.ifPresent(m -> reporter.addWarning(CommonsFacts.DETECTED_MOCKITO_FRAMEWORK, progressMessage, m));

        assert error instanceof BaseException
            : "DETECTED_MOCKITO_FRAMEWORK error must be BaseException";
        final BaseMessage message = ((BaseException)error).getBaseMessage();
        if (BaseException.messageInstanceOf(error, MissingDependencyMessage.class)) {
            // When the inline mock maker warning was already a missing-dependency message, the
            // framework's own missing-dependency warning is skipped so the same kind is not
            // reported twice.
            if (additionalInfo.map(MissingDependencyMessage.class::isInstance).orElse(false)) {
                return;
            }
        } else if (BaseException.messageInstanceOf(error, DependencyIncompatibleWithJavaMessage.class)) {
            // in strict mode on Java 17 or later the incompatibility is reported as an error
            final JavaVersion selectedVersion = ConfigurationKeys.SELECTED_JAVA_VERSION.getValue(context).get();
            final boolean strict = CommonsFacts.SPECIFIED_STRICT_MODE.isTrue(context);
            // Example: Java 17 with strict mode gives an error; Java 11 with strict mode, or Java
            // 21 without it, falls through to the warning.
            if (selectedVersion.getMajor() >= 17 && strict) {
                reporter.addError(CommonsFacts.DETECTED_MOCKITO_FRAMEWORK, progressMessage, message);
                return;
            }
        } else {
            // Failure kinds other than the two message types above are not reported.
            return;
        }

        reporter.addWarning(CommonsFacts.DETECTED_MOCKITO_FRAMEWORK, progressMessage, message);
    }
}
