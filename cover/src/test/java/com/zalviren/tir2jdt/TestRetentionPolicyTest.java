package com.zalviren.tir2jdt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.limitation.NoMeaningfulAssertionMessage;
import com.zalviren.cover.message.limitation.NoNonThrowingInputsMessage;
import com.zalviren.cover.message.limitation.SpringContextCreationMessage;
import com.zalviren.cover.message.limitation.TimeoutInArrangeOrActSectionMessage;
import com.zalviren.cover.message.verification.TestCompilationMessage;
import com.zalviren.cover.message.verification.TestExecutionMessage;
import java.nio.file.Paths;
import java.util.Collections;
import org.junit.jupiter.api.Test;

/** Which failed tests are kept: each KEEP feature keeps its own group of messages only. */
class TestRetentionPolicyTest {

  private static boolean kept(BaseMessage message, Feature... features) {
    return TestRetentionPolicy.isTestKept(
        Configuration.buildConfiguration(Paths.get("."), null).withEnabled(features), message);
  }

  @Test
  void eachFeatureKeepsItsGroup() {
    BaseMessage spring = new SpringContextCreationMessage("", new RuntimeException());
    BaseMessage compilation = new TestCompilationMessage("", Collections.emptyList());

    assertFalse(kept(new NoMeaningfulAssertionMessage()));
    assertTrue(kept(new NoMeaningfulAssertionMessage(), Feature.KEEP_TESTS_WITHOUT_ASSERTIONS));
    assertTrue(kept(compilation, Feature.KEEP_NON_COMPILING_TESTS));
    assertFalse(kept(compilation, Feature.KEEP_THROWING_TESTS));
    assertTrue(kept(new TestExecutionMessage("", null), Feature.KEEP_NONDETERMINISTIC_TESTS));
    assertTrue(kept(spring, Feature.KEEP_THROWING_TESTS));
    assertTrue(kept(new NoNonThrowingInputsMessage(null), Feature.KEEP_THROWING_TESTS));
    assertFalse(kept(new NoNonThrowingInputsMessage(null), Feature.KEEP_TESTS_WITH_VIOLATIONS));
    assertTrue(
        kept(new TimeoutInArrangeOrActSectionMessage("1s"), Feature.KEEP_TESTS_WITH_VIOLATIONS));

    assertFalse(TestRetentionPolicy.isNotSpringFailure(new BaseException(spring)));
    assertTrue(TestRetentionPolicy.isNotSpringFailure(new BaseException(compilation)));
  }
}
