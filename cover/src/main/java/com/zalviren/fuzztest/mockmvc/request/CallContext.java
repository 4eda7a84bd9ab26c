package com.zalviren.fuzztest.mockmvc.request;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.tir.term.core.Term;
import com.zalviren.tir.expr.nodes.Expression;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Describes the values and sequence of calls that can reproduce a single test case for the target class.
 */
public final class CallContext {
  
  /**
   * Filled in path-variable order; a null value only gets here when a Map path variable is
   * present.
   */
  public List<Pair<String, Term>> parameterValues = new ArrayList<>();
  /**
   * A TreeMap keeps bindings sorted by name, so output order is stable.
   */
  public Map<String, ParamBinding> bindings = new TreeMap<>();
  public List<Expression> parameterTypes = new ArrayList<>();
  public ResolvedCallData expression;
  public Map<String, Term> resolvedTypes = new LinkedHashMap<>();
  
}
