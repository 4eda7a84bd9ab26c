package com.zalviren.tir;

import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.steps.Cast;
import com.zalviren.tir.steps.ConstructorCall;
import com.zalviren.tir.steps.InstanceMethodCall;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.StaticMethodCall;
import com.zalviren.tir.steps.array.ArrayLiteral;
import com.zalviren.tir.steps.assertion.AssertEquals;
import com.zalviren.tir.steps.field.FieldPut;
import com.zalviren.tir.steps.field.StaticFieldGet;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.model.core.TypeModel;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.annotation.Nullable;

/**
 * Writes steps into a test case, or into a list of steps of its own. A writer for the whole test
 * adds at the end; a writer for one step adds right after that step, so what it writes can use
 * the step and can take the step's place (see {@link #replace}). Steps are added in the order
 * they are made, so every step comes after the steps it uses.
 */
public class TestWriter implements TestCaseWriter {

  private final TypeContext types;
  @Nullable private final TestCase test;
  @Nullable private final Step position;
  private final List<Step> written = new ArrayList<>();

  TestWriter(final TypeContext types, @Nullable final TestCase test, @Nullable final Step position) {
    this.types = types;
    this.test = test;
    this.position = position;
  }

  /** Writes steps of no test yet, with the types of the class loader. */
  public static TestWriter create(final ClassLoaderTypes types) {
    return TestCaseWriter.create(types);
  }

  /** The writer, whichever of its names it is known by. */
  public static TestWriter create(final TestCaseWriter writer) {
    return (TestWriter) writer;
  }

  @Override
  public TypeContext getTypeContext() {
    return types;
  }

  @Override
  public ClassLoaderTypes types() {
    return types.types();
  }

  @Override
  public List<Step> statements() {
    return Collections.unmodifiableList(written);
  }

  // Literals.

  @Override
  public CookieHandle literal(final String value) {
    return add(new CookieHandle(Term.of(String.class), value));
  }

  @Override
  public CookieHandle stringLiteral(final String value) {
    return literal(value);
  }

  @Override
  public CookieHandle literal(final TypeModel type, @Nullable final Object value) {
    return add(new CookieHandle(type, value));
  }

  /** Same as {@link #literal(TypeModel, Object)}. */
  public CookieHandle objectLiteral(final TypeModel type, @Nullable final Object value) {
    return literal(type, value);
  }

  @Override
  public CookieHandle intLiteral(final int value) {
    return literal(Term.of(int.class), value);
  }

  @Override
  public CookieHandle longLiteral(final long value) {
    return literal(Term.of(long.class), value);
  }

  public CookieHandle shortLiteral(final short value) {
    return literal(Term.of(short.class), value);
  }

  public CookieHandle byteLiteral(final byte value) {
    return literal(Term.of(byte.class), value);
  }

  public CookieHandle charLiteral(final char value) {
    return literal(Term.of(char.class), value);
  }

  public CookieHandle floatLiteral(final float value) {
    return literal(Term.of(float.class), value);
  }

  public CookieHandle doubleLiteral(final double value) {
    return literal(Term.of(double.class), value);
  }

  @Override
  public CookieHandle booleanLiteral(final boolean value) {
    return literal(Term.of(boolean.class), value);
  }

  /** The enum constant, of the type of the enum class. */
  public CookieHandle enumConstant(final Class<?> enumClass, final Object constant) {
    return literal(Term.of(enumClass), constant);
  }

  /** The null value, typed with the type. */
  public CookieHandle nullValue(final TypeModel type) {
    return literal(type, null);
  }

  /** Same as {@link #nullValue(TypeModel)}. */
  public CookieHandle nullOf(final TypeModel type) {
    return nullValue(type);
  }

  /** Same as {@link #intLiteral(int)}. */
  public CookieHandle intConstant(final int value) {
    return intLiteral(value);
  }

  /** A literal of the primitive type of the value. */
  public CookieHandle constant(final boolean value) {
    return booleanLiteral(value);
  }

  public CookieHandle constant(final byte value) {
    return byteLiteral(value);
  }

  public CookieHandle constant(final char value) {
    return charLiteral(value);
  }

  public CookieHandle constant(final short value) {
    return shortLiteral(value);
  }

  public CookieHandle constant(final long value) {
    return longLiteral(value);
  }

  public CookieHandle constant(final float value) {
    return floatLiteral(value);
  }

  public CookieHandle constant(final double value) {
    return doubleLiteral(value);
  }

  /** Same as {@link #literal(String)}. */
  public CookieHandle stringValue(final String value) {
    return literal(value);
  }

  /** The enum constant, typed with the given type. */
  public CookieHandle enumValue(final TypeModel type, final Object constant) {
    return literal(type, constant);
  }

