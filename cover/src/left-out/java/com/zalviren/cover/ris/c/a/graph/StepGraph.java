package com.zalviren.cover.ris.c.a.graph;

import com.zalviren.cover.commons.reflect.NameUtils;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.ris.synthesis.model.graph.action.ActionOutcome;
import com.zalviren.cover.ris.synthesis.model.graph.action.ActionReturn;
import com.zalviren.cover.ris.synthesis.model.graph.action.ActionThrow;
import com.zalviren.cover.ris.synthesis.model.graph.action.ActionVoid;
import com.zalviren.cover.ris.synthesis.model.graph.action.InvocationSite;
import com.zalviren.cover.ris.synthesis.model.graph.action.MethodActions;
import com.zalviren.cover.ris.expression.ArrayAccessExpr;
import com.zalviren.cover.ris.expression.ArrayExpr;
import com.zalviren.cover.ris.expression.BeanExpr;
import com.zalviren.cover.ris.expression.ChainNode;
import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.expression.FieldAccessExpr;
import com.zalviren.cover.ris.expression.InstanceFieldExpr;
import com.zalviren.cover.ris.expression.LiteralExpr;
import com.zalviren.cover.ris.expression.MethodInvocationExpr;
import com.zalviren.cover.ris.expression.UnknownExpr;
import com.zalviren.cover.ris.expression.VariableExpr;
import com.zalviren.cover.ris.trace.Event;
import com.zalviren.cover.ris.trace.FieldAssignment;
import com.zalviren.cover.ris.trace.InvocationRecord;
import com.zalviren.cover.ris.trace.TraceElement;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Graph of the steps of a test, with invocation steps ordered by their source events.
 */
public class StepGraph {
  private static final Logger logger = LoggerFactory.getLogger(StepGraph.class);

  /** Sorts contained events before the events containing them, otherwise by start time. */
  private static final Comparator<Event> stepOrder = (o1, o2) -> {
    // A container sorts after what it contains. For example, an event spanning 0..10 containing
    // one spanning 3..5 sorts after it, although it starts first.
    if (o1.contains(o2)) {
      return 1;
    }
    if (o2.contains(o1)) {
      return -1;
    }
    // Events where neither contains the other are ordered by start. The TreeMap treats a result of
    // 0 as the same key, so two such events with equal starts share one entry.
    return o1.getStart() - o2.getStart();
  };

  /** Steps in the order they were added. */
  private final Set<Expr> steps = new LinkedHashSet<>();
  /** Invocation steps mapped by their source event. */
  private final TreeMap<Event, ChainNode<?>> fixedSteps = new TreeMap<>(stepOrder);
  /** Literal, variable and array steps mapped by their value. */
  private final Map<Object, Expr> literals = new LinkedHashMap<>();
  /** Field access steps mapped by the source value. */
  private final Map<TraceElement, FieldAccessExpr> valueSteps = new LinkedHashMap<>();
  /** API methods mapped by their source value. */
  private final Map<TraceElement, MethodActions> apiMethods = new LinkedHashMap<>();
  /** Bean steps mapped by their source value. */
  private final Map<TraceElement, BeanExpr> invocations = new LinkedHashMap<>();

  /** Unknown creation steps mapped by their source value. */
  private final Map<TraceElement, UnknownExpr> creations = new LinkedHashMap<>();

  /**
   * Creates a builder adding steps to this graph.
   *
   * @return The builder for this graph.
   */
  public final ChainBuilder createVisitor() {
    return new ChainBuilder(this);
  }

  /** @return The last invocation step, if exists */
  @Nullable
  public final MethodInvocationExpr lastStep() {
    // Last by event order; instance field steps are skipped, so null is returned when only those
    // exist.
    List<MethodInvocationExpr> graphSteps = getGraphSteps();
    if (graphSteps.isEmpty()) {
      return null;
    }
    return graphSteps.get(graphSteps.size() - 1);
  }

  /** @return The steps contained by this model */
  public final Collection<Expr> getSteps() {
    // A read-only view that reflects later additions and removals.
    return Collections.unmodifiableSet(steps);
  }

  /** @return The invocation steps, sorted by their source events. */
  public final Collection<ChainNode<?>> getStepValues() {
    return fixedSteps.values();
  }

