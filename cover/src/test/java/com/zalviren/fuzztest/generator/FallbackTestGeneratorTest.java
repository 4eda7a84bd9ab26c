package com.zalviren.fuzztest.generator;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.fuzztest.session.AbstractScenarioSource;
import com.zalviren.fuzztest.session.TestPlan;
import com.zalviren.tir.TestContext;
import java.nio.file.Path;
import java.util.Collections;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A fallback generator whose subs create no test fails with an error of the session's kind. */
class FallbackTestGeneratorTest {

  @Test
  void subsWithEmptyFallbackPlansEndInABaseException(@TempDir Path dir) throws Exception {
    final MethodGroup targets = new MethodGroup(MethodIdentifier.of(Object.class, "hashCode"));
    final FallbackTestGenerator generator = new FallbackTestGenerator(
        targets, Configuration.buildConfiguration(dir, Classpath.buildClasspath()));
    generator.addSub(new AbstractScenarioSource(targets) {
      @Override
      public TestPlan buildPlan() {
        return buildFallbackPlan();
      }

      @Override
      public TestPlan buildFallbackPlan() {
        return new TestPlan(Collections.emptyList(), this, new TestContext());
      }

      @Override
      public String describe() {
        return "empty";
      }
    });
    assertThrows(BaseException.class, generator::buildFallbackPlan);
  }
}
