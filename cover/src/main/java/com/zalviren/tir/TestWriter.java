package com.zalviren.tir;

import com.zalviren.tir.ast.stmt.Node;
import com.zalviren.tir.ast.stmt.visit.ArrangeStep;
import com.zalviren.tir.ast.stmt.visit.HoleVisitor;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.target.ref.TestClassRef;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.steps.Cast;
import com.zalviren.tir.steps.ConstructorCall;
import com.zalviren.tir.steps.InstanceMethodCall;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.StaticMethodCall;
import com.zalviren.tir.steps.array.ArrayLiteral;
import com.zalviren.tir.steps.assertion.AssertEquals;
import com.zalviren.tir.steps.assertion.AssertException;
import com.zalviren.tir.steps.field.FieldPut;
import com.zalviren.tir.steps.field.StaticFieldGet;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.model.core.TypeModel;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.annotation.Nullable;

/**
 * Writes steps into a test case, or into a list of steps of its own, and builds tests and terms
 * from what it wrote. A writer for the whole test adds at the end; a writer for one step adds
 * right after that step, so what it writes can use the step and can take the step's place (see
 * {@link #replace}). Steps are added in the order they are made, so every step comes after the
 * steps it uses. The builders the fuzz engine names ({@link TestCaseWriter}, {@link TermBuilder},
 * {@link CodeBlockWriter}, ...) are this writer under their names, each with the forms of
 * {@code build} its callers use.
 */
public class TestWriter {

  private final TypeContext types;
  @Nullable private final TestCase test;
  @Nullable private final Step position;
  private final List<Step> written = new ArrayList<>();
  private final Map<Step, Step> replacements = new IdentityHashMap<>();
  private final Random random = new Random(0);

  // What the tests the writer builds get besides their steps.
  private TestMetadata metadata = new TestMetadata();
  @Nullable private TestClassRef testClass;
  private final Set<String> imports = new LinkedHashSet<>();
  private final Set<Object> mocks = new LinkedHashSet<>();
  private final SortedSet<EncodedField> fields = new TreeSet<>();
  private final List<TestAnnotation> annotations = new ArrayList<>();
  private final List<TypeResolver> resolvers = new ArrayList<>();
  private final List<Object> contexts = new ArrayList<>();

  TestWriter(final TypeContext types, @Nullable final TestCase test, @Nullable final Step position) {
    this.types = types;
    this.test = test;
    this.position = position;
  }

  /** Writes steps of no test yet, with the types of the class loader. */
  protected TestWriter(final ClassLoaderTypes types) {
    this(TypeContext.of(types), null, null);
  }

  /** Writes steps of no test yet, with the types of the class loader. */
  public static TestWriter create(final ClassLoaderTypes types) {
    return new TestWriter(types);
  }

  /** The writer itself, as the name its callers know it by. */
  public static TestCaseWriter create(final TestCaseWriter writer) {
    return writer;
  }

  public TypeContext getTypeContext() {
    return types;
  }

  /** The classes, types and members of the test, by name. */
  public ClassLoaderTypes types() {
    return types.types();
  }

  /** The steps written, in order. */
  public List<Step> statements() {
    return Collections.unmodifiableList(written);
  }

  /** Same as {@link #statements()}. */
  public List<Step> values() {
    return statements();
  }

  /** A generator of the writer's random choices; the same sequence for every writer. */
  public Random random() {
    return random;
  }

  /** The step of the test, or of what was written, with the reference. */
  public Optional<Step> resolve(final Expression.Reference reference) {
    final List<Step> steps = new ArrayList<>(written);
    if (test != null) {
      steps.addAll(test.getSteps().getSteps());
    }
    return steps.stream().filter(step -> step.getReference().equals(reference)).findFirst();
  }

  // Literals.

  public CookieHandle literal(final String value) {
    return add(new CookieHandle(Term.of(String.class), value));
  }

  public CookieHandle stringLiteral(final String value) {
    return literal(value);
  }

  public CookieHandle literal(final TypeModel type, @Nullable final Object value) {
    return add(new CookieHandle(type, value));
  }

