/*
 * Turns a tree of observed runtime values into test-code expressions by visiting each ValueNode
 * with a VisitContext, which carries the expected type and whether null is acceptable. Constants
 * become literals. Class-named values are obtained from the method searcher. Composite objects are
 * obtained the same way and then filled field by field, through setters listed in the MethodIndex
 * or through accessible public fields. Arrays, lists, sets and maps are rebuilt by translating
 * every child and emitting add or put calls on a freshly constructed or searched container.
 * Statements are written to the shared TestWriter as translation proceeds. A null return means the
 * value could not be translated, and any container whose child yields null returns null as a
 * whole. Searches run one level below the configured maxDepth.
 */
package com.zalviren.fuzztest.strategies.values;

import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.index.MethodIndex;
import com.zalviren.analysis.capture.values.LogSupport;
import com.zalviren.analysis.capture.values.nodes.ConstantNode;
import com.zalviren.analysis.capture.values.nodes.FieldNode;
import com.zalviren.analysis.capture.values.nodes.SearchNode;
import com.zalviren.analysis.capture.values.visit.ValueNode;
import com.zalviren.analysis.capture.values.visit.ValueVisitor;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.FieldIdentifier;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.fuzztest.rules.ParameterSource;
import com.zalviren.shaded.com.esotericsoftware.asm.Type;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.model.ClassInfo;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.types.jvm.ArrayType;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.model.types.core.WildcardType;
import com.zalviren.tir.steps.InstanceInvocation;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.nodes.expr.IntermediateVoid;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.term.executable.Term;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;

/**
 * Translates concrete values seen during execution to test statements.
 */
class ValueTranslator implements ValueVisitor {
  /** Class for representing the visiting context, which is what/how to convert. */
  public static final class VisitContext {
    public final TypeFactory type;
    public final boolean allowNull;

    /**
     * Uses the subtype that ModelAttributeNames.instantiableSubtype returns for the erasure when
     * there is one, so later construction targets something that can be instantiated. The erasure
     * must have a loaded class, because its Optional is read with get.
     */
    public VisitContext(final TypeFactory type, final boolean allowNull) {
      final TypeFactory anonSubstitute = ModelAttributeNames.instantiableSubtype(
          ModelAttributeNames.erasure(type).getLoadedClass().get(),
          type
      );
      if (anonSubstitute == null) {
        LOGGER.debug("Can't instantiate subtype {} for {}", ModelAttributeNames.erasure(type), type);
        // revert to the original type
        this.type = type;
      } else {
        this.type = anonSubstitute;
      }
      this.allowNull = allowNull;
    }
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(ValueTranslator.class);

  /**
   * Receives every statement and literal this translator produces; searched terms are appended to
   * it directly.
   */
  private final TestWriter factory;
  private final ResultMatcherSettings methodSearcher;
  /**
   * Supplies the search context for the method searcher, and the package of its owner, which
   * decides whether fields can be referenced directly.
   */
  private final ExecutableInvocation executableRef;
  private int maxDepth;
  /**
   * Maps setter name and descriptor pairs to the field name they assign, keyed by owner class
   * name.
   */
  private final MethodIndex config;

  public ValueTranslator(
      final TestWriter factory,
      final ResultMatcherSettings methodSearcher,
      final ExecutableInvocation executableRef,
      final int maxDepth,
      MethodIndex config) {
    this.factory = factory;
    this.methodSearcher = methodSearcher;
    this.executableRef = executableRef;
    this.maxDepth = maxDepth;
    this.config = config;
  }

