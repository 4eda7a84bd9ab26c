/*
 * Gives read-only access to a provider context: the value's type term, the method and parameter it
 * is for, the construction depth limit, the test case, the call trace and the test base class
 * name.
 */
package com.zalviren.cover.provider.context;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.tir.InvocationResult;
import com.zalviren.tir.types.terms.model.TypeTerm;

import java.lang.reflect.Executable;
import java.util.List;

import javax.annotation.Nullable;

public interface ContextView {
  TypeTerm getMutType();

  @Nullable
  MethodIdentifier getMethodIdentifier();

  @Nullable
  String getParameterName();

  int getMaxConstructionDepth();

  InvocationResult getTestCase();

  List<Executable> getObjectCreatorCallTrace();

  ClassName getTestBaseClassName();
}
