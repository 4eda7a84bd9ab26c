package com.zalviren.tir2jdt;

import com.zalviren.combiner.core.TestClassSpec;
import com.zalviren.combiner.core.TestCombiner;
import com.zalviren.combiner.format.TestFormatter;
import com.zalviren.combiner.policy.MergePolicy;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.ReflectionContext;
import com.zalviren.cover.sandbox.execution.ExecutionContext;
import com.zalviren.cover.sandbox.execution.TemporaryThreadDomain;
import com.zalviren.shaded.org.eclipse.jface.text.BadLocationException;
import com.zalviren.shaded.org.eclipse.jface.text.Document;
import com.zalviren.shaded.org.eclipse.jface.text.IDocument;
import com.zalviren.shaded.org.eclipse.text.edits.TextEdit;
import com.zalviren.tir.TestCase;

import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Objects;

import lombok.SneakyThrows;

/**
 * Entry point for running test generation on com.zalviren.tir types.
 */
public final class SourceGenerator {
  private final Writer output;
  private final TestGenerationConfig resolver;
  private final TestCombiner combiner;

  private SourceGenerator(Configuration configuration, StringWriter writer) {
    this.resolver = new TestGenerationConfig(configuration, new ExpressionInlineOptions(configuration));
    this.output = Objects.requireNonNull(writer);
    this.combiner = new TestCombiner(new MergePolicy(), configuration);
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
            NameTemplate.parse(builder.resolver.getClassNameTemplate(), NameTemplate.Purpose.ClassName);
    NameTemplate methodName =
            NameTemplate.parse(builder.resolver.getMethodNameTemplate(), NameTemplate.Purpose.MethodName);

    TestCaseSourceBuilder sourceBuilder = new TestCaseSourceBuilder(
            testCase,
            TestNames.of(testCase, className, methodName),
            testCase.context.isIsolated() ?
                    builder.resolver.isolated() :
                    builder.resolver,
            new ReflectionContext(testCase.context.getEnvironment().getClassLoader())
    );
    // A raw List is passed on to TestClassSpec unchanged.
    List tests = sourceBuilder.build();

    builder.combiner.combine(new TestClassSpec(
            sourceBuilder.getPackageName(),
            sourceBuilder.getClassName(),
            tests,
            sourceBuilder.getImports(),
            sourceBuilder.getClassComment()));
    String unformattedResult = builder.combiner.getSource();
    try {
      // The edit offsets refer to this document, which holds the unformatted source.
      IDocument doc = new Document(unformattedResult);
      // 4104: format as a compilation unit, including comments
      TextEdit textEdit = new TestFormatter().format(4104, unformattedResult, 0, unformattedResult.length(),
              0, "\n");
      textEdit.apply(doc);
      unformattedResult = doc.get();
      // Indent list items inside Javadoc comments
      unformattedResult = unformattedResult.replace("* <li>", "*   <li>");
    } catch (BadLocationException e) {
      // Formatting failed: keep the unformatted source
    }

    // The write happens while switched to code under our control, and try-with-resources closes
    // the domain even if the write throws.
    try (TemporaryThreadDomain threadDomain = ExecutionContext.switchToCodeUnderOurControl()) {
      builder.output.write(unformattedResult);
    }
    // The returned text is exactly what was written: the formatted source, or the unformatted
    // source if formatting failed.
    writer.flush();
    return writer.toString();
  }
}