  /** @return The method invocations used in this model, sorted by their source events. */
  public final List<MethodInvocationExpr> getGraphSteps() {
    // Keeps event order and drops instance field steps.
    return fixedSteps.values()
        .stream()
        .filter(expr -> expr instanceof MethodInvocationExpr)
        .map(MethodInvocationExpr.class::cast)
        .collect(Collectors.toList());
  }

  /** @return The unknown creation steps used in this model. */
  public final Collection<UnknownExpr> getCreations() {
    return creations.values();
  }

  public final Collection<BeanExpr> getInvocations() {
    return invocations.values();
  }

  /** @return All API methods used by this model. */
  public final Collection<MethodActions> getApiMethods() {
    return apiMethods.values();
  }

  /** @return Actions of API methods used by this model. */
  public final Set<ActionOutcome> getApiActions() {
    // Outcomes shared by several methods appear once.
    return apiMethods.values().stream()
        .flatMap(m -> m.getAllOutcomes().stream())
        .collect(StreamCollectors.toSet());
  }

  public final void visit(StepVisitor visitor) {
    // Holds both steps and invocation sites, so each is emitted at most once per traversal.
    Set<Object> visited = new LinkedHashSet<>();
    visitor.begin();

    // For each invocation in event order: its receiver, then its arguments or assigned value, then
    // the step itself, then any API sites this made ready.
    for (ChainNode<?> step : fixedSteps.values()) {
      if (step.previous != null) {
        visitStep(step.previous, visitor, visited);
      }
      if (step instanceof MethodInvocationExpr) {
        for (Expr argument : step.arguments) {
          visitStep(argument, visitor, visited);
        }
      } else {
        // Fixed steps are only method invocations or instance field assignments.
        assert step instanceof InstanceFieldExpr
            : String.format("Unexpected invocation type: %s", step.getClass().getName());
        InstanceFieldExpr field = (InstanceFieldExpr) step;
        visitStep(field.value, visitor, visited);
      }
      // Marked before `visitApiActions` runs, so sites depending on this invocation count it as
      // defined.
      visited.add(step);
      step.accept(visitor);
      visitApiActions(visitor, visited);
    }
    visitor.end();
  }

  private void visitStep(Expr step, StepVisitor visitor, Set<Object> visited) {
    // Shared operands are emitted only once, at their first use.
    if (visited.contains(step)) {
      return;
    }
    // Marked before its operands are visited, so a step reached again through its own operands is
    // not re-entered.
    visited.add(step);
    // Visit arguments
    if (step instanceof ArrayExpr || step instanceof BeanExpr) {
      for (Expr argument : step.arguments) {
        visitStep(argument, visitor, visited);
      }
    } else if (step instanceof ArrayAccessExpr) {
      ArrayAccessExpr access = (ArrayAccessExpr) step;
      visitStep(access.array, visitor, visited);
      visitStep(access.index, visitor, visited);
    } else if (step instanceof MethodActions) {
      // Visit the API method, then its sites that became ready
      MethodActions methodActions = (MethodActions) step;
      // Returns early, so the method step is not emitted a second time at the end of this method.
      methodActions.accept(visitor);
      visitApiActions(visitor, visited);
      return;
    } else {
      // Invocations must only be reached after `visit` has emitted them. Reaching one here means
      // it was used before its event.
      assert !(step instanceof ChainNode)
          : "Invocation '" + step + "' should be already visited";
      assert step instanceof VariableExpr
          || step instanceof FieldAccessExpr
          || step instanceof LiteralExpr
          || step instanceof UnknownExpr
          : String.format("Unexpected step type: %s", step.getClass().getName());
    }
    step.accept(visitor);
  }

