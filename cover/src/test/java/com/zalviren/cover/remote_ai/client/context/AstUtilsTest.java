package com.zalviren.cover.remote_ai.client.context;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.zalviren.analysis.ClassRepository;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import java.util.Collections;
import org.junit.jupiter.api.Test;

class AstUtilsTest {

  @Test
  void strippingKeepsTheNestedClassOfARetainedMethod() {
    StubClassBuilder stub =
        new StubClassBuilder(ClassName.ofString("demo.Outer"), true, mock(ClassRepository.class), null);
    stub.addNestedClass(ClassName.ofString("demo.Outer$Inner"));
    MethodIdentifier run = MethodIdentifier.of("demo.Outer$Inner", "run", "()V");
    stub.addMethod(run, false);

    AstUtils.stripNonTargetMembers(Collections.singletonList(run), stub);

    assertTrue(stub.unit.toString().contains("class Inner"), stub.unit.toString());
    assertTrue(stub.unit.toString().contains("run()"), stub.unit.toString());
  }
}