  /** Same as {@link #literal(TypeModel, Object)}. */
  public CookieHandle objectLiteral(final TypeModel type, @Nullable final Object value) {
    return literal(type, value);
  }

  /** Same as {@link #literal(TypeModel, Object)}. */
  public CookieHandle value(final TypeModel type, @Nullable final Object value) {
    return literal(type, value);
  }

  /** Same as {@link #literal(TypeModel, Object)}. */
  public CookieHandle constant(final TypeModel type, @Nullable final Object value) {
    return literal(type, value);
  }

  public CookieHandle intLiteral(final int value) {
    return literal(Term.of(int.class), value);
  }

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

  public CookieHandle booleanLiteral(final boolean value) {
    return literal(Term.of(boolean.class), value);
  }

  /** Same as {@link #booleanLiteral(boolean)}. */
  public CookieHandle booleanValue(final boolean value) {
    return booleanLiteral(value);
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
  public CookieHandle nullLiteral(final TypeModel type) {
    return nullValue(type);
  }

  /** Same as {@link #nullValue(TypeModel)}. */
  public CookieHandle nullOf(final TypeModel type) {
    return nullValue(type);
  }

  /** The null value of the class. */
  public CookieHandle nullOf(final Class<?> type) {
    return nullValue(Term.of(type));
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

  /** A string held in a variable of its own. */
  public CookieHandle declareString(final String value) {
    final CookieHandle literal = literal(value);
    literal.toLocal();
    return literal;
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

  /** A reference to the type, written as its class literal. */
  public CookieHandle appendType(final TypeModel type) {
    final Term term = (Term) type;
    return literal(Term.of(Class.class), term.getJavaClass());
  }

  // Calls.

  public ConstructorCall construct(final ExecutableInvocation constructor, final Expression... arguments) {
    return add(new ConstructorCall((ExecutableTerm) constructor, steps(arguments)));
  }

  /** A call of the constructor of the type with the descriptor, such as {@code ()V}. */
  public ConstructorCall construct(final TypeModel type, final String descriptor,
      final Expression... arguments) {
    return construct(types().getConstructorInfo(type, descriptor, Collections.emptyList()), arguments);
  }

  /** Same as {@link #construct(TypeModel, String, Expression...)}. */
  public ConstructorCall constructByDescriptor(final TypeModel type, final String descriptor,
      final Expression... arguments) {
    return construct(type, descriptor, arguments);
  }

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

  /** An object of the type made by its constructor without parameters. */
  public ConstructorCall createInstance(final TypeModel type) {
    return construct(type, "()V");
  }

  /** Same as {@link #createInstance(TypeModel)}, with the type given by a name. */
  public ConstructorCall instantiate(final TypeModel type, @Nullable final String unused) {
    return createInstance(type);
  }

  /**
   * A call of the executable with the arguments: on the receiver for an instance method, without
   * it for a static method or constructor.
   */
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

  /** A call of the method of the owner type with the name and descriptor, on the receiver. */
  public InvocationStep invoke(final TypeModel owner, final String name, final String descriptor,
      final Expression receiver, final Expression... arguments) {
    return invokeMethod(owner, name, descriptor, receiver, arguments);
  }

  public InvocationStep invokeWithArguments(final ExecutableInvocation executable,
      @Nullable final Expression receiver, final List<? extends Expression> arguments) {
    return invoke(executable, receiver, arguments.toArray(new Expression[0]));
  }

  public StaticMethodCall invokeStatic(final ExecutableInvocation method, final Expression... arguments) {
    return add(new StaticMethodCall((ExecutableTerm) method, steps(arguments)));
  }

  /** Same as {@link #invokeStatic(ExecutableInvocation, Expression...)}. */
  public StaticMethodCall invokeStatic(final ExecutableInvocation method,
      final List<? extends Expression> arguments) {
    return invokeStatic(method, arguments.toArray(new Expression[0]));
  }

  /** A call of the static method of the class with the name and descriptor. */
  public StaticMethodCall invokeStatic(final Class<?> owner, final String name, final String descriptor,
      final Expression... arguments) {
    return invokeStatic(
        types().getMethodInfo(Term.of(owner), name, descriptor, Collections.emptyList()), arguments);
  }

  /** Same as {@link #invokeStatic(Class, String, String, Expression...)}. */
  public StaticMethodCall staticCall(final Class<?> owner, final String name, final String descriptor,
      final Expression... arguments) {
    return invokeStatic(owner, name, descriptor, arguments);
  }

  /** A call of the static method or constructor with the arguments. */
  public InvocationStep invoke(final ExecutableInvocation executable, final Expression[] arguments) {
    return invoke(executable, null, arguments);
  }

  /** A call of the method with the arguments: on the receiver for an instance method. */
  public InvocationStep invokeMethod(final ExecutableInvocation method, @Nullable final Expression receiver,
      final Expression... arguments) {
    return invoke(method, receiver, arguments);
  }

  /** Same as {@link #invokeMethod(ExecutableInvocation, Expression, Expression...)}. */
  public InvocationStep invokeMethod(final ExecutableInvocation method, @Nullable final Expression receiver,
      final List<? extends Expression> arguments) {
    return invokeWithArguments(method, receiver, arguments);
  }

  /** Same as {@link #construct(ExecutableInvocation, Expression...)}. */
  public ConstructorCall invokeConstructor(final ExecutableInvocation constructor, final Expression[] arguments) {
    return construct(constructor, arguments);
  }

  /** A call of the static method or constructor with the argument list. */
  public InvocationStep invokeMethod(final ExecutableInvocation method,
      final List<? extends Expression> arguments) {
    return invokeWithArguments(method, null, arguments);
  }

  /** A call of the instance method of the type with the name and descriptor, on the receiver. */
  public InvocationStep invokeMethod(final TypeModel owner, final String name, final String descriptor,
      final Expression receiver, final Expression... arguments) {
    return invoke(types().getMethodInfo(owner, name, descriptor, Collections.emptyList()), receiver,
        arguments);
  }

  /** Same as {@link #invokeMethod(TypeModel, String, String, Expression, Expression...)}. */
  public InvocationStep invokeVirtual(final TypeModel owner, final String name, final String descriptor,
      final Expression receiver, final Expression... arguments) {
    return invokeMethod(owner, name, descriptor, receiver, arguments);
  }

  /** A call of the instance method on the receiver; same as {@link #invoke(ExecutableInvocation, Expression, Expression...)}. */
  public InvocationStep invokeVirtual(final ExecutableInvocation method, final Expression receiver,
      final Expression... arguments) {
    return invoke(method, receiver, arguments);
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

  /**
   * Writes the arrange steps, then the static method called with arguments that the visitor fills
   * in, one for each parameter.
   */
  public InvocationStep staticCall(final ExecutableInvocation method, final Node node,
      final List<? extends ArrangeStep> arrange, final HoleVisitor visitor) {
    arrange.forEach(step -> include((Expression) step));
    return invoke(method, null, fill(method, visitor));
  }

  /**
   * Writes the arrange steps, then the method called on the node with arguments that the visitor
   * fills in, one for each parameter.
   */
  public InvocationStep instanceCall(final ExecutableInvocation method, final Node node,
      final List<? extends ArrangeStep> arrange, final HoleVisitor visitor) {
    arrange.forEach(step -> include((Expression) step));
    return invoke(method, node, fill(method, visitor));
  }

  private Expression[] fill(final ExecutableInvocation method, final HoleVisitor visitor) {
    final Term[] parameters = ((ExecutableTerm) method).getParameterTypes();
    final Expression[] arguments = new Expression[parameters.length];
    for (int i = 0; i < parameters.length; i++) {
      arguments[i] = visitor.fill(this, parameters[i], i);
    }
    return arguments;
  }

  // Arrays, casts, fields.

  /** An array of the elements; the type is the array type, or its element type. */
  public ArrayLiteral newArray(final TypeModel type, final List<? extends Expression> elements) {
    final Term term = (Term) type;
    return add(new ArrayLiteral(term.isArray() ? term : term.arrayOf(), steps(elements.toArray(new Expression[0]))));
  }

  /** Same as {@link #newArray(TypeModel, List)}. */
  public ArrayLiteral newArray(final TypeModel type, final Expression... elements) {
    return newArray(type, Arrays.asList(elements));
  }

  public ArrayLiteral newArrayOf(final TypeModel type, final Expression... elements) {
    return newArray(type, Arrays.asList(elements));
  }

  /** Same as {@link #newArray(TypeModel, List)}. */
  public ArrayLiteral arrayLiteral(final TypeModel type, final List<? extends Expression> elements) {
    return newArray(type, elements);
  }

  /** Same as {@link #newArray(TypeModel, List)}. */
  public ArrayLiteral newArrayFromList(final TypeModel type, final List<?> elements) {
    return newArray(type, elements.stream().map(Expression.class::cast).collect(Collectors.toList()));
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

  /** Reads the static field of the class. */
  public StaticFieldGet staticField(final Class<?> owner, final String name, final boolean unused) {
    return staticField(Term.of(owner), name, unused);
  }

  /** Writes the value into the field of the target, declared by the owner type. */
  public FieldPut setField(final TypeModel owner, final String name, final Expression target,
      final Expression value) {
    return add(new FieldPut((TypeInfo) owner, (Step) target, name, (Step) value));
  }

  /** Writes the value into the field of the target. */
  public FieldPut setField(final Field field, final Expression target, final Expression value) {
    return setField(Term.of(field.getDeclaringClass()), field.getName(), target, value);
  }

  /** Same as {@link #setField(Field, Expression, Expression)}. */
  public FieldPut assignField(final Field field, final Expression target, final Expression value) {
    return setField(field, target, value);
  }

  // Assertions.

  /** Asserts that the actual value equals the expected one. */
  public AssertEquals assertEquals(final Expression expected, final Expression actual,
      @Nullable final String message) {
    return assertEquals(expected, actual, message, false);
  }

  /** Asserts that the actual value equals, or if negated does not equal, the expected one. */
  public AssertEquals assertEquals(final Expression expected, final Expression actual,
      @Nullable final String message, final boolean negated) {
    return add(new AssertEquals(TypeInfo.of(void.class), (Step) expected, (Step) actual, message, negated));
  }

  /** Same as {@link #assertEquals(Expression, Expression, String, boolean)}. */
  public AssertEquals assertEquality(final Expression expected, final Expression actual,
      @Nullable final String message, final boolean negated) {
    return assertEquals(expected, actual, message, negated);
  }

  /** Asserts that the step throws an exception of the class. */
  public AssertException expectException(final Class<? extends Throwable> exception, final Expression step) {
    return add(new AssertException(TypeInfo.of(exception), (Step) step));
  }

  /**
   * The writing of the value into the field of the object under test, done when applied: before
   * the first call of the method under test, with the same field accessor as other field writes.
   */
  public Assignment assign(final Field field, final Expression value) {
    return new Assignment(field, value);
  }

  /** A value to write into a field of the object under test. */
  public final class Assignment {

    private final Field field;
    private final Expression value;

    Assignment(final Field field, final Expression value) {
      this.field = field;
      this.value = value;
    }

    /** Writes the value into the field of the object the test acts on. */
    public FieldPut apply() {
      if (test == null || test.getSubject() == null) {
        throw new TirException("No object under test to write " + field.getName() + " of");
      }
      include(value);
      return setField(field, test.getSubject(), value);
    }
  }

  // Terms made elsewhere.

  /** Adds the step, or the steps of the term, made elsewhere, at the writer's place. */
  public void include(final Expression step) {
    if (!(step instanceof Step)) {
      append((com.zalviren.tir.term.core.Term) step);
    } else if (!written.contains(step)) {
      add((Step) step);
    }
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

  /** Same as {@link #include(Expression)}. */
  public void register(final Expression step) {
    include(step);
  }

  /**
   * Fills each placeholder of the term with the first value the defaults give for its type and
   * name; {@link #append} then writes the value instead of the placeholder.
   */
  public void prepare(final com.zalviren.tir.term.core.Term term,
      final BiFunction<TypeFactory, String, List> defaults) {
    for (final Step step : term.statements()) {
      if (step instanceof CookieHandle && ((CookieHandle) step).isPlaceholder()) {
        final CookieHandle hole = (CookieHandle) step;
        final List<?> values = defaults.apply(hole.type(), hole.getName());
        if (!values.isEmpty()) {
          final Object value = values.get(0);
          replacements.put(hole, value instanceof Defaults
              ? ((Defaults) value).valueOf(hole.type())
              : (Step) value);
        }
      }
    }
  }

  /** Writes the steps of the term, each once, with the values {@link #prepare} gave placeholders. */
  public void append(final com.zalviren.tir.term.core.Term term) {
    for (final Step step : term.statements()) {
      final Step replacement = replacements.get(step);
      if (replacement != null) {
        for (final Step other : term.statements()) {
          other.replaceOperand(step, replacement);
        }
        include(replacement);
      } else {
        include(step);
      }
    }
  }

  /** Same as {@link #append}. */
  public void addValue(final com.zalviren.tir.term.core.Term term) {
    append(term);
  }

  /** Same as {@link #append}: the steps that arrange the object acted on. */
  public void addArrange(final com.zalviren.tir.term.core.Term arrange) {
    append(arrange);
  }

  /** Same as {@link #append}: the steps a path search found. */
  public void addSolution(final com.zalviren.tir.term.core.Term solution) {
    append(solution);
  }

  /** Same as {@link #append}. */
  public void addStatements(final com.zalviren.tir.term.core.Term statements) {
    append(statements);
  }

  /** Writes the steps of the seed, whose result fills the holes of what is written next. */
  public void addSeed(final TestBody seed) {
    seed.getSteps().forEach(this::include);
  }

  /** Writes the setup steps of the result: the steps that compute it. */
  public void addSetup(final ResultHandle result) {
    append(result);
  }

  // Editing.

  /** Removes the step from what is written and from the test. */
  public void remove(final Expression step) {
    written.remove(step);
    if (test != null) {
      testSteps().remove(step);
    }
  }

  /** Removes the call from the test. */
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
   * step uses the replacement instead, but for the steps the replacement is built from. The step
   * itself stays, as the replacement may use it.
   */
  public void replace(final Expression step, final Expression replacement) {
    if (test == null) {
      return;
    }
    final Set<Step> parts = new LinkedHashSet<>();
    ((Step) replacement).collectParts(parts);
    for (final Step other : testSteps()) {
      if (!parts.contains(other)) {
        other.replaceOperand((Step) step, (Step) replacement);
      }
    }
  }

  // What the built tests get besides their steps.

  public void setMetadata(final TestMetadata metadata) {
    this.metadata = metadata;
  }

  public void setTestClass(@Nullable final TestClassRef testClass) {
    this.testClass = testClass;
  }

  public void addImports(final Collection<String> names) {
    imports.addAll(names);
  }

  public void addMocks(final Collection<?> mocked) {
    mocks.addAll(mocked);
  }

  public void addFields(final Collection<EncodedField> added) {
    fields.addAll(added);
  }

  public void addAnnotations(final Collection<TestAnnotation> added) {
    annotations.addAll(added);
  }

  /** The resolvers of the tested object's dependencies. */
  public void addResolvers(final Collection<? extends TypeResolver> added) {
    resolvers.addAll(added);
  }

  /** Same as {@link #addResolvers(Collection)}. */
  public void addDiAttributes(final Collection<? extends TypeResolver> added) {
    addResolvers(added);
  }

  /** Adds a context the test runs in, such as the static or class context of another test. */
  public void addContext(final Object context) {
    contexts.add(context);
  }

  /** Takes the test class, imports, mocks, fields, annotations and resolvers of the test. */
  public void copyFrom(final TestCase from) {
    testClass = from.getTestClass();
    addImports(from.getImports());
    addMocks(from.getMocks());
    addFields(from.getFields());
    addAnnotations(from.getAnnotations());
    addResolvers(from.getResolvers());
  }

  // Building.

  /**
   * The written steps and those the given steps use, each after the steps it uses, then the act
   * steps among them.
   */
  protected final TestCase buildCase(@Nullable final ExecutableInvocation target,
      final Iterable<? extends Expression> act) {
    final Set<Step> parts = new LinkedHashSet<>();
    written.forEach(step -> step.collectParts(parts));
    final List<Step> acts = new ArrayList<>();
    for (final Expression step : act) {
      ((Step) step).collectParts(parts);
      acts.add((Step) step);
    }
    final ExecutableTerm unit = target != null ? (ExecutableTerm) target
        : acts.stream().filter(InvocationStep.class::isInstance).map(step -> ((InvocationStep) step).method())
            .findFirst().orElseThrow(() -> new TirException("No call to test among " + acts));
    final TestCase built = new TestCase(TestEnvironment.of(types()), new TestUnit(unit, new UnitInfo(null)),
        testClass, new ArrayList<>(parts), acts);
    built.setMetadata(metadata.copy());
    built.getImports().addAll(imports);
    built.getMocks().addAll(mocks);
    built.getFields().addAll(fields);
    built.getAnnotations().addAll(annotations);
    built.getResolvers().addAll(resolvers);
    built.getContexts().addAll(contexts);
    return built;
  }

  /** The steps written and those the result uses, each after the steps it uses. */
  protected final List<Step> collect(final Expression result) {
    final Set<Step> parts = new LinkedHashSet<>();
    written.forEach(step -> step.collectParts(parts));
    ((com.zalviren.tir.term.core.Term) result).statements().forEach(step -> step.collectParts(parts));
    return new ArrayList<>(parts);
  }

  /** The written calls of the executable. */
  protected final List<Step> actSteps(final ExecutableInvocation target) {
    return written.stream()
        .filter(step -> step instanceof InvocationStep && ((InvocationStep) step).method().equals(target))
        .collect(Collectors.toList());
  }

  /** The steps written and the value, which they compute, as a code fragment. */
  public CodeFragment returning(final Expression value) {
    return new CodeFragment(collect(value), value);
  }

  /** Records in the test what running it gave. */
  public void recordOutcome(final java.util.Optional<?> outcome) {
    if (test != null) {
      test.setOutcome(outcome);
    }
  }

  /** The steps written, and the result, as a term. */
  public com.zalviren.tir.term.core.Term toTerm(final Expression result) {
    return new com.zalviren.tir.term.core.Term(collect(result), result);
  }

  /** The steps written, and the root, as the body of a test that acts by the root. */
  public TestBody toTest(final Node root) {
    return new TestBody(new StepSequence(collect(root), (Step) root));
  }

  protected final <S extends Step> S add(final S step) {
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

  /** Has the test import the class of a type its parameters are given. */
  public void addParameterType(final TypeModel type) {
    importType(type);
  }

  /** Has the test import the class of a type its results are given. */
  public void addReturnType(final TypeModel type) {
    importType(type);
  }

  private void importType(final TypeModel type) {
    final java.util.Set<String> names = test != null ? test.getImports() : imports;
    ((Term) type).findJavaClass().filter(cls -> !cls.isPrimitive()).ifPresent(cls -> names.add(cls.getName()));
  }

  /**
   * Same as {@link #invokeMethod(TypeModel, String, String, Expression, Expression...)}, with the
   * method's own type arguments.
   */
  public InvocationStep invokeWithParams(final TypeModel owner, final String name,
      final String descriptor, final List<?> typeArguments, final Expression receiver,
      final Expression... arguments) {
    return invoke(types().getMethodInfo(owner, name, descriptor, typeArguments), receiver, arguments);
  }

  /** A call of the instance method of the class with the name and descriptor on the receiver. */
  public InvocationStep invokeInstance(final Class<?> owner, final String name,
      final String descriptor, final Expression receiver, final Expression... arguments) {
    return invokeMethod(Term.of(owner), name, descriptor, receiver, arguments);
  }
}