  /**
   * Returns an expression for a concrete value seen during execution.
   */
  private Expression translateValue(@Nullable final Object value, final VisitContext context) {
    // A primitive slot cannot hold null, so null is returned there as a failure. For reference
    // types a null expression of the expected type is produced.
    if (value == null) {
      if (context.type.isPrimitive()) {
        return null;
      }
      else {
        final Expression instance = factory.nullOf(context.type);
        return instance;
      }
    } else if (value instanceof Integer) {
      // in bytecode, bool, byte, char, short, int are represented on the stack as ints
      final Class<?> primitiveClass =
          context.type.baseType()
              .getLoadedClass()
              .orElseThrow(() -> new IllegalArgumentException("type for constant should be primitive"));
      // The checks run in order and also accept any supertype of the wrapper. An expected type of
      // Object or Number therefore takes the int branch.
      if (int.class.equals(primitiveClass) || primitiveClass.isAssignableFrom(Integer.class)) {
        return factory.intLiteral(((Integer) value).intValue());
      } else if (short.class.equals(primitiveClass) || primitiveClass.isAssignableFrom(Short.class)) {
        // The value is narrowed, so 70000 expected as short becomes 4464.
        return factory.shortLiteral(((Integer) value).shortValue());
      } else if (byte.class.equals(primitiveClass) || primitiveClass.isAssignableFrom(Byte.class)) {
        return factory.byteLiteral(((Integer) value).byteValue());
      } else if (char.class.equals(primitiveClass) || primitiveClass.isAssignableFrom(Character.class)) {
        return factory.charLiteral((char) ((Integer) value).intValue());
      } else if (boolean.class.equals(primitiveClass) || primitiveClass.isAssignableFrom(Boolean.class)) {
          // Only positive values become true: 1 gives true, while 0 and -1 give false.
          return factory.booleanLiteral(((Integer) value).intValue() > 0);
      } else {
        LogSupport.log(
            LOGGER,
            "primitiveClass should be int, short, byte, char or boolean but found {}",
            new Object[]{primitiveClass.getName()}
        );
        return null;
      }
    } else if (value instanceof Long) {
      // Long, float and double values are written as literals without consulting the expected
      // type.
      return factory.longLiteral(((Long) value).longValue());
    } else if (value instanceof Float) {
      return factory.floatLiteral(((Float) value).floatValue());
    } else if (value instanceof Double) {
      return factory.doubleLiteral(((Double) value).doubleValue());
    } else if (value instanceof Class){
      // Class and ASM Type constants both become a class literal of the observed class.
      return ParameterSource.classLiteral(factory, TypeFactory.forClass((Class<?>) value));
    } else if (value instanceof Type){
      return ParameterSource.classLiteral(factory, TypeFactory.forClassInfo(
          factory.getTypeContext().lookup(((Type) value).getClassName())));
    } else if (context.type.getLoadedClass().isPresent() &&
        context.type.getLoadedClass().get().isAssignableFrom(value.getClass())) {
      return factory.objectLiteral(
          TypeFactory.forClass(value.getClass()), value
      );
    } else {
      return factory.castTo(context.type, factory.objectLiteral(
          TypeFactory.forClass(value.getClass()), value
      ));
    }
  }

  /**
   * Searches for any producer of the expected type and uses only the first result the searcher
   * returns. Its term is appended to the writer, and its result expression is returned. Null is
   * avoided when the context forbids it or when deep is false, so a false deep always avoids null.
   * A BaseException or an empty result yields null.
   */
  private Expression translateFromSearch(final boolean deep, final VisitContext context) {
    // try to find a method match for the value
    final int subDepth = maxDepth - 1;
    final ProviderContext providerContext = ProviderContext
        .<ProviderContext>builder(subDepth, executableRef)
        .setAvoidNull(!context.allowNull || !deep)
        .build();
    final List<ObjectProviderResult> fieldMethodResult;
    try {
      fieldMethodResult = methodSearcher.provide(context.type, providerContext);
    } catch (BaseException e) {
      return null;
    }

    if (fieldMethodResult.isEmpty()) {
      return null;
    } else {
      final com.zalviren.tir.term.core.Term tlInterpolationPair = fieldMethodResult
          .get(0)
          .term();
      factory.append(tlInterpolationPair);
      return tlInterpolationPair.getResult();
    }
  }

