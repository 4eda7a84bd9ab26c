/*
 * Declares the read-only view of the fuzzing components that callers draw on: call, type and case
 * providers, result-matcher settings, a phase timer, a method index, a type-parameter
 * instantiator, a rank counter, two fixed limits, and two predicates on body steps.
 */
package com.zalviren.fuzztest.engine;

import com.zalviren.index.MethodIndex;
import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.CaseGenerator;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.provider.TypeProvider;
import com.zalviren.fuzztest.generation.RankCounter;
import com.zalviren.tir.ast.statement.TirStatement;
import com.zalviren.tir.types.generics.InstantiateTypeParameters;

public interface ExecutionContext
{
  public CallProvider getCallProvider();

  public ResultMatcherSettings getResultMatcherSettings();

  public TypeProvider getTypeProvider();

  public CaseGenerator getCaseGenerator();

  public PhaseTimer getPhaseTimer();

  public MethodIndex getMethodIndex();

  public InstantiateTypeParameters getTypeInstantiator();

  public int getDepth();

  public int getMaxRepeats();

  public RankCounter getRankCounter();

  /**
   * Both predicates take a statement from a test body together with the result of the run that
   * executed it.
   */
  public abstract boolean isSelectable(final TirStatement step, final TestResult result);

  public abstract boolean isRequired(final TirStatement step, final TestResult result);
}
