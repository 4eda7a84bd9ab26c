package com.zalviren.cover.ris.resolution;

import com.zalviren.access.AccessChecker;
import com.zalviren.cover.commons.reflect.Accessor;
import com.zalviren.cover.commons.reflect.ClassSetUtils;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.analysis.model.graph.action.ActionOutcome;
import com.zalviren.cover.ris.analysis.model.graph.action.MethodActions;
import com.zalviren.cover.ris.expression.ArrayAccessExpr;
import com.zalviren.cover.ris.expression.ArrayExpr;
import com.zalviren.cover.ris.expression.BeanExpr;
import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.expression.FieldAccessExpr;
import com.zalviren.cover.ris.expression.InstanceFieldExpr;
import com.zalviren.cover.ris.expression.LiteralExpr;
import com.zalviren.cover.ris.expression.MethodInvocationExpr;
import com.zalviren.cover.ris.expression.UnknownExpr;
import com.zalviren.cover.ris.expression.VariableExpr;
import com.zalviren.cover.ris.lookup.ExecutableLookup;
import com.zalviren.tir.type.ClassRef;
import com.zalviren.tir.type.Invocation;
import com.zalviren.tir.typing.constraints.refs.ArgumentList;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.runtime.context.ExpressionContext;
import com.zalviren.types.TypeUtils;

import java.lang.reflect.Executable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Resolves the types of steps, using the way array steps are used elsewhere in their graph.
 */
