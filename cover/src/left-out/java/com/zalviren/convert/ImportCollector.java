package com.zalviren.convert;

import com.zalviren.naming.NameConverter;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.ConstructorCall;
import com.zalviren.tir.steps.InstanceMethodCall;
import com.zalviren.tir.steps.Literal;
import com.zalviren.tir.steps.StaticMethodCall;
import com.zalviren.tir.steps.assertion.AssertArrayEquals;
import com.zalviren.tir.steps.assertion.AssertEquals;
import com.zalviren.tir.steps.assertion.AssertInstanceOf;
import com.zalviren.tir.steps.assertion.AssertSame;
import com.zalviren.tir.steps.statements.ActStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.steps.field.StaticFieldGet;
import com.zalviren.tir.steps.field.StaticFieldPut;
import com.zalviren.tir.steps.reflection.ReflectiveMock;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.loading.LoadContext;
import com.zalviren.tir.types.TypeUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;

/// ImportCollector is used to keep track of all the types used by the steps
/// it visits. It can also register the types of JUnit's Rules API.
public final class ImportCollector extends StepVisitor
{
  // ImportCollector keeps track of each simple type name and its qualifier.
  // If the type has been encountered once then it keeps the qualifier it was
  // registered with.
  // Once we find the type two or more times with different qualifiers then the
  // type is considered ambiguous.
  public static final class TypeRecord
  {
    /// the qualifier of the type, the enclosing class if it's an inner class
    /// or the containing package
    public String qualifier;
    /// set when the type has been registered with two different qualifiers
    public boolean ambiguous;

    /**
     * Holds the qualifier from the first registration of a simple name; ambiguous starts false.
     */
    public TypeRecord(String qualifier)
    {
      this.qualifier = qualifier;
    }
  }

  private TypeUtils typeUtils;
  private LoadContext resolver;
  private ConversionContext context;

  /// a map of all imported types record
  /// the index into the map is the simple name of the type
  /// the value is the TypeRecord for that particular type
  private HashMap<String, TypeRecord> typesByName =
      new HashMap<String, TypeRecord>();

  /// getType retrieves the type record for the type that is registered with
  /// the given name
  /// the name here is just the simple name of the class
  public final TypeRecord getType(String name)
  {
    // Returns null for a simple name that was never registered.
    return this.typesByName.get(name);
  }

  /// register is used to add a record of a new type to the import collector
  /// if the type has already been registered then it will check if the
  /// qualifiers match, if they don't then it will mark the record as ambiguous
  /// and not add it.
  private void register(String qualifier, String name)
  {
    TypeRecord record;

    // if the simple name of the type already been registered with the
    // ImportCollector
    if ((record = this.typesByName.get(name)) != null)
    {
      // if the already registered type has a different qualifier to the type
      // being inserted
      if (!Objects.equals(record.qualifier, qualifier))
      {
        // we mark the already registered type as being ambiguous
        // and clear its qualifier
        record.qualifier = null;
        // Ambiguity is sticky: with the qualifier now null, any later registration differs from it
        // too, so the record never becomes unambiguous again. Registering the same qualifier twice
        // changes nothing.
        record.ambiguous = true;
      }
    }
    else
    {
      // nothing has been registered with this name
      // so we insert it
      this.typesByName.put(name, new TypeRecord(qualifier));
    }
  }

  /// addType takes a fully qualified name of a type and registers it with the
  /// ImportCollector
  public final void addType(String typeName)
  {
    // Splits at the last dot, e.g. "java.util.Map" gives qualifier "java.util" and name "Map", and
    // "a.Outer.Inner" gives qualifier "a.Outer" and name "Inner".
    int dot;

    // if the fully qualified name doesn't contain any '.' then its only a
    // simple name and its useless to us
    if ((dot = typeName.lastIndexOf('.')) == -1)
    {
      // A simple name has no qualifier to compare, so it would break the ambiguity check.
      throw new RuntimeException("addType should get a qualified name");
    }

    // strip down the qualifier
    String qualifier = typeName.substring(0, dot);
    // and the simple name
    String name = typeName.substring(dot + 1);

    // register the information
    this.register(qualifier, name);
  }

  /// addTypes adds a collection of fully qualified names of types and register
  /// them with the ImportCollector
  /// this is just a wrapper around addType()
  public final void addTypes(Stream<String> types)
  {
    types.forEach(this::addType);
  }

  /// private helper for invoking register with the class' information
  private void addClassType(Class<?> theClass)
  {
    // Arrays are unwrapped to their element type, e.g. String[][] registers String.
    while (theClass.isArray())
    {
      theClass = theClass.getComponentType();
    }
    // if it is an inner class then get its enclosing class and add that
    while (theClass.getEnclosingClass() != null)
    {
      // keep grabbing the enclosing class until it's a top level class
      theClass = theClass.getEnclosingClass();
    }
    // Nested classes are registered by their top-level class, so Map.Entry registers Map.
    String qualifier = NameConverter.qualifierOf(theClass);
    // A class with an empty qualifier is never registered, so it can never become ambiguous
    // either.
    if (!qualifier.isEmpty())
    {
      this.register(qualifier, theClass.getSimpleName());
    }
  }

