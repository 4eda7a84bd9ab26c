package com.zalviren.tir;

import com.zalviren.tir.code.mocks.parts.AnyMatcher;
import com.zalviren.tir.code.mocks.parts.ReturnAction;
import com.zalviren.tir.steps.ConstructorCall;
import com.zalviren.tir.steps.InstanceMethodCall;
import com.zalviren.tir.steps.Literal;
import com.zalviren.tir.steps.StaticMethodCall;
import com.zalviren.tir.steps.ThisReference;
import com.zalviren.tir.steps.act.results.ActResult;
import com.zalviren.tir.steps.array.ArrayLiteral;
import com.zalviren.tir.steps.core.actions.ArgumentSpec;
import com.zalviren.tir.steps.field.FieldGet;
import com.zalviren.tir.steps.mock.MockInstanceMethod;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.steps.statements.ActStep;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.loading.LoadContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import javax.annotation.Nullable;

/**
 * Makes the steps of a test and the test itself: literals, constructor and method calls resolved
 * through a load context, and the fields of the test class.
 */
public class ClassBuilder {

  private final LoadContext loadContext;
  private final SortedSet<FieldSpec> fields = new TreeSet<>();

  public ClassBuilder(final LoadContext loadContext) {
    this.loadContext = loadContext;
  }

  public LoadContext getLoadContext() {
    return loadContext;
  }

  /** Adds a field to the test class. */
  public void addField(final TypeInfo type, final String name,
      final List<? extends AnnotationSpec> annotations) {
    fields.add(new FieldSpec(type, name, annotations));
  }

  /** The test of these steps and this act, with the added fields besides the given ones. */
  public TirSpec build(final List<Step> steps, final ActStep act, final SortedSet<FieldSpec> fields,
      final List<AnnotationSpec> classAnnotations, final MethodRef methodUnderTest) {
    final SortedSet<FieldSpec> allFields = new TreeSet<>(this.fields);
    allFields.addAll(fields);
    return new TirSpec(new ArrayList<>(steps), act, allFields, classAnnotations, methodUnderTest,
        loadContext);
  }

  public Literal literal(final int value) {
    return new Literal(TypeInfo.of(int.class), value);
  }

  public Literal literal(final String value) {
    return new Literal(TypeInfo.of(String.class), value);
  }

  public Literal literal(final Class<?> type, @Nullable final Object value) {
    return new Literal(TypeInfo.of(type), value);
  }

  /** An array of the element type holding the values of the steps. */
  public ArrayLiteral newArray(final TypeInfo elementType, final List<? extends Step> elements) {
    return new ArrayLiteral(LoadContext.arrayOf(elementType), elements);
  }

  /** A call of the constructor of the class with this descriptor, such as {@code ()V}. */
  public ActStep construct(final Class<?> type, final String descriptor, final Step... arguments) {
    return construct(type.getName(), null, descriptor, null, arguments);
  }

  /**
   * A call of a constructor of the named class with the class's type arguments (none if null), its
   * descriptor, and its own type arguments (none if null).
   */
  public ActStep construct(final String className, @Nullable final List<TypeInfo> typeArguments,
      final String descriptor, @Nullable final List<TypeInfo> methodTypeArguments,
      final Step... arguments) {
    final TypeInfo owner = loadContext.loadClass(className, orNone(typeArguments));
    return new ConstructorCall(
        loadContext.loadMethod(owner, descriptor, orNone(methodTypeArguments)),
        Arrays.asList(arguments));
  }

  /** A call of the method on the receiver step. */
  public ActStep invoke(final MethodRef method, final Step receiver, final Step... arguments) {
    return new InstanceMethodCall(method, receiver, Arrays.asList(arguments));
  }

  /** A call of a method of the named class, given as in {@link #construct}, on the receiver. */
  public ActStep invoke(final String className, @Nullable final List<TypeInfo> typeArguments,
      final String name, final String descriptor,
      @Nullable final List<TypeInfo> methodTypeArguments, final Step receiver,
      final Step... arguments) {
    final TypeInfo owner = loadContext.loadClass(className, orNone(typeArguments));
    return invoke(
        loadContext.loadMethod(owner, name, descriptor, orNone(methodTypeArguments)),
        receiver,
        arguments);
  }

  public ActStep invokeStatic(final MethodRef method, final Step... arguments) {
    return new StaticMethodCall(method, Arrays.asList(arguments));
  }

  /** A call of the method with the arguments: a constructor call or a static call. */
  public static ActStep createAct(final MethodRef method, final List<Step> arguments) {
    return method.isConstructor()
        ? new ConstructorCall(method, arguments)
        : new StaticMethodCall(method, arguments);
  }

  /** A call of the instance method on the receiver step with the arguments. */
  public static ActStep createAct(final MethodRef method, final Step receiver,
      final List<Step> arguments) {
    return new InstanceMethodCall(method, receiver, arguments);
  }

  /** Reads the field of the test class. */
  public static FieldGet createFieldGet(final FieldSpec field, final ThisReference thisReference) {
    return new FieldGet(thisReference.getType(), field.getType(), thisReference, field.getName());
  }

  /**
   * Stubs the method on the mock step: for arguments matching the parameters' types, the call
   * returns the result's value.
   */
  public static MockInstanceMethod mockInstance(final MethodRef method, final Step mock,
      final List<ArgumentSpec> arguments, final ActResult result) {
    return new MockInstanceMethod(
        method,
        mock,
        arguments.stream().map(argument -> new AnyMatcher(argument.type))
            .collect(Collectors.toList()),
        Collections.singletonList(new ReturnAction(result.value)));
  }

  private static List<TypeInfo> orNone(@Nullable final List<TypeInfo> typeArguments) {
    return typeArguments == null ? Collections.emptyList() : typeArguments;
  }
}
