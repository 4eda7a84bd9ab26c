/*
 * Adds assertions to a test case by delegating to AssertionGenerator.generate with the session's
 * observer index, a type-parameter instantiator for the target package, and the soft per-method
 * timeout in milliseconds. Instances come only from create, which reads all three from the
 * session.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.index.MethodIndex;
import com.zalviren.fuzztest.generator.assertion.AssertionGenerator;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.types.generics.InstantiateTypeParameters;

import javax.annotation.Nullable;

/** Adds assertions to generated tests, using the soft per-method timeout. */
public final class TimedAssertionAdder implements AssertionAdder {
  private final MethodIndex context;
  /**
   * Converted once in create with Duration.toMillis, which drops any fraction of a millisecond, so
   * a soft timeout of 1500 microseconds becomes 1.
   */
  private final long timeoutMillis;
  private final InstantiateTypeParameters generator;

  private TimedAssertionAdder(
      MethodIndex context,
      long timeoutMillis,
      InstantiateTypeParameters generator) {
    this.context = context;
    this.timeoutMillis = timeoutMillis;
    this.generator = generator;
  }

  /** Creates a new {@link TimedAssertionAdder}. */
  public static TimedAssertionAdder create(
      FuzzTestSession session, String targetPackage) {
    InstantiateTypeParameters instantiate =
        new InstantiateTypeParameters(
            targetPackage, session.getUserClassLoader(), session.getObserverIndex());
    return new TimedAssertionAdder(
        session.getObserverIndex(),
        session.getConfiguration().getPerMethodTimeouts().getSoftTimeout().toMillis(),
        instantiate);
  }

  @Override
  public final TestCase addAssertions(
      TestCase initialTest,
      @Nullable ResultMatcherSettings resultMatcherSettings,
      @Nullable SpringProxy generator) {
    // this.generator is the instantiator field; the SpringProxy parameter of the same name shadows
    // it, so the qualifier is what selects the field.
    return AssertionGenerator.generate(
        initialTest, context,
        resultMatcherSettings,
        this.generator,
        timeoutMillis);
  }
}
