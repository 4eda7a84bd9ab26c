/*
 * Declares the settings a generation run reads: exception matching, timeouts, type instantiation,
 * value recording and a phase timer. It also declares hooks that turn a TestCase into a
 * TestScenario, rank a TestResult by priority, run a boolean check over an index, length, timings
 * and emitted tests, and collect Actions for a result.
 */
package com.zalviren.fuzztest.engine;

import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.fuzztest.values.RecordedValuesStore;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.replay.scenario.TestScenario;
import com.zalviren.tir.decision.ExceptionMatcher;
import com.zalviren.tir.types.generics.InstantiateTypeParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface GenerationConfig {

  ExceptionMatcher getExceptionMatcher();

  TestScenario toExpression(TestCase testCase);

  Timeouts getTimeouts();

  int limit(int depth, int length);

  InstantiateTypeParameters getTypeInstantiator();

  RecordedValuesStore getRecorder();

  int getPriority(TestResult result);

  PhaseTimer getPhaseTimer();

  boolean isEnabled();

  boolean accepts(int index, int length, List timings, List emittedTests);

  Collection<Action> collectFor(TestResult result);
}
