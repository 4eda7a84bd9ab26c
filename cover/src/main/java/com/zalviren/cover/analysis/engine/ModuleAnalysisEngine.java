package com.zalviren.cover.analysis.engine;

import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisResult;
import com.zalviren.cover.analysis.AnalysisResultSpliterator;
import com.zalviren.cover.analysis.AnalysisStatistics;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.fuzztest.session.AbstractScenarioSource;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.fuzztest.session.TestPlan;
import com.zalviren.tir.PlannedTest;
import com.zalviren.tir.TestCase;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * The analysis engine that writes tests by fuzzing the module's methods in this process, which
 * {@code AnalysisEngineBuilder} selects when neither an analyzer, a dummy scenario nor remote AI
 * is set. One fuzz test session serves the engine: it classifies the methods under test into
 * scenarios, and each scenario's plan (its tests, or its fallback's) is one analysis result.
 */
public final class ModuleAnalysisEngine implements AnalysisEngine {
  private static final Logger logger = LoggerFactory.getLogger(ModuleAnalysisEngine.class);

  private final Configuration configuration;
  private final String module;
  @Nullable private FuzzTestSession session;

  public ModuleAnalysisEngine(final Configuration configuration, final String module) {
    this.configuration = configuration;
    this.module = module;
  }

  @Override
  public AnalysisResultSpliterator analyze(final MethodsUnderTest methodsUnderTest) {
    final Iterator<AbstractScenarioSource> scenarios =
        session().generateScenarios(methodsUnderTest.methods).iterator();
    final boolean skeletonsOnly = configuration.isEnabled(Feature.SKELETON_TESTS_ONLY);
    return FullAnalysisEngine.inProcessResults(
        scenarios, scenario -> analyze(scenario, skeletonsOnly), configuration);
  }

  /**
   * The tests of the scenario's plan (its fallback plan of skeleton tests when only those are
   * asked for), with the messages gathered while planning; a plan that fails (e.g. a trivial
   * constructor) is the error of that scenario's methods alone.
   */
  private static AnalysisResult analyze(final AbstractScenarioSource scenario, final boolean skeletonsOnly) {
    final TestPlan plan;
    try {
      plan = skeletonsOnly ? scenario.buildFallbackPlan() : scenario.buildPlan();
    } catch (final BaseException e) {
      return new AnalysisResult.Error(scenario.getTargets(), new AnalysisStatistics(),
          e.getBaseMessage(), Collections.emptyList());
    }
    final List<TestCase> testCases =
        plan.getTests().stream().map(PlannedTest::getTestCase).collect(Collectors.toList());
    if (skeletonsOnly) {
      testCases.forEach(test -> test.setSkeleton(true));
    }
    logger.debug("{} test(s) from scenario {}", testCases.size(), scenario);
    return new AnalysisResult.Success(
        scenario.getTargets(), new AnalysisStatistics(), testCases, plan.messages);
  }

  private FuzzTestSession session() {
    if (session == null) {
      session = FuzzTestSession.create(configuration, module);
    }
    return session;
  }

  @Override
  public Configuration getConfiguration() {
    return configuration;
  }

  @Override
  public void close() {
    UserCodeSecurityManager.uninstall();
    if (session != null) {
      session.close();
    }
  }
}
