/*
 * Collects the follow-up calls and field writes recorded on an object after it was created, so
 * they can be replayed on it as chain steps. build first finds the invocation that produced the
 * creator expression, directly or through nested array loads. It then keeps interceptor
 * invocations and field assignments of the element that start strictly after that invocation ends
 * and before the use site. Candidates are pruned by method name, by their trace ancestors and by
 * accessibility, then sorted, capped at 15 and added to a ChainBuilder rooted at the creator,
 * which is what build returns.
 */
package com.zalviren.cover.ris.c.a.resolve;

import com.zalviren.access.AccessChecker;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.reflect.ReflectionException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.c.a.graph.ChainBuilder;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.extraction.flow.graph.actions.MethodActions;
import com.zalviren.cover.ris.expression.ArrayAccessExpr;
import com.zalviren.cover.ris.expression.BeanExpr;
import com.zalviren.cover.ris.expression.ChainNode;
import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.expression.FieldAccessExpr;
import com.zalviren.cover.ris.expression.MethodInvocationExpr;
import com.zalviren.cover.ris.mock.UseSite;
import com.zalviren.cover.ris.trace.Event;
import com.zalviren.cover.ris.trace.FieldAssignment;
import com.zalviren.cover.ris.trace.InvocationRecord;
import com.zalviren.cover.ris.trace.MethodInvocation;
import com.zalviren.cover.ris.trace.SpringModel;
import com.zalviren.cover.ris.trace.TraceElement;
import com.zalviren.cover.ris.lookup.ExecutableLookup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class InvocationSelector implements ChainSelector {
  private static final Logger logger = LoggerFactory.getLogger(InvocationSelector.class);
  /**
   * Whole-name match via matches(): get, is, has, to and find alone or followed by an uppercase
   * letter, plus equals, hashCode and finalize. So getName and toString are dropped, while getter
   * or total are kept because the prefix is followed by a lowercase letter.
   */
  private static Pattern ignoredMethodPattern =
      Pattern.compile("((get|is|has|to|find)(|[A-Z].*))|equals|hashCode|finalize");

  private final SpringModel trace;
  private final AccessChecker sandbox;
  private final ClassLoader classLoader;
  private final String className;
  private final Expr creator;

  public InvocationSelector(SpringModel trace, ClassLoader classLoader, AccessChecker sandbox, String className, Expr creator) {
    this.trace = trace;
    this.sandbox = sandbox;
    this.classLoader = classLoader;
    this.className = className;
    this.creator = creator;
  }

  @Override
  public final Expr build(TraceElement element, UseSite site, StepGraph req) {

    // Immutable creator types and creators that are MethodActions, bean or field-access
    // expressions get no follow-up steps.
    if (creator.type.isImmutable()
        || creator instanceof MethodActions
        || creator instanceof BeanExpr
        || creator instanceof FieldAccessExpr) {
      return null;
    }

    final InvocationRecord invocation;
    if (creator instanceof MethodInvocationExpr) {
      invocation = (InvocationRecord) ((MethodInvocationExpr) creator).invocation;
    } else {
      // Only the assert enforces the array-load case; with assertions off, any other creator type
      // fails with ClassCastException on the cast below.
      assert creator instanceof ArrayAccessExpr
          : String.format(
              "Expected creator instanceof ArrayLoadInitStep but got %s",
              creator.getClass().getName());
      ArrayAccessExpr step = (ArrayAccessExpr) creator;

      // walk down nested array loads until the invocation producing the array
      while (true) {
        final Expr array = step.array;
        // For a creator like call()[i][j], step.array is call()[i], then call(), whose invocation
        // ends the loop.
        if (array instanceof MethodInvocationExpr) {
          invocation = (InvocationRecord) ((MethodInvocationExpr) array).invocation;
          break;
        }
        assert array instanceof ArrayAccessExpr
            : String.format(
                "Expected array instanceof ArrayLoadInitStep but got %s",
                array.getClass().getName());
        step = (ArrayAccessExpr) array;
      }
    }
    // The window is exclusive at both ends: with the creating invocation ending at 10 and a
    // preceding step ending at 20, before is 21 and only events starting at 11 to 20 qualify;
    // without a preceding step the bound is the target invocation's start.
    final int after = invocation.getEnd();
    final int before;

    if (site.getPreceding() != null) {
      before = site.getPreceding().invocation.getEnd() + 1;
    } else {
      before = site.getTarget().invocation.getStart();
    }

    // Exceptional invocations, getter-like and Object-style names, and Optional.filter calls are
    // discarded; the field assignments below only get the window filter.
    final List<InvocationRecord> candidates =
        trace.getInterceptors(element)
            .stream()
            .filter(
                e ->
                    e.getStart() > after
                        && e.getStart() < before)
            .filter(e -> !e.isExceptional())
            .filter(
                e -> {
                  if (ignoredMethodPattern.matcher(e.method.methodName).matches()) {
                    return false;
                  } else if (e.method.className.equals("java.util.Optional")
                      && e.method.methodName.equals("filter")) {
                    return false;
                  }
                  return true;
                })
            .collect(Collectors.toList());

    final List<FieldAssignment> fieldAssignments =
        trace.getExtensions(element)
            .stream()
            .filter(fa -> fa.getStart() > after && fa.getStart() < before)
            .collect(Collectors.toList());

    List<Event> events = new ArrayList<>();
    events.addAll(candidates);
    events.addAll(fieldAssignments);

    // Remove intermediates in the flow representation - using the selected method invocations
    // instead - that have ancestor methods or field assignments selected and represented in
    // the IR.
    final LinkedHashSet<Event> allRuntimeValues = new LinkedHashSet<Event>(events);
    allRuntimeValues.add(invocation);
    final List<Event> notRecorded = new ArrayList<>();
    for (Event candidate : events) {
      final boolean hasRecordedAncestor =
          Arrays.stream(trace.getAncestors(candidate)).anyMatch(allRuntimeValues::contains);
      if (!hasRecordedAncestor) {
        notRecorded.add(candidate);
      }
    }
    final List<Event> notCovered = notRecorded;
    // Ancestors of every step already in the graph; a candidate that is itself one of them is
    // removed next.
    final Set<InvocationRecord> ancestorActions = new LinkedHashSet<>();
    for (final ChainNode prevStep : req.getStepValues()) {
      ancestorActions.addAll(Arrays.asList(trace.getAncestors(prevStep.invocation)));
    }

    final List<Event> notInIr =
        notCovered
            .stream()
            .filter(invocation1 -> !ancestorActions.contains(invocation1))
            .collect(Collectors.toList());
    final Set<InvocationRecord> api =
        req.getApiActions()
            .stream()
            .map(m -> m.invocation)
            .collect(StreamCollectors.toSet());

    final Set<InvocationRecord> usedInIr =
        req.getGraphSteps()
            .stream()
            .map(step -> (InvocationRecord) step.invocation)
            .collect(StreamCollectors.toSet());

    // A candidate under an API action is always kept; otherwise it is kept only when none of its
    // ancestors is a graph step's invocation.
    final List<Event> selectedInvocations = new ArrayList<>();
    for (final Event candidate : notInIr) {
      final InvocationRecord[] ancestors = trace.getAncestors(candidate);
      final boolean isApiMethod =
          Arrays.stream(ancestors).anyMatch(api::contains);
      if (isApiMethod) {
        selectedInvocations.add(candidate);
      } else {
        final boolean isIrMethod =
            Arrays.stream(ancestors).noneMatch(usedInIr::contains);
        if (isIrMethod) {
          selectedInvocations.add(candidate);
        }
      }
    }

    final List<Event> combined = selectedInvocations;
    // limit how many invocations can be used and reduces the generated output

    final List<Event> selectedCandidates1 =
        combined.stream()
                .filter(this::isAccessible)
                .sorted()
                .collect(Collectors.toList());

    final List<Event> selectedCandidates2 =
        selectedCandidates1.size() < 15
            ? selectedCandidates1
            : selectedCandidates1.subList(0, 15);

    final ChainBuilder visitor = req.createVisitor();
    // The creator is registered as the root before any step that uses it as receiver.
    visitor.addRoot(creator.type, creator);

    for (Event tr: selectedCandidates2) {
      if (tr instanceof MethodInvocation) {
        visitor.addMethodInvocation((MethodInvocation) tr, creator, new Expr[0]);
      } else {
        assert tr instanceof FieldAssignment
                : String.format(
                "Expected invocation instanceof PutFieldInvocation but got %s",
                tr.getClass().getName());
        visitor.addFieldAssignment((FieldAssignment) tr, creator, null);
      }
    }

    // The creator itself is returned whether or not any step was added.
    return creator;
  }

  /**
   * Invocation records pass only when ExecutableLookup finds their method under the checker and
   * class name, and a ReflectionException counts as failure. Every other event, expected to be a
   * field assignment, passes.
   */
  private boolean isAccessible(Event invocation) {
    if (invocation instanceof InvocationRecord) {
      InvocationRecord mi = (InvocationRecord) invocation;
      try {
        return ExecutableLookup.hasExecutable(sandbox, classLoader, mi.method, className);
      } catch (ReflectionException e) {
        return false;
      }
    }
    assert invocation instanceof FieldAssignment
        : String.format(
            "Expected invocation instanceof PutFieldInvocation but got %s",
            invocation.getClass().getName());
    return true;
  }

}
