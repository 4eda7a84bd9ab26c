package com.zalviren.cover.provider;

import com.zalviren.tir.expr.value.ValueExpression;
import com.zalviren.tir.model.MethodInfo;

import java.util.List;

/**
 * A source of answers for the calls a test makes on a mock: each input is the stubbing of a call
 * of the method on the mocked instance.
 */
public interface CaseGenerator {

  /** The stubbings for calls of the method on the instance; empty when this source has none. */
  List<GeneratedInput> generateInputs(
      ValueExpression instance, MethodInfo method, ProviderContext context);
}