  @Nullable
  private Expression translateClassAssignment(final String visitedTypeName, final VisitContext context) {

    final Class<?> classRef;
    try {
      // The class is resolved through the type context's class loader; if it cannot be loaded,
      // null is returned.
      classRef = factory.getTypeContext().getClassLoader().loadClass(visitedTypeName);
    } catch (ClassNotFoundException e) {
      return null;
    }

    // if the context type is already a subtype of classRef, use the search strategy
    if (context.type.getLoadedClass().filter(classRef::isAssignableFrom).isPresent()) {
      return translateFromSearch(true, context);
    } else if (context.type.getLoadedClass().filter(clazz -> clazz.isAssignableFrom(classRef)).isPresent()) {
      // the value class is a subtype of the context type, search with its specialized type
      final ClassInfo instance = context.type.getClassInfo().specialize(classRef);
      if (instance != null) {
        return translateFromSearch(true, new VisitContext(
            TypeFactory.forClassInfo(instance),
            true
        ));
      } else {
        return null;
      }
    } else {
      // the value class is not related to the context type
      return null;
    }

  }

  /**
   * The constant value is used as an index into the array returned by values(), so it must be a
   * valid ordinal; an index out of range is not caught here. A defining class that is not an enum,
   * or a reflection failure, yields null.
   */
  private Expression translateEnumConstant(final String definingClass, final int constantValue) {
    final Class<?> enumClass = factory.getTypeContext()
        .lookup(definingClass)
        .getJavaClass();
    if (enumClass.isEnum()) {
      try {
        final Method values = enumClass.getMethod("values");
        values.setAccessible(true);
        final Object[] enumInstances = (Object[]) values.invoke(null);
        return factory.enumConstant(enumClass, enumInstances[constantValue]);
      } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Only static final fields are translated. If the field is accessible from the package of the
   * executable's owner, it is referenced directly. Otherwise its current value is read and
   * translated as a constant against the context type.
   */
  private Expression translateStaticField(
      final FieldIdentifier fieldNode, final VisitContext context) {
    // a constant is referenced if accessible, otherwise its value is translated
    final Term ownerClass = factory.getTypeContext()
        .lookup(fieldNode.getClassName());
    final Field field = ownerClass.getField(fieldNode.getFieldName());
    final TypeFactory ownerClassNode = TypeFactory.forClassInfo(ownerClass);
    if (field == null || !ReflectionUtils.isStatic(field) || !ReflectionUtils.isFinal(field)) {
      return null;
    } else if (ClassUtils.isAccessible(field, ModelAttributeNames.packageOf(executableRef.getOwner()))) {
      return factory.staticField(ownerClassNode, fieldNode.getFieldName(), true);
    } else {
      // resolve the static field and translate its value
      try {
        return translateValue(ReflectionUtils.readStaticField(field), context);
      } catch (IllegalAccessException | IllegalArgumentException e) {
        return null;
      }
    }
  }

  /**
   * Applies only when the instance's type is a TirMethod; any other type returns false. A setter
   * is preferred. Otherwise a public field found by Class.getField is used, but only if it is
   * accessible and not final. Returns true only when a statement assigning the field was emitted.
   */
  @VisibleForTesting
  private boolean assignField(
      final Expression instance,
      final String fieldName,
      final ValueNode valueNode) {
    if (instance.getType() instanceof TirMethod) {
      final TirMethod resultType = (TirMethod) instance.getType();
      final Class<?> ownerClass = resultType.getRawClass();

      // The first configured setter mapped to this field name whose descriptor takes exactly one
      // argument is chosen.
      final Optional<NameAndDescriptor> setter = config
          .getSetters(ownerClass.getName())
          .entrySet()
          .stream()
          .filter(e -> e.getValue().equals(fieldName))
          .filter(e -> Type.getArgumentTypes(e.getKey().descriptor).length == 1)
          .map(Map.Entry::getKey).findFirst();

      if (setter.isPresent()) {
        // use the setter method
        final NameAndDescriptor setterMethod = setter.get();
        final Executable setterExecutable = setterMethod
            .toMethodIdentifier(ownerClass.getName())
            .toExecutable(ownerClass.getClassLoader());

        // A generic setter is rejected, because its parameter type cannot be taken from the
        // declared signature alone.
        if (setterExecutable.getTypeParameters().length > 0) {
          LogSupport.log(
              LOGGER,
              "failed to set the field because there are no suitable setters.",
              new Object[]{}
          );
          return false;
        }

        final ExecutableInvocation setterRef = ExecutableInvocation.fromExecutable(
            setterExecutable,
            resultType,
            new TypeFactory[0]
        );

        final TypeFactory parameterType = setterRef.getParameterTypes()[0];

        // The value is translated against the setter's parameter type with null allowed. A null
        // result falls through to the failure log below.
        final Expression blindValueNode = (Expression) valueNode.accept(
            this,
            new VisitContext(parameterType, true)
        );

        if (blindValueNode != null) {
          // Earlier calls on the same receiver to a method with the setter's name are removed
          // first, so only the newly emitted call assigns the field.
          factory.removeStatements(node ->
            node instanceof InstanceInvocation &&
                    ((IntermediateVoid) node).getReceiver().equals(instance) &&
                    ((MatcherExpression) node)
                            .getExecutable()
                            .getMethodName()
                            .equals(setter.get().name));
          factory.invoke(
              setterRef, instance, new Expression[]{blindValueNode});
          return true;
        }
      } else {
        try {
          final Field field = ownerClass.getField(fieldName);
          if (ClassUtils.isAccessible(field, ModelAttributeNames.packageOf(executableRef.getOwner()))) {
            // it is accessible
            final Expression blindValueNode = (Expression) valueNode.accept(
                this,
                new VisitContext(
                    TypeFactory.forClass(field.getType()), true)
            );
            if (blindValueNode != null && !ReflectionUtils.isFinal(field)) {
              factory.setField(
                  resultType, fieldName, instance, blindValueNode);
              return true;
            }
          }
        } catch (NoSuchFieldException e) {
          // no public field, report the failure below
        }
      }

      LogSupport.log(
          LOGGER,
          "failed to set the field because there are no suitable setters and the field is inaccessible.",
          new Object[]{}
      );
      return false;
    } else {
      return false;
    }
  }

  /**
   * Finds an instance of the visited class through the searcher and appends its term. The method
   * then emits code that constructs a Jackson ObjectMapper and calls writeValueAsString on that
   * instance, and returns the resulting String expression. Null is avoided only when the context
   * forbids it. A BaseException or an empty search yields null.
   */
  private Expression serializeToJson(final String visitedTypeName, final VisitContext context) {
    Expression outputResponse;
    final int subDepth = maxDepth - 1;
    final TirMethod intermediateType = TirMethod.ofRaw(
        factory.getTypeContext().findClass(visitedTypeName)
    );
    final ProviderContext providerContext = ProviderContext
        .<ProviderContext>builder(subDepth, executableRef)
        .setAvoidNull(!context.allowNull)
        .build();
    final List<ObjectProviderResult> jsonResultMatches;
    try {
      jsonResultMatches = methodSearcher.provide(
          (TypeFactory) intermediateType,
          providerContext
      );
    } catch (BaseException e) {
      return null;
    }

    if (jsonResultMatches.isEmpty()) {
      return null;
    } else {
      final com.zalviren.tir.term.core.Term tlInterpolationPair = jsonResultMatches
          .get(0)
          .term();
      factory.append(tlInterpolationPair);
      // serialize the found value with Jackson
      TirMethod jacksonObjectMapper = TirMethod.of(
          factory.getTypeContext().findClass("com.fasterxml.jackson.databind.ObjectMapper"),
          new TypeFactory[0]
      );
      // create an ObjectMapper
      MatcherExpression jacksonMapperInstance =
          factory.construct(jacksonObjectMapper, "()V", new Expression[0]).getExpression();
      // write the found value as a JSON string
      outputResponse = factory.invokeMethod(
          jacksonObjectMapper,
          "writeValueAsString",
          "(Ljava/lang/Object;)Ljava/lang/String;",
          jacksonMapperInstance,
          new Expression[]{tlInterpolationPair.getResult()}
      ).getExpression();
    }
    return outputResponse;
  }

  @Override
  public final Object visitClassName(final String visitedTypeName, final Object context) {
    return serializeToJson(visitedTypeName, (VisitContext) context);
  }

  @Override
  public final Object visitArray(
      final List<? extends ValueNode> children, final Object context) {
    // Each element is translated against the component type with null allowed. One untranslatable
    // element makes the whole array null, so three elements with a null second give no array.
    final VisitContext ctx = (VisitContext) context;
    assert ctx.type != null : "When visiting arrays they need to have a type";
    assert ctx.type.isArray() : "If called visitArray cover should be visiting an array";

    final TypeFactory subtype = ((ArrayType) ctx.type).getComponentType();
    final List<Expression> values = new ArrayList<>();
    for (final ValueNode value : children) {
      final Expression translatedValue = (Expression) value.accept(
          this,
          new VisitContext(subtype, true)
      );
      if (translatedValue == null) {
        return null;
      }
      values.add(translatedValue);
    }
    return factory.arrayLiteral(subtype, values);
  }

  @Override
  public final Object visitField(
      final FieldIdentifier fieldNode, final Object context) {
    return translateStaticField(fieldNode, (VisitContext) context);
  }

  @Override
  public final Object visitEnumConstant(
      final String definingClass, final int constantValue, final Object context) {
    final VisitContext ctx = (VisitContext) context;
    return translateEnumConstant(definingClass, constantValue);
  }

  @Override
  public final Object visitObjectWithFields(
      final String visitedTypeName,
      final Map<String, ValueNode> fields,
      final Object context) {
    final VisitContext ctx = (VisitContext) context;
    // A ConsumerRecord is rebuilt from its value alone. The value is translated as a String that
    // may not be null. The record is constructed through the (String, int, long, Object, Object)
    // constructor, with the placeholders topic "topic", partition 0, offset 0 and key "key", each
    // held in a variable.
    if (visitedTypeName.equals("org.apache.kafka.clients.consumer.ConsumerRecord") &&
        fields.containsKey("value")) {
      final ValueNode valueNode =
          fields.get("value");
      // The constructor reference is built on the expected type, so that type must be a TirMethod;
      // otherwise null is returned.
      if (ctx.type instanceof TirMethod) {
        final TirMethod treeType = (TirMethod) ctx.type;
        final Expression recordValue =
            (Expression) valueNode.accept(
                this,
                new VisitContext(ModelAttributeNames.STRING_TYPE, false)
            );
        if (recordValue == null) {
          return null;
        }
        final Expression topic = factory
            .stringLiteral("topic")
            .asVariable();
        final Expression partition = factory
            .intLiteral(0)
            .asVariable();
        final Expression offset = factory
            .longLiteral(0L)
            .asVariable();
        final Expression key = factory
            .stringLiteral("key")
            .asVariable();
        final List<TirMethod> constructorParameterTypes = new ArrayList<>(
            Arrays.asList(
                ModelAttributeNames.STRING_TYPE,
                ModelAttributeNames.INT_TYPE,
                ModelAttributeNames.LONG_TYPE,
                ModelAttributeNames.OBJECT_TYPE,
                ModelAttributeNames.OBJECT_TYPE
            )
        );
        final ExecutableInvocation constructor = ExecutableInvocation.fromSignature(
            treeType,
            "<init>",
            constructorParameterTypes,
            Collections.emptyList()
        );
        return factory.newInstance(
            constructor,
            new Expression[]{
                topic,
                partition,
                offset,
                key,
                recordValue
            }
        ).getExpression();
      } else {
        // without a class type to anchor on, no record is built
        return null;
      }
    } else {
      // I am a special object which is a composite of fields
      final Expression object = translateClassAssignment(visitedTypeName, ctx);

      if (object != null) {
        // now set the fields
        for (final Map.Entry<String, ValueNode> field : fields.entrySet()) {
          final boolean assigned = assignField(object, field.getKey(), field.getValue());
          if (!assigned) {
            LogSupport.log(
                LOGGER,
                "failed to add field " + field.getKey(),
                new Object[]{}
            );
            return null;
          }
        }
      }
      return object;
    }
  }

  @Override
  @Nullable
  public final Object visitClassValue(final String visitedTypeName, final Object context) {
    return translateClassAssignment(visitedTypeName, (VisitContext) context);
  }

  @Override
  @Nullable
  public final Object visitMap(
      final List<Pair<ValueNode, ValueNode>> children, final Object context) {
    final VisitContext ctx = (VisitContext) context;
    // The key and value types come from the expected type's Map supertype. When there is none, or
    // it is not a TirMethod, Map of two unbounded wildcards is used. A raw map falls back to
    // Object for both.
    final Optional<TirMethod> resolvedType = Optional
        .ofNullable(ctx.type.getClassInfo().getSupertype(Map.class))
        .map(TypeFactory::forClassInfo)
        .filter(TirMethod.class::isInstance)
        .map(TirMethod.class::cast);

    final TirMethod concMapRef = resolvedType.orElse(TirMethod.of(
        Map.class,
        new TypeFactory[]{
            WildcardType.UNBOUNDED,
            WildcardType.UNBOUNDED
        }
    ));

    final TypeFactory keyType = concMapRef.isParameterized() ?
        TypeFactory.forClassInfo(concMapRef.getClassInfo().getTypeArguments()[0]) :
        ModelAttributeNames.OBJECT_TYPE;
    final TypeFactory valueType = concMapRef.isParameterized() ?
        TypeFactory.forClassInfo(concMapRef.getClassInfo().getTypeArguments()[1]) :
        ModelAttributeNames.OBJECT_TYPE;

    Expression mapInstance = translateClassAssignment(concMapRef.getRawClass().getName(), ctx);

    // When no existing map instance can be obtained by search, a new HashMap with the resolved key
    // and value types is constructed.
    if (mapInstance == null) {
      mapInstance = factory.construct(
          TirMethod.of(
              HashMap.class,
              new TypeFactory[]{keyType, valueType}
          ),
          "()V",
          new Expression[0]
      );
    }

    for (final Pair<ValueNode, ValueNode> mapping : children) {
      final Expression mapKey;
      // Constant keys become literals, and static field keys become field references. Field keys
      // that have a receiver, or keys of any other node kind, yield null, which abandons the whole
      // map.
      if (mapping.getFirst() instanceof ConstantNode) {
        final ConstantNode constant = (ConstantNode) mapping.getFirst();
        mapKey = translateValue(constant.value, new VisitContext(keyType, true));
      } else if (mapping.getFirst() instanceof FieldNode) {
        final FieldNode keyField = (FieldNode) mapping.getFirst();
        mapKey = keyField.receiver == null ?
            factory.staticField(
                TypeFactory.forClassInfo(factory.getTypeContext().lookup(keyField.field.getClassName())),
                keyField.field.getFieldName(),
                true) :
            null;
      } else if (mapping.getFirst() instanceof SearchNode) {
        mapKey = translateFromSearch(
            true,
            new VisitContext(keyType, true)
        );
      } else {
        return null;
      }
      if (mapKey == null) {
        return null;
      }
      final Expression mapValue = (Expression) mapping.getSecond().accept(
          this,
          new VisitContext(valueType, true)
      );
      if (mapValue == null) {
        return null;
      }
      // Each translated pair is emitted as a put call on the map instance, in the order the
      // children are listed.
      factory.invokeMethod(
          concMapRef,
          "put",
          "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
          mapInstance,
          new Expression[]{mapKey, mapValue}
      );
    }

    return mapInstance;

  }

  @Override
  public final Object visitList(
      final List<? extends ValueNode> children, final Object context) {
    final VisitContext ctx = (VisitContext) context;
    // The element type comes from the List supertype of the expected type, and is Object when that
    // is raw; when there is no List supertype, a List of an unbounded wildcard is assumed.
    final Optional<TypeFactory> resolvedType = Optional
        .ofNullable(ctx.type.getClassInfo().getSupertype(List.class))
        .map(TypeFactory::forClassInfo);
    final TypeFactory listRef = resolvedType.orElse(TirMethod.of(
        List.class,
        new TypeFactory[]{WildcardType.UNBOUNDED}
    ));

    final TypeFactory listElementType =
        listRef.isParameterized() ?
            TypeFactory.forClassInfo(listRef.getClassInfo().getTypeArguments()[0]) :
            ModelAttributeNames.OBJECT_TYPE;
    // An ArrayList is always constructed, whatever concrete list type is expected, and the add
    // calls are resolved against the list type found above.
    final Expression listExpr = factory
        .construct(TirMethod.of(
                ArrayList.class,
                new TypeFactory[]{listElementType}
            ),
            "()V",
            new Expression[0]);
    for (final ValueNode element : children) {
      final Expression resultValue = (Expression) element.accept(
          this,
          new VisitContext(listElementType, true)
      );
      if (resultValue == null) {
        return null;
      }
      factory.invokeMethod(
          listRef,
          "add",
          "(Ljava/lang/Object;)Z",
          listExpr,
          new Expression[]{resultValue}
      );
    }

    return listExpr;

  }

  @Override
  public final Object visitSet(
      final List<? extends ValueNode> children, final Object context) {
    final VisitContext ctx = (VisitContext) context;

    final Optional<TirMethod> optCollectionType = Optional
        .ofNullable(ctx.type.getClassInfo().getSupertype(Iterable.class))
        .map(TypeFactory::forClassInfo)
        .filter(TirMethod.class::isInstance)
        .map(TirMethod.class::cast);

    final TirMethod collectionRef = optCollectionType
        .orElse(TirMethod.of(Iterable.class, new TypeFactory[]{WildcardType.UNBOUNDED}));

    final TypeFactory collectionElementType =
        collectionRef.isParameterized() ?
            TypeFactory.forClassInfo(collectionRef.getClassInfo().getTypeArguments()[0]) :
            ModelAttributeNames.OBJECT_TYPE;

    final Optional<Expression> setExpr;
    // A LinkedHashSet is used when it fits the expected type, for example a Set or Collection of
    // String. An ArrayList is used when only that fits, for example a List. For a type that
    // neither fits, such as TreeSet, null is returned.
    if (ModelAttributeNames.isAssignable(
        TirMethod.of(
            LinkedHashSet.class,
            new TypeFactory[]{collectionElementType}
        ),
        ctx.type
    )) {
      setExpr = Optional.of(factory
          .construct(TirMethod.of(
                  LinkedHashSet.class,
                  new TypeFactory[]{collectionElementType}
              ),
              "()V",
              new Expression[0]));
    } else if (ModelAttributeNames.isAssignable(
        TirMethod.of(
            ArrayList.class,
            new TypeFactory[]{collectionElementType}
        ),
        ctx.type
    )) {
      setExpr = Optional.of(factory
          .construct(TirMethod.of(
                  ArrayList.class,
                  new TypeFactory[]{collectionElementType}
              ),
              "()V",
              new Expression[0]));
    } else {
      setExpr = Optional.empty();
    }

    if (setExpr.isPresent()) {
      for (final ValueNode element : children) {
        final Expression resultValue = (Expression) element.accept(
            this,
            new VisitContext(collectionElementType, true)
        );
        if (resultValue == null) {
          return null;
        }
        factory.invokeMethod(
            setExpr
                .get()
                .getType(),
            "add",
            "(Ljava/lang/Object;)Z",
            setExpr.get(),
            new Expression[]{resultValue}
        );
      }
      return setExpr.get();
    } else {
      return null;
    }
  }

  @Override
  public final Object visitBoolean(
      final boolean value, final Object context) {
    // The observed boolean is passed as the deep flag, so false always searches for a value other
    // than null, whatever the context allows.
    return translateFromSearch(value, (VisitContext) context);
  }

  @Override
  public final Object visitNullable(@Nullable final Object value, final Object context) {
    // A captured constant, possibly null, is translated as a literal against the expected type.
    return translateValue(value, (VisitContext) context);
  }
}
