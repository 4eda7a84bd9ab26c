package com.zalviren.cover.spring.context;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.zalviren.cover.codegen.context.ClassContext;
import com.zalviren.tir.replay.scenario.TestScenario;
import com.zalviren.tir.types.model.core.TypeModel;
import java.util.Collections;
import org.junit.jupiter.api.Test;

class TestCaseBuilderTest {

  @Test
  void buildWithoutSpringLoaderResolvesTheOwnersClasses() {
    TestScenario scenario =
        new TestCaseBuilder(null, null, null)
            .build(
                null,
                Collections.emptyList(),
                TypeModel.fromClass(TestCaseBuilderTest.class),
                new ClassContext("com/zalviren/cover/spring/context/TestCaseBuilderTest"));

    assertSame(
        TestCaseBuilderTest.class,
        scenario.getEnvironment().getEnvironment().loadClass(TestCaseBuilderTest.class.getName()));
  }
}