  /** Visits sites of visited API methods whose outcome steps only use visited invocations. */
  private void visitApiActions(StepVisitor visitor, Set<Object> visited) {
    // A site is emitted only once its method has been visited and every method invocation
    // reachable from its outcomes through arrays, beans and array accesses is visited. Other
    // operand kinds are emitted on demand below.
    for (MethodActions actions : apiMethods.values()) {
      // Proceed with remaining that have not been visited yet
      for (InvocationSite site : actions.getSites()) {
        if (!visited.contains(site)) {
          if (visited.contains(actions) &&
              // Are all dependencies defined?
              site.getOutcomes().stream().allMatch(outcome -> {
                Expr step = outcome.getStep();
                if (step == null) {
                  // Outcome that does not require any dependency
                  return true;
                }
                // Explores in first-in, first-out order. With no visited set, an operand shared
                // within an outcome may be checked more than once.
                Deque<Expr> queue = new ArrayDeque<>();
                queue.add(step);
                while (!queue.isEmpty()) {
                  step = queue.pop();
                  if (step instanceof MethodInvocationExpr) {
                    if (!visited.contains(step)) {
                      // Defined using an undefined invocation expression
                      return false;
                    }
                  } else if (step instanceof ArrayExpr || step instanceof BeanExpr) {
                    // `new Object[] { /* any dependency */ }`
                    // `new Bean(/* any dependency */)`
                    queue.addAll(Arrays.asList(step.arguments));
                  } else if (step instanceof ArrayAccessExpr) {
                    // `array[index]`
                    // Traverse index and array values
                    queue.addAll(Arrays.asList(step.arguments));
                  } else {
                    // Other step types have no operands to check
                    assert step instanceof VariableExpr
                        || step instanceof FieldAccessExpr
                        || step instanceof LiteralExpr
                        || step instanceof MethodActions
                        || step instanceof UnknownExpr
                        : String.format("Unexpected step type: %s", step.getClass().getName());
                  }
                }
                // Everything is fine
                return true;
              })
          ) {
            // Marked before visiting the outcome steps. Visiting a method step re-enters this
            // method, and the mark keeps this site from being emitted twice.
            visited.add(site);
            for (ActionOutcome outcome : site.getOutcomes()) {
              Expr step = outcome.getStep();
              if (step != null) {
                visitStep(step, visitor, visited);
              }
            }
            // The site follows its outcome steps, so their values are defined before it.
            visitor.visit(site);
          }
        }
      }
    }
  }

  /**
   * Finds a graph step that is defined.
   *
   * @param invocation Invocation record to search for.
   * @return The matching invocation step if found, otherwise null.
   */
  @Nullable
  public final MethodInvocationExpr getGraphStep(InvocationRecord invocation) {
    return findStep(invocation, MethodInvocationExpr.class);
  }

  /**
   * Finds a graph step.
   *
   * @param assignment Field assignment trace to search for.
   * @return The matching invocation step if found, otherwise null.
   */
  @Nullable
  public final InstanceFieldExpr getInvocation(FieldAssignment assignment) {
    return findStep(assignment, InstanceFieldExpr.class);
  }

  @Nullable
  private <T extends ChainNode<?>> T findStep(Event source, Class<T> invocationClass) {
    // Lookup uses `stepOrder` rather than `equals`, so any event comparing 0 with `source` finds
    // the step.
    ChainNode<?> result = fixedSteps.get(source);
    if (result == null) {
      return null;
    }
    // The type is checked only by this assertion. With assertions disabled, a mismatch surfaces
    // where the caller uses the result.
    assert invocationClass.isAssignableFrom(result.getClass())
        : String.format("Expected type to be assignable from %s but got %s",
            result.getClass().getName(), invocationClass.getName());
    // noinspection unchecked
    return (T) result;
  }

  /**
   * Finds a literal value step from the source.
   *
   * @param value Literal object to search for, can also be {@code null}.
   * @return The matching literal step if found, otherwise {@code null}.
   */
  @Nullable
  public final Expr getLiteral(@Nullable Object value) {
    // A null key is allowed, so a null literal can have its own step.
    return literals.get(value);
  }

  /**
   * Finds a value step from the source.
   *
   * @param value Object value to search for.
   * @return The matching value step if found, otherwise {@code null}.
   */
  @Nullable
  public final FieldAccessExpr getValueStep(TraceElement value) {
    return valueSteps.get(value);
  }

  /**
   * Finds the API method step for the value.
   *
   * @param value Object value to search for.
   * @return The matching API method step if found, otherwise {@code null}.
   */
  @Nullable
  public final MethodActions getApiMethod(TraceElement value) {
    return apiMethods.get(value);
  }

  /**
   * Gets the bean step for the runtime value.
   *
   * @param value Runtime bean value with known type.
   * @return The bean step for the value if found, otherwise {@code null}.
   */
  @Nullable
  public final BeanExpr getInvocationStep(TraceElement value) {
    return invocations.get(value);
  }

