package com.zalviren.fuzztest.generator;

import com.zalviren.assertion.generator.core.AssertionContext;
import com.zalviren.assertion.generator.core.AssertionGenerator;
import com.zalviren.assertion.generator.core.BooleanLiteralAssertionFilter;
import com.zalviren.assertion.generator.core.MethodPatternFilter;
import com.zalviren.cover.sandbox.loader.SandboxClassLoader;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.types.generics.InstantiateTypeParameters;

import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Adds assertions to a
 * {@link TestCase} using the assertion
 * generator
 */
public final class DefaultAssertionAdder implements AssertionAdder {
  private final MethodIndex methodIndex;
  private final long timeoutMillis;
  private final MessageFormatter messageFormatter;
  private final InstantiateTypeParameters typeParameters;
  /**
   * The proxy and class loader are fixed at construction. The third argument of addAssertions is
   * ignored in favour of these.
   */
  private SpringProxy springProxy;
  private ClassLoader classLoader;

  /**
   * Construct a DefaultAssertionAdder.
   *
   * @param methodIndex      - The method index.
   * @param timeoutMillis    - The soft timeout in milliseconds.
   * @param classLoader      - The class loader.
   * @param springProxy      - The spring lite proxy
   * @param messageFormatter - Object used to format the messages.
   * @param typeParameters   - The type parameter instantiation.
   */
  public DefaultAssertionAdder(
      MethodIndex methodIndex,
      long timeoutMillis,
      SandboxClassLoader classLoader,
      SpringProxy springProxy,
      MessageFormatter messageFormatter, InstantiateTypeParameters typeParameters) {
    this.springProxy = springProxy;
    this.classLoader = classLoader;
    this.methodIndex = methodIndex;
    this.timeoutMillis = timeoutMillis;
    this.messageFormatter = messageFormatter;
    this.typeParameters = typeParameters;
  }

  @Override
  public final TestCase addAssertions(
      TestCase testCase,
      @Nullable ResultMatcherSettings spring,
      @Nullable SpringProxy ignored) {

    // A new generator and set of filters is built on every call. Only the fields are shared
    // between calls.
    AssertionContext bound = AssertionContext.create(testCase, methodIndex);

    AssertionGenerator generator =
        new AssertionGenerator(
            methodIndex, bound);

    // The generated test method's declared name is handed to the generator.
    String testName = testCase.getTestMethod().getDeclaration().getNameInfo().getName();

    // Getters matching this pattern, such as getMvsUserName, are excluded both from assertions and
    // from the boolean literal filter.
    MethodPatternFilter mvPatternsToIgnore = MethodPatternFilter.of(
        Arrays.asList(
            Pattern.compile("^getMvs.*Name$")));

    BooleanLiteralAssertionFilter alwaysFalseBooleanLiteralsAssertionFilter =
        new BooleanLiteralAssertionFilter(mvPatternsToIgnore);

    // The soft timeout is in milliseconds. The generator receives an empty set and a false flag.
    return generator
        .generate(testCase,
            Collections.emptySet(),
            false,
            typeParameters,
            timeoutMillis,
            mvPatternsToIgnore,
            testName,
            alwaysFalseBooleanLiteralsAssertionFilter);
  }
}
