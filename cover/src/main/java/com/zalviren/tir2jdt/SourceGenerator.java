package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.sandbox.execution.ExecutionContext;
import com.zalviren.cover.sandbox.execution.TemporaryThreadDomain;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseContext;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Objects;

import lombok.SneakyThrows;

/**
 * Entry point for running test generation on com.zalviren.tir types.
 */
public final class SourceGenerator {
  private final Writer output;
  private final TestGenerationConfig resolver;

  private SourceGenerator(Configuration configuration, StringWriter writer) {
    this.resolver = new TestGenerationConfig(configuration, new ExpressionInlineOptions(configuration));
    this.output = Objects.requireNonNull(writer);
  }

  /**
   * Convert TIR into a String.
   *
   * @param configuration the configuration to use
   * @param testCase TIR model
   * @return String containing test class source code
   */
  @SneakyThrows
  public static String generate(Configuration configuration, TestCase testCase) {
    StringWriter writer = new StringWriter();
    SourceGenerator builder = new SourceGenerator(configuration, writer);
    NameTemplate className =
            NameTemplate.parse(builder.resolver.getTestClassNameTemplate(), NameTemplate.Purpose.ClassName);
    NameTemplate methodName =
            NameTemplate.parse(builder.resolver.getTestMethodNameTemplate(), NameTemplate.Purpose.MethodName);

    // The method under test is linked from the test's Javadoc.
    TestCaseSourceBuilder sourceBuilder = new TestCaseSourceBuilder(
            new TestCaseContext(testCase, testCase.getMessage().orElse(null)),
            TestNames.create(testCase, className, methodName),
            builder.resolver,
            new MethodGroup(MethodIdentifier.of(testCase.methodUnderTest().getExecutable()))
    );
    // The builder renders the test class and formats it.
    String source = sourceBuilder.build();

    // The write happens while switched to code under our control, and try-with-resources closes
    // the domain even if the write throws.
    try (TemporaryThreadDomain threadDomain = ExecutionContext.switchToCodeUnderOurControl()) {
      builder.output.write(source);
    }
    // The returned text is exactly what was written.
    writer.flush();
    return writer.toString();
  }
}