  /**
   * Gets the creation step for an object value.
   *
   * @param value Object value to get the creation step for.
   * @return The unknown creation step.
   */
  public final UnknownExpr getCreation(TraceElement value) {
    // Returns null when no creation step was added for the value.
    return creations.get(value);
  }

  /**
   * Removes all unreachable steps.
   */
  public final void removeUnreachable() {
    // Keeps only the steps that a full traversal emits. Unreached steps are dropped from the step
    // set and from the creation, API method, literal, value and bean maps.
    Set<Expr> reachable = new LinkedHashSet<>();
    visit(new RuntimeMocker() {
      @Override
      public final void visit(Expr step) {
        reachable.add(step);
      }
    });
    // `retainAll` on a map's `values()` view removes the matching entries from the map.
    steps.retainAll(reachable);
    creations.values().retainAll(reachable);
    apiMethods.values().retainAll(reachable);
    literals.values().retainAll(reachable);
    valueSteps.values().retainAll(reachable);
    invocations.values().retainAll(reachable);
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    RuntimeMocker printer = new RuntimeMocker() {
      @Override
      public final void visit(Expr step) {
        builder.append(' ');
        if (step instanceof MethodActions) {
          builder.append(((MethodActions) step).getDescription());
        } else {
          builder.append(step);
        }
        builder.append(NameUtils.LINE_SEPARATOR);

      }

      @Override
      public final void visit(InvocationSite site) {
        builder.append(' ');
        builder.append(site);
        builder.append(NameUtils.LINE_SEPARATOR);

      }
    };
    // Steps and sites are printed in traversal order between the two markers.
    builder.append("== begin test ===")
        .append(NameUtils.LINE_SEPARATOR);
    visit(printer);
    builder.append("== end test ===");
    return builder.toString();
  }

  /**
   * Adds an invocation step.
   *
   * @param step The step that represents the invocation.
   */
  final void addStep(ChainNode<?> step) {
    // The step must belong to this graph and must not have been added before.
    assert step.context == this : String.format("Expected step.container == this");
    assert !steps.contains(step) : "Expected step to not be in steps";
    // Ensure we have only one invocation step for an event
    assert !fixedSteps.containsKey(step.event) : "Expected the step to not be fixed";
    steps.add(step);
    fixedSteps.put(step.event, step);
    assert fixedSteps.get(step.event) == step : "Expected step to be fixed";
  }

  /**
   * Adds a field access step for an object value.
   *
   * @param step The step that represents the object.
   */
  final void addValueStep(FieldAccessExpr step) {
    putStep(valueSteps, step);
  }

  /**
   * Adds an array step.
   *
   * @param array The array step.
   */
  final void addArrayExpr(ArrayExpr array) {
    addKeyedStep(array);
  }

  /**
   * Adds a step that represents a variable.
   *
   * @param variable The variable step.
   */
  final void addVariable(VariableExpr variable) {
    addKeyedStep(variable);
  }

  /**
   * Adds a step that represents a literal value.
   *
   * @param step The literal step.
   */
  final void addLiteral(LiteralExpr step) {
    addToSteps(step);
    // Literal values share this map with variable and array steps; each key may hold only one
    // step.
    Expr prev = literals.put(step.value, step);
    assert prev == null
        : "Literal map contained step '" + prev + "' when trying to add '" + step + "'";
  }

  final void addApiMethod(MethodActions actions) {
    putStep(apiMethods, actions);
  }

  /** Adds a bean step. */
  final void addInvocation(BeanExpr step) {
    putStep(invocations, step);
  }

  /** Adds an array access. */
  final void addArrayAccess(ArrayAccessExpr array) {
    addToSteps(array);
  }

  /** Adds an unknown creation step. */
  final void addCreation(UnknownExpr expr) {
    putStep(creations, expr);
  }

  private <V extends Expr> void putStep(Map<TraceElement, V> map, V step) {
    addToSteps(step);
    // `step.type` is the source trace element and serves as the key; each element gets one step
    // per map.
    assert !map.containsKey(step.type) : "Did not expect the map to contain the step value";
    map.put(step.type, step);
  }

  /** Adds a step keyed by its value in the literal map. */
  private void addKeyedStep(Expr step) {
    addToSteps(step);
    assert step instanceof VariableExpr || step instanceof ArrayExpr
        : String.format("Unexpected step type: %s", step.getClass().getName());
    Expr prev = literals.put(step.type, step);
    assert prev == null
        : "Literal map contained step '" + prev + "' when trying to add '" + step + "'";
  }

