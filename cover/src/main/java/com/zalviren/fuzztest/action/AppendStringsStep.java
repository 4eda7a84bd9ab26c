/*
 * Builds a neighbour test by resolving each stored type name through a writer's type table and
 * appending the resulting type to a step-owning copy of the test. Equality and hashing combine the
 * Action state with the name list.
 */
package com.zalviren.fuzztest.action;

import com.zalviren.fuzztest.engine.Action;
import com.zalviren.fuzztest.engine.ActionSet;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.types.model.reference.TypeReference;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

/**
 * Appends a type reference for each of the given type names to a copy of the
 * test, working from the last name to the first
 */
public final class AppendStringsStep extends Action {

  private final List<String> strings;

  public AppendStringsStep(
      TestCase test,
      int generation,
      int depth,
      int index,
      InitialAction initAction,
      int ordinal,
      List<String> mutations,
      int distributionMu,
      int distributionSigma,
      Map<Integer, Integer> selectedCounts
  ) {
    super(test, generation, depth, index, initAction, ordinal,
        distributionMu, distributionSigma, selectedCounts);
    // Stored as its own ArrayList, so later changes to the caller's list do not alter this action.
    strings = new ArrayList<>(mutations);
  }

  @Override
  public final ActionSet expand(int numNeighbors) {
    TestCase newTest = testCase.copyWithOwnSteps();
    // Starting the iterator at size() walks backwards: for names [A, B, C] the types are appended
    // C, then B, then A. An empty list leaves the copy unchanged.
    for (ListIterator<String> iter = strings.listIterator(strings.size());
        iter.hasPrevious(); ) {
      String s = iter.previous();
      // A fresh writer is made for each name, and each one works over the same newTest.
      TestWriter w = TestCaseWriter.forTest(newTest);
      TypeReference typeReference = w.types().forName(s);
      w.appendType(TypeFactory.of(typeReference));
    }
    return new ActionSet(newTest);
  }

  @Override
  protected final void appendDetails(StringBuilder b) {
    super.appendDetails(b);
    b.append(": append ");
    b.append(strings);
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof AppendStringsStep)) {
      return false;
    }

    if (!super.equals(obj)) {
      return false;
    }

    AppendStringsStep that = (AppendStringsStep) obj;
    return Objects.equals(this.strings, that.strings);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(super.hashCode(), strings);
  }
}
