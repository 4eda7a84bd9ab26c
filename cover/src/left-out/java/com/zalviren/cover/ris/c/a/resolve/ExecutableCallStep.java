/*
 * Decides whether a recorded constructor call can become a step of a chain being built for a use
 * site. build returns null for any element that is not a ConstructorInvocation, whose class has
 * proxy interfaces in the trace, that starts at or after the site's position, that has a
 * reflective type, or that encloses a step already in the StepGraph. The negated flag turns that
 * last check off. A surviving candidate is resolved to a reflective Executable, matched through
 * ExecutableLookup against the AccessChecker and class name, screened for an excluded declaring
 * class, and handed to a ChainBuilder from the graph.
 */
package com.zalviren.cover.ris.c.a.resolve;

import com.zalviren.access.AccessChecker;
import com.zalviren.cover.commons.reflect.ClassSetUtils;
import com.zalviren.cover.commons.reflect.ReflectionException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.c.a.graph.ChainBuilder;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.mock.UseSite;
import com.zalviren.cover.ris.trace.ConstructorInvocation;
import com.zalviren.cover.ris.trace.Event;
import com.zalviren.cover.ris.trace.SpringModel;
import com.zalviren.cover.ris.trace.TraceElement;
import com.zalviren.cover.ris.lookup.ExecutableLookup;

import java.lang.reflect.Executable;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class ExecutableCallStep implements ChainSelector {
  private static final Logger logger = LoggerFactory.getLogger(ExecutableCallStep.class);

  private final AccessChecker sandbox;
  private final SpringModel trace;
  private final ClassLoader classLoader;
  private final String className;
  /**
   * When true, the enclosing-step test in build never rejects a candidate; when false, a candidate
   * that contains any prior step's invocation is rejected.
   */
  private final boolean negated;

  public ExecutableCallStep(
      SpringModel trace, ClassLoader classLoader, AccessChecker sandbox, String className, boolean negated) {
    this.sandbox = sandbox;
    this.trace = trace;
    this.classLoader = classLoader;
    this.className = className;
    this.negated = negated;
  }

  @Nullable
  @Override
  public final Expr build(TraceElement element, UseSite site, StepGraph req) {

    if (!(element instanceof ConstructorInvocation)) {
      return null;
    }
    final ConstructorInvocation methodInvocation = (ConstructorInvocation) element;
    if (trace.hasProxyInterfaces(methodInvocation.method.className)) {
      return null;
    }
    if (methodInvocation.getStart() >= ChainSelector.positionOf(site)) {
      return null;
    }

    if (trace.getReflectiveType(element) != null) {
      return null;
    }

    final Event invocation = site.getTarget().invocation;

    // a constructor enclosing an already chosen step is skipped, unless negated
    boolean anyMatch =
        req.getStepValues()
            .stream()
            .anyMatch(
                previousStep -> {
                  if (methodInvocation.contains(previousStep.invocation)) {
                    return !negated;
                  }
                  return false;
                });
    if (anyMatch) {
      return null;
    }
    Executable executable;
    try {
      // A ReflectionException while loading the constructor drops only this candidate and returns
      // null.
      executable = methodInvocation.method.toExecutable(classLoader);
    } catch (ReflectionException e) {
      return null;
    }

    // A null match means the lookup found nothing usable for className under the checker, so no
    // step is built.
    final Executable matching =
        ExecutableLookup.findExecutable(sandbox, executable, className);
    if (matching == null) {
      return null;
    }

    // skip candidates whose declaring class is excluded
    final Class<?> declaringClass = executable.getDeclaringClass();
    if (ClassSetUtils.isExcluded(declaringClass)) {
      return null;
    }
    final ChainBuilder visitor = req.createVisitor();
    return visitor.addConstructorInvocation(methodInvocation, null, new Expr[0]);
  }
}