  /**
   * The value a field of the type has before it is set: zero for numbers, false, the zero
   * character, and null for references.
   */
  public CookieHandle defaultValue(final TypeModel type) {
    final Class<?> cls = ((Term) type).getJavaClass();
    if (!cls.isPrimitive() || cls == void.class) {
      return nullValue(type);
    }
    return literal(type, Array.get(Array.newInstance(cls, 1), 0));
  }

  // Calls.

  @Override
  public ConstructorCall construct(final ExecutableInvocation constructor, final Expression... arguments) {
    return add(new ConstructorCall((ExecutableTerm) constructor, steps(arguments)));
  }

  /** A call of the constructor of the type with the descriptor, such as {@code ()V}. */
  public ConstructorCall construct(final TypeModel type, final String descriptor,
      final Expression... arguments) {
    return construct(types().getConstructorInfo(type, descriptor, Collections.emptyList()), arguments);
  }

  @Override
  public ConstructorCall newInstance(final ExecutableInvocation constructor, final Expression... arguments) {
    return construct(constructor, arguments);
  }

  /** Same as {@link #construct(TypeModel, String, Expression...)}. */
  public ConstructorCall newInstance(final TypeModel type, final String descriptor,
      final Expression... arguments) {
    return construct(type, descriptor, arguments);
  }

  /** Same as {@link #construct(ExecutableInvocation, Expression...)}. */
  public ConstructorCall newObject(final ExecutableInvocation constructor, final Expression... arguments) {
    return construct(constructor, arguments);
  }

  /**
   * A call of the executable with the arguments: on the receiver for an instance method, without
   * it for a static method or constructor.
   */
  @Override
  public InvocationStep invoke(final ExecutableInvocation executable, @Nullable final Expression receiver,
      final Expression... arguments) {
    final ExecutableTerm method = (ExecutableTerm) executable;
    if (method.isConstructor()) {
      return construct(method, arguments);
    }
    if (method.isStatic()) {
      return invokeStatic(method, arguments);
    }
    return add(new InstanceMethodCall(method, (Step) receiver, steps(arguments)));
  }

  @Override
  public InvocationStep invokeWithArguments(final ExecutableInvocation executable,
      @Nullable final Expression receiver, final List<? extends Expression> arguments) {
    return invoke(executable, receiver, arguments.toArray(new Expression[0]));
  }

  @Override
  public StaticMethodCall invokeStatic(final ExecutableInvocation method, final Expression... arguments) {
    return add(new StaticMethodCall((ExecutableTerm) method, steps(arguments)));
  }

  /** A call of the static method of the class with the name and descriptor. */
  public StaticMethodCall invokeStatic(final Class<?> owner, final String name, final String descriptor,
      final Expression... arguments) {
    return invokeStatic(
        types().getMethodInfo(Term.of(owner), name, descriptor, Collections.emptyList()), arguments);
  }

  /** A call of the instance method of the type with the name and descriptor, on the receiver. */
  public InvocationStep invokeMethod(final TypeModel owner, final String name, final String descriptor,
      final Expression receiver, final Expression... arguments) {
    return invoke(types().getMethodInfo(owner, name, descriptor, Collections.emptyList()), receiver,
        arguments);
  }

  /** Same as {@link #invokeMethod}. */
  public InvocationStep callMethod(final TypeModel owner, final String name, final String descriptor,
      final Expression receiver, final Expression... arguments) {
    return invokeMethod(owner, name, descriptor, receiver, arguments);
  }

  /** Same as {@link #construct(ExecutableInvocation, Expression...)}. */
  public ConstructorCall invokeConstructor(final ExecutableInvocation constructor,
      final List<? extends Expression> arguments) {
    return construct(constructor, arguments.toArray(new Expression[0]));
  }

  /** Same as {@link #invoke}: the method on the receiver. */
  public InvocationStep invokeOn(final ExecutableInvocation method, final Expression receiver,
      final Expression... arguments) {
    return invoke(method, receiver, arguments);
  }

  /** Same as {@link #invoke}. */
  public InvocationStep addInstanceCall(final ExecutableInvocation method, final Expression receiver,
      final Expression... arguments) {
    return invoke(method, receiver, arguments);
  }

  /** Same as {@link #invokeStatic(ExecutableInvocation, Expression...)}. */
  public StaticMethodCall addStaticCall(final ExecutableInvocation method, final Expression... arguments) {
    return invokeStatic(method, arguments);
  }

  /** Same as {@link #invokeStatic(Class, String, String, Expression...)}. */
  public StaticMethodCall callStatic(final Class<?> owner, final String name, final String descriptor,
      final Expression... arguments) {
    return invokeStatic(owner, name, descriptor, arguments);
  }

  // Arrays, casts, fields.