  /// registers the class of the given type and, for a parameterized type,
  /// the types of its arguments
  public final void addTypesOf(TypeInfo type)
  {
    // Only the erased raw class is registered, then each type argument recursively. For example,
    // Map<String, List<Integer>> registers Map, String, List and Integer.
    this.addClassType(type.getErasure().getRawClass());
    if (type.isParameterized())
    {
      for (final TypeInfo argument : type.getTypeArguments())
      {
        this.addTypesOf(argument);
      }
    }
  }

  /// constructor - keeps the context, type utils and resolver used when
  /// collecting the types of the steps
  public ImportCollector(
      boolean withRules,
      final ConversionContext context,
      TypeUtils typeUtils,
      LoadContext resolver)
  {
    super();
    this.context = context;
    this.typeUtils = typeUtils;
    this.resolver = resolver;
    // The Rule and Timeout types are registered up front, so any later clash with these simple
    // names marks them ambiguous.
    if (withRules)
    {
      // setup the import of the JUnit Rule API
      this.addType("org.junit.Rule");
      this.addType("org.junit.rules.Timeout");
    }
  }

  /// addClasses registers every class of the given collection
  public final void addClasses(Collection<Class> classes)
  {
    for (final Class cls : classes)
    {
      this.addClassType(cls);
    }
  }

  /// addExpressionTypes is not a visitor, only called from visitors and used
  /// to register the type of the expression returned from a step
  private Void addExpressionTypes(Step step)
  {
    this.addTypesOf(step.getType());
    return null;
  }

  /// addInvocationTypes registers the types of the arguments of a call
  private void addInvocationTypes(
      ActStep step,
      TypeInfo declaringType)
  {
    // The argument types come from the step's arguments, filtered through the type utils and
    // conversion context.
    TypeInfo[] steps = StepFilter.buildStepArray(step.getArguments(), typeUtils, context);

    MethodRef methodRef = step.getMethodRef();
    // The method is resolved against the declaring or receiver type. Both the unresolved and
    // resolved refs are passed on to forEachArgument.
    MethodRef filtedMethodRef = methodRef.resolve(declaringType);

    ImportHelper.forEachArgument(
        steps,
        methodRef,
        filtedMethodRef,
        (integer, type) -> this.addTypesOf(type));
  }

  @Override
  public final Object visit(StaticFieldPut step)
  {
    this.addTypesOf(step.getDeclaringType());
    return null;
  }

  @Override
  public final Object visit(StaticFieldGet step)
  {
    // first add the declaring type as it won't be added otherwise
    this.addTypesOf(step.getDeclaringType());
    // The declaring type is registered before the type of the value read.
    return this.addExpressionTypes(step);
  }

  @Override
  public final Object visit(ReflectiveMock step)
  {
    // Reflective mocks are emitted through Whitebox, so it must be imported.
    this.addType("org.powermock.reflect.Whitebox");
    return this.addExpressionTypes(step);
  }

  @Override
  public final Object visit(StaticMethodCall step)
  {
    // this is for normal static methods
    Consumer<StaticMethodCall> basicStaticMethod =
        (StaticMethodCall methodCall) ->
    {
      // first add the declaring type as it won't be added otherwise
      this.addTypesOf(methodCall.getMethodRef().getDeclaringType());
      // then the types of the arguments
      ImportCollector.this
          .addInvocationTypes(
              methodCall,
              methodCall.getMethodRef().getDeclaringType());
      this.addExpressionTypes(methodCall);
    };
    // the first argument is a literal class name that is resolved to classes
    Consumer<StaticMethodCall> mockClass =
        (StaticMethodCall methodCall) ->
    {
      // A class lookup needs its first argument to be a Literal holding a String. Anything else
      // fails with a ClassCastException or IndexOutOfBoundsException.
      String clsName =
          (String) ((Literal) methodCall.getArguments().get(0)).getValue();
      // Every class the resolver finds for that name is registered. The declaring type and result
      // type are not registered on this path.
      this.addClasses(this.resolver.findClasses(clsName));
    };

    if (step.isClassLookup())
    {
      mockClass.accept(step);
    }
    else
    {
      basicStaticMethod.accept(step);
    }
    return null;
  }

  @Override
  public final Object visit(InstanceMethodCall step)
  {
    this.addInvocationTypes(step, step.getReceiver().getType());
    return this.addExpressionTypes(step);
  }

  @Override
  public final Object visit(ConstructorCall step)
  {
    // a constructor call has no declaring type to resolve the call with
    this.addInvocationTypes(step, null);
    // plus the return type of the constructor
    return this.addExpressionTypes(step);
  }

  @Override
  public final Object visit(AssertSame step)
  {
    this.addType("org.junit.Assert");
    return null;
  }

  @Override
  public final Object visit(AssertInstanceOf step)
  {
    this.addType("org.junit.Assert");
    return null;
  }

  @Override
  public final Object visit(AssertEquals step)
  {
    this.addType("org.junit.Assert");
    // Only assertions that use objects need java.util.Objects.
    if (step.usesObjects())
    {
      // the assertion also needs java.util.Objects
      this.addType("java.util.Objects");
    }
    return null;
  }

  @Override
  public final Object visit(AssertArrayEquals step)
  {
    this.addType("org.junit.Assert");
    return null;
  }

  @Override
  protected final Object visit(Step s)
  {
    // Any other step only contributes the type of its own expression.
    return this.addExpressionTypes(s);
  }
}