public class DefaultStepResolver implements StepResolver {
  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultStepResolver.class);

  private final ClassLoader classLoader;
  private final ExpressionBuilder factory;
  private final ExpressionContext typeContext;
  private final AccessChecker matcher;
  private final String className;

  public DefaultStepResolver(ClassLoader classLoader, AccessChecker matcher, ExpressionBuilder factory,
                             ExpressionContext ctx, String className) {
    this.classLoader = classLoader;
    this.factory = factory;
    this.typeContext = ctx;
    this.matcher = matcher;
    this.className = className;
  }

  @Override
  public final Invocation resolveMethod(MethodInvocationExpr step) {
    // The loaded method must be declared in the class the step names, not inherited from a
    // supertype.
    Executable method = step.method.load(classLoader);
    Class<?> declaringClass = method.getDeclaringClass();
    assert declaringClass.getName().equals(step.method.className) : String.format(
        "Expected %s equals %s", declaringClass.getName(), step.method.className);

    // The matcher may accept a method further up the hierarchy, so the returned invocation's
    // declaring class can differ from the step's class.
    Executable exe = ExecutableLookup.findExecutable(matcher, method, className);
    // No argument lists are bound; callers read the parameter types back from the built
    // invocation.
    return factory.invoke(factory.classRef(exe.getDeclaringClass()), exe, new ArgumentList[0]).build();
  }

  /**
   * An array's element type is taken from how the graph uses it. Each use adds one candidate type,
   * and the first known candidate wins.
   */
  private ClassRef collectInitValue(ArrayExpr expr) {
    StepGraph graph = expr.context;
    // Insertion order makes the pick follow step order, and duplicate candidates count once.
    Set<ClassRef> values = new LinkedHashSet<>();
    for (Expr step : graph.getSteps()) {
      if (step instanceof ArrayExpr) {
        // Matches when this array is one of the elements of another array step. Elements are
        // compared by identity, so an equal but distinct expression does not count.
        if (!Arrays.stream(step.arguments).noneMatch(arg -> arg == expr)) {
          values.add(collectInitValue((ArrayExpr) step));
        }
      } else if (step instanceof MethodInvocationExpr) {
        for (int i = 0; i < step.arguments.length; i++) {
          final Expr arg = step.arguments[i];
          if (arg == expr) {
            Invocation ci = resolveMethod((MethodInvocationExpr) step);
            // The argument's type is the parameter type at the same position. For example, passing
            // the array as argument 1 takes parameter 1's type.
            values.add(ci.getArguments()[i]);
          }
        }
      } else if (step instanceof MethodActions) {
        MethodActions s = (MethodActions) step;
        ClassRef ref = resolveValue(s);
        for (ActionOutcome outcome : s.getOutcomes()) {
          if (outcome.getExpr() == expr) {
            final Accessor accessor = outcome.call.target.accessor();
            // Applies the outcome call's accessor to the type of the owning actions step.
            values.add(factory.invokeAccessor(ArgumentList.of(ref), accessor, new ArgumentList[0])
                .toInvocation().resolve());
          }
        }
      } else if (step instanceof InstanceFieldExpr) {
        final InstanceFieldExpr s = (InstanceFieldExpr) step;
        if (s.value == expr) {
          ClassRef ref = resolveValue(s.instance);
          // Storing the array into a field gives that field's type on the instance's resolved
          // type.
          values.add(ref.fieldOf(s.field.getFieldName()));
        }
      } else {
        // Other step kinds add no candidate. A new step kind must be listed here or handled above,
        // or the assertion fails when assertions are enabled.
        assert step instanceof VariableExpr || step instanceof FieldAccessExpr
            || step instanceof LiteralExpr || step instanceof BeanExpr
            || step instanceof UnknownExpr
            || step instanceof ArrayAccessExpr : "Unhandled step of type " + step.getClass();
      }
    }

    List<ClassRef> known = values.stream()
        .filter(ClassRef::isKnown)
        .map(ClassRef::toRef).collect(Collectors.toList());
    // With no known candidate, the result is ClassRef.UNKNOWN rather than null.
    ClassRef result = known.isEmpty() ? ClassRef.UNKNOWN : known.get(0);

    // summary of the candidates; built but not reported
    Object[] summary = {expr.getLabel(), values.size(),
        values.stream().map(ClassRef::toString).collect(Collectors.joining("', '", "'", "'")),
        ClassRef.arrayOf(result)};
    return result;
  }

  private ClassRef resolveBranch(ArrayExpr expr) {
    // An empty array has no elements to join, so its type comes from its uses elsewhere in the
    // graph.
    if (expr.arguments.length == 0) {
      return collectInitValue(expr);
    }
    // A non-empty array joins the resolved types of all its elements.
    return TypeUtils.join(Arrays.stream(expr.arguments)
        .map(this::resolveValue).collect(Collectors.toList()));
  }

  @Override
  public ClassRef resolveValue(Expr expr) {
    if (expr instanceof ArrayExpr) {
      return ClassRef.arrayOf(resolveBranch((ArrayExpr) expr));

    } else if (expr instanceof ArrayAccessExpr) {
      return resolveValue(((ArrayAccessExpr) expr).array).toRef();

    } else if (expr instanceof VariableExpr) {
      return typeContext.typeOf("java/lang/Class");

    } else if (expr instanceof LiteralExpr) {
      Object value = ((LiteralExpr) expr).value;
      // A null literal is typed as Object.
      if (value == null) {
        return typeContext.typeOf(Object.class.getName());
      }
      // Boxed values become primitives, so an Integer literal resolves as int. Only primitives and
      // String are expected here.
      Class<?> type = ClassSetUtils.unbox(value.getClass());
      assert type.isPrimitive() || type == String.class : String.format(
          "Expected %s is primitive or String", type);
      return typeContext.typeOf(type.getName());

    } else if (expr instanceof MethodInvocationExpr) {
      return resolveMethod((MethodInvocationExpr) expr).getResult();

    } if (expr instanceof MethodActions) {
      // Fails with NullPointerException if the step has no class name.
      return typeContext.typeOf(Objects.requireNonNull(((MethodActions) expr).className));

    } else if (expr instanceof BeanExpr) {
      return typeContext.typeOf(((BeanExpr) expr).bean.qualifier);

    } else {
      assert expr instanceof FieldAccessExpr
          || expr instanceof InstanceFieldExpr
          || expr instanceof UnknownExpr : String.format(
          "Expected %s is in GetStaticFieldInitStep, PutFieldInitStep, UndefinedInitStep", expr);
      // Field reads, field writes and unknown steps always resolve to ClassRef.UNKNOWN.
      return ClassRef.UNKNOWN;
    }
  }
}
