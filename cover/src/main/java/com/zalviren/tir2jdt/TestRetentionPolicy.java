package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.environment.TemporaryFilesCreatedButNotDeletedMessage;
import com.zalviren.cover.message.limitation.JNISandboxPolicyViolationMessage;
import com.zalviren.cover.message.limitation.MissingObserverMessage;
import com.zalviren.cover.message.limitation.NoMeaningfulAssertionMessage;
import com.zalviren.cover.message.limitation.NoNonThrowingInputsMessage;
import com.zalviren.cover.message.limitation.NonDeterministicMethodMessage;
import com.zalviren.cover.message.limitation.SandboxingPolicyViolationMessage;
import com.zalviren.cover.message.limitation.SpringBeanLookupMessage;
import com.zalviren.cover.message.limitation.SpringContextCreationMessage;
import com.zalviren.cover.message.limitation.TimeSensitiveAssertionMessage;
import com.zalviren.cover.message.limitation.TimeoutInArrangeOrActSectionMessage;
import com.zalviren.cover.message.verification.TestCompilationMessage;
import com.zalviren.cover.message.verification.TestExecutionMessage;

/** Helper to determine a policy for whether to keep a test. */
public final class TestRetentionPolicy {

  /**
   * Whether the test is kept or not depends on the selected features and the message of the
   * failure that resulted from the generation of a test.
   *
   * @param configuration the configuration whose features select which tests are kept.
   * @param message the message to be tested.
   * @return true if the test should be kept according to current policy.
   */
  public static boolean isTestKept(Configuration configuration, BaseMessage message) {
    // A test is kept only if its message belongs to a group whose KEEP_XXX feature is enabled.
    if (configuration.isEnabled(Feature.KEEP_TESTS_WITHOUT_ASSERTIONS)
        && (message instanceof MissingObserverMessage
            || message instanceof NoMeaningfulAssertionMessage
            || message instanceof TimeSensitiveAssertionMessage)) {
      return true;
    } else if (configuration.isEnabled(Feature.KEEP_NON_COMPILING_TESTS)
        && message instanceof TestCompilationMessage) {
      return true;
    } else if (configuration.isEnabled(Feature.KEEP_NONDETERMINISTIC_TESTS)
        && (message instanceof TestExecutionMessage
            || message instanceof NonDeterministicMethodMessage)) {
      // Any TestExecutionMessage counts as nondeterministic here, so every execution failure is
      // kept while this feature is on.
      return true;
    } else if (configuration.isEnabled(Feature.KEEP_THROWING_TESTS)
        && (message instanceof NoNonThrowingInputsMessage
            || message instanceof SpringContextCreationMessage
            || message instanceof SpringBeanLookupMessage)) {
      // Spring context and bean lookup failures are kept under the throwing-tests feature.
      return true;
    } else if (configuration.isEnabled(Feature.KEEP_TESTS_WITH_VIOLATIONS)
        && (message instanceof SandboxingPolicyViolationMessage
            || message instanceof TemporaryFilesCreatedButNotDeletedMessage
            || message instanceof TimeoutInArrangeOrActSectionMessage
            || message instanceof JNISandboxPolicyViolationMessage)) {
      return true;
    }

    // A message type listed in no enabled group, or in no group at all, drops the test.
    return false;
  }

  /**
   * @return true if the exception's message is neither a {@link SpringContextCreationMessage} nor
   *     a {@link SpringBeanLookupMessage}.
   */
  public static boolean isNotSpringFailure(BaseException exception) {
    // A null base message is neither type, so it counts as not a Spring failure.
    return !(exception.getBaseMessage() instanceof SpringContextCreationMessage)
        && !(exception.getBaseMessage() instanceof SpringBeanLookupMessage);
  }
}
