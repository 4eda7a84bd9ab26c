/*
 * Carries one target invocation through the stages that TestPrinter runs for it, together with its
 * trace, access checker, step graph and program context.
 */
package com.zalviren.cover.ris.extraction;

import com.zalviren.access.AccessChecker;
import com.zalviren.cover.ris.trace.InvocationRecord;
import com.zalviren.cover.ris.trace.SpringModel;
import com.zalviren.tir.ProgramContext;

import com.zalviren.cover.ris.c.a.graph.StepGraph;

public final class TestDocument {
  public final InvocationRecord target;
  public final SpringModel trace;
  public final AccessChecker context;
  public final StepGraph inputFlow;
  /**
   * The only non-final field; TestPrinter reads it back after the stages run, so a stage may swap
   * in another context.
   */
  public ProgramContext tir;

  TestDocument(
      InvocationRecord target,
      SpringModel trace,
      AccessChecker classInfo,
      StepGraph inputFlow,
      ProgramContext tir) {
    this.target = target;
    this.trace = trace;
    this.context = classInfo;
    this.inputFlow = inputFlow;
    this.tir = tir;
  }

  @Override
  public final String toString() {
    return "== begin test document ==\n"
        + "Target:\n"
        + target.toString()
        + "\n\n"
        + "Input flow:\n"
        + inputFlow.toString()
        + "\n\n"
        + "Tir:\n"
        + tir.toString()
        + "\n\n"
        + "== end test document ==";
  }
}