  /** An array of the elements; the type is the array type, or its element type. */
  @Override
  public ArrayLiteral newArray(final TypeModel type, final List<? extends Expression> elements) {
    final Term term = (Term) type;
    return add(new ArrayLiteral(term.isArray() ? term : term.arrayOf(), steps(elements.toArray(new Expression[0]))));
  }

  /** Same as {@link #newArray(TypeModel, List)}. */
  public ArrayLiteral newArray(final TypeModel type, final Expression... elements) {
    return newArray(type, Arrays.asList(elements));
  }

  @Override
  public ArrayLiteral newArrayOf(final TypeModel type, final Expression... elements) {
    return newArray(type, Arrays.asList(elements));
  }

  /** Same as {@link #newArray(TypeModel, List)}. */
  public ArrayLiteral arrayLiteral(final TypeModel type, final List<? extends Expression> elements) {
    return newArray(type, elements);
  }

  /** Same as {@link #newArray(TypeModel, List)}. */
  public ArrayLiteral newArrayFromList(final TypeModel type, final List<? extends Expression> elements) {
    return newArray(type, elements);
  }

  /** The value of the first operand, cast to the type. */
  public Cast cast(final TypeModel type, final Expression... operands) {
    return add(new Cast((TypeInfo) type, (Step) operands[0]));
  }

  /** Same as {@link #cast(TypeModel, Expression...)}. */
  public Cast castTerm(final TypeModel type, final Expression operand) {
    return cast(type, operand);
  }

  /** Same as {@link #cast(TypeModel, Expression...)}. */
  public Cast castTo(final TypeModel type, final Expression operand) {
    return cast(type, operand);
  }

  /** Reads the static field of the owner type. */
  public StaticFieldGet staticField(final TypeModel owner, final String name, final boolean unused) {
    return add(new StaticFieldGet((TypeInfo) owner, name));
  }

  /** Writes the value into the field of the target, declared by the owner type. */
  public FieldPut setField(final TypeModel owner, final String name, final Expression target,
      final Expression value) {
    return add(new FieldPut((TypeInfo) owner, (Step) target, name, (Step) value));
  }

  // Assertions.

  @Override
  public AssertEquals assertEquals(final Expression expected, final Expression actual,
      @Nullable final String message) {
    return assertEquals(expected, actual, message, false);
  }

  @Override
  public AssertEquals assertEquals(final Expression expected, final Expression actual,
      @Nullable final String message, final boolean negated) {
    return add(new AssertEquals(TypeInfo.of(void.class), (Step) expected, (Step) actual, message, negated));
  }

  /** Same as {@link #assertEquals(Expression, Expression, String, boolean)}. */
  public AssertEquals assertEquality(final Expression expected, final Expression actual,
      @Nullable final String message, final boolean negated) {
    return assertEquals(expected, actual, message, negated);
  }

  // Editing.

  @Override
  public void include(final Expression step) {
    add((Step) step);
  }

  /** Same as {@link #include(Expression)}. */
  public void track(final Expression step) {
    include(step);
  }

  /** Same as {@link #include(Expression)}. */
  public void declare(final Expression step) {
    include(step);
  }

  /** Same as {@link #include(Expression)}. */
  public void addStatement(final Expression step) {
    include(step);
  }

  /** Same as {@link #include(Expression)}. */
  public void add(final Expression step) {
    include(step);
  }

  /** Removes the step from what is written and from the test. */
  public void remove(final Expression step) {
    written.remove(step);
    if (test != null) {
      testSteps().remove(step);
    }
  }

  @Override
  public void removeCall(final MatcherExpression call) {
    remove(call);
  }

  /** Removes every step that passes the test. */
  public void removeStatements(final Predicate<? super Step> condition) {
    written.removeIf(condition);
    if (test != null) {
      testSteps().removeIf(condition);
    }
  }

  /**
   * Has the replacement take the place of the step: every other step of the test that used the
   * step uses the replacement instead. The step itself stays, as the replacement may use it.
   */
  public void replace(final Expression step, final Expression replacement) {
    if (test == null) {
      return;
    }
    for (final Step other : testSteps()) {
      if (other != replacement) {
        other.replaceOperand((Step) step, (Step) replacement);
      }
    }
  }

  private <S extends Step> S add(final S step) {
    written.add(step);
    if (test != null) {
      final List<Step> steps = testSteps();
      final int at = position == null ? steps.size() : steps.indexOf(position) + written.size();
      steps.add(Math.min(at, steps.size()), step);
    }
    return step;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private List<Step> testSteps() {
    return (List) test.getSteps().getEntries();
  }

  private static List<Step> steps(final Expression... expressions) {
    return Arrays.stream(expressions).map(Step.class::cast).collect(Collectors.toList());
  }
}
