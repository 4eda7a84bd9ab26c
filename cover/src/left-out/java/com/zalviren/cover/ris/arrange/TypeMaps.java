package com.zalviren.cover.ris.arrange;

import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.expression.MethodInvocationExpr;
import com.zalviren.cover.ris.extraction.model.graph.mock.InvocationSite;
import com.zalviren.tir.type.ClassRef;
import com.zalviren.tir.type.Invocation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Field and method type maps.
 */
final class TypeMaps 
{
  /**
   * Each discovered step is associated with a type.
   */
  final Map<Expr, ClassRef> types = new LinkedHashMap<>();

  /**
   * Each invocation step is associated with a method.
   */
  final Map<MethodInvocationExpr, Invocation> methods =
      new LinkedHashMap<>();

  /**
   * Each mocked action step is associated with a method.
   */
  final Map<InvocationSite, Invocation> actionMethods =
      new LinkedHashMap<>();

  /**
   * Returns null for a step with no entry in types; callers assert non-null, so a gap shows only
   * when assertions are enabled.
   */
  public final ClassRef typeOf(Expr step) {
    return types.get(step);
  }
}
