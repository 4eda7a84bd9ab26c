/*
 * Adds assertions to an in-flight test case by calling the static
 * AssertionGenerator.addAssertions. It passes the session's observer index, a type instantiator
 * built from the given name, the result-matcher settings and the per-method soft timeout. create
 * reads all of these from a FuzzTestSession before any call. When the generated case has no
 * assertions, its outcome is recorded on the writer of the input case and then cleared on the
 * returned case.
 */
package com.zalviren.fuzztest.timeout;

import com.zalviren.index.MethodIndex;
import com.zalviren.assertion.generator.core.AssertionGenerator;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.fuzztest.generator.AssertionAdder;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.types.generics.InstantiateTypeParameters;

import java.util.Optional;

/**
 * Implementation of AssertionAdder that generates assertions within the
 * per-method soft timeout.
 */
public final class SoftTimeoutAssertionAdder implements AssertionAdder {

  /**
   * Soft per-method timeout in milliseconds, read from the session configuration in create.
   */
  private final long timeoutMillis;
  private final ClassLoaderTypes finder;
  private final MethodIndex source;
  private final InstantiateTypeParameters classFinder;

  private SoftTimeoutAssertionAdder(
      long timeoutMillis,
      ClassLoaderTypes finder,
      MethodIndex source,
      InstantiateTypeParameters cloneFactory) {
    this.timeoutMillis = timeoutMillis;
    this.finder = finder;
    this.source = source;
    this.classFinder = cloneFactory;
  }

  /**
   * Creates a new instance for the given fuzz test session.
   *
   * @param session  current session
   * @param methodName  name used to create the type factory
   * @return an instance
   */
  public static SoftTimeoutAssertionAdder create(
      FuzzTestSession session, String methodName) {
    // The name fills the same constructor slot that MethodAssertionAdder fills with the group's
    // package.
    InstantiateTypeParameters classFinder =
        new InstantiateTypeParameters(
            methodName, session.getUserClassLoader(),
            session.getObserverIndex());
    return new SoftTimeoutAssertionAdder(
        session.getConfiguration().getPerMethodTimeouts()
            .getSoftTimeout().toMillis(),
        new ClassLoaderTypes(session.getUserClassLoader()),
        session.getObserverIndex(),
        classFinder);
  }

  @Override
  public final TestCase addAssertions(
      TestCase inflightCase,
      ResultMatcherSettings resultMatcherProperties,
      SpringProxy context) {
    TestCase withAssertions =
        AssertionGenerator.addAssertions(
            inflightCase, source, resultMatcherProperties, classFinder,
            timeoutMillis);
    // The outcome moves to the input case's writer and is emptied here, so the returned case
    // carries no outcome. Both branches return the same object.
    if (!withAssertions.hasAssertions()) {
      ((TestWriter) TestCaseWriter.of(inflightCase))
          .recordOutcome(withAssertions.getOutcome());
      withAssertions.setOutcome(Optional.empty());
      return withAssertions;
    }
    return withAssertions;
  }
}