  /** Adds a step to this graph. */
  private void addToSteps(Expr step) {
    assert step.context == this : String.format("Expected step.container == this");
    assert !steps.contains(step) : "Expected step to not be in steps";
    steps.add(step);
  }

  /**
   * Replaces every use of an operand in the steps with another one.
   *
   * @param operand The operand to be replaced.
   * @param newOperand The argument to be replaced with.
   * @return The number of replaced uses.
   */
  public final int replaceUses(Expr operand, Expr newOperand) {
    // Uses are matched by identity, not `equals`.
    int result = 0;
    for (Expr step : steps) {
      if (step instanceof VariableExpr ||
          step instanceof LiteralExpr ||
          step instanceof FieldAccessExpr ||
          step instanceof UnknownExpr) {
        // These steps have no operands, so they never hold a use.
        assert step.arguments.length == 0
            : String.format("Expected 0 opernads but got %d", Integer.valueOf(step.arguments.length));
      } else if (step instanceof MethodActions) {
        MethodActions actions = (MethodActions) step;
        for (InvocationSite site : actions.getSites()) {
          for (ActionOutcome outcome : site.getOutcomes()) {
            // Returned and thrown values of API outcomes count as uses. Void outcomes carry none.
            if (outcome instanceof ActionReturn) {
              ActionReturn actionReturn = (ActionReturn) outcome;
              if (actionReturn.value == operand) {
                actionReturn.value = newOperand;
                result++;
              }
            } else if (outcome instanceof ActionThrow) {
              ActionThrow actionThrow = (ActionThrow) outcome;
              if (actionThrow.getValue() == operand) {
                actionThrow.setValue(newOperand);
                result++;
              }
            } else {
              assert outcome instanceof ActionVoid
                  : String.format("Unexpected action type: %s", outcome.getClass().getName());
            }
          }
        }
      } else {
        assert step instanceof ArrayExpr
            || step instanceof ArrayAccessExpr
            || step instanceof MethodInvocationExpr
            || step instanceof InstanceFieldExpr
            || step instanceof BeanExpr
            : String.format("Unexpected step type: %s", step.getClass().getName());
        for (int i = 0; i < step.arguments.length; i++) {
          if (step.arguments[i] == operand) {
            step.arguments[i] = newOperand;
            result++;
          }
        }
        // The receiver and an assigned field value are held outside `arguments`, so they are
        // checked separately.
        if (step instanceof ChainNode) {
          ChainNode<?> dynamicStep = (ChainNode<?>) step;
          if (dynamicStep.previous == operand) {
            dynamicStep.previous = newOperand;
            result++;
          }
          if (step instanceof InstanceFieldExpr) {
            InstanceFieldExpr field = (InstanceFieldExpr) step;
            if (field.value == operand) {
              field.value = newOperand;
              result++;
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Removes a step from the graph. This step must have no uses.
   *
   * @param step The step to be removed.
   */
  public final void removeStep(Expr step) {
    // Replacing the step with itself changes nothing and only counts uses. For example, a step
    // used as two arguments and as one receiver gives 3, and removal is refused.
    int uses = replaceUses(step, step);
    if (uses != 0) {
      String stepLabel = step.label();
      throw new IllegalArgumentException(
          "Cannot remove step '" + stepLabel + "': it has " + uses + " uses");
    }
    // Remove the references to the removed step
    steps.remove(step);
    // Removed through the values view because the step is only known by its value, not its event
    // key.
    if (step instanceof ChainNode<?>) {
      fixedSteps.values().remove(step);
    } else if (step instanceof ArrayExpr ||
        step instanceof VariableExpr ||
        step instanceof LiteralExpr) {
      literals.values().remove(step);
    } else if (step instanceof MethodActions) {
      apiMethods.values().remove(step);
    } else if (step instanceof FieldAccessExpr) {
      valueSteps.values().remove(step);
    } else if (step instanceof UnknownExpr) {
      creations.values().remove(step);
    } else if (step instanceof BeanExpr) {
      invocations.values().remove(step);
    } else {
      // Array access steps live only in the step set.
      assert step instanceof ArrayAccessExpr
          : String.format("Unexpected step type: %s", step.getClass().getName());
    }
  }

  private static String getLabel(MethodActions actions) {
    return actions.label;
  }
}
