/*
 * Produces seed objects for reference parameter types that pass a series of filters: visible,
 * constructible, and either a RequestBody context value or a set, list, map, number, temporal or
 * bean-like type. generateValues builds one plain instance through the no-args constructor, or,
 * for an inner class, through a constructor taking an enclosing object from provideObject. It also
 * builds a customised instance that calls property setters on it. Setters come from the
 * MethodIndex, are filtered by isCandidate, reduced to one per name by preferSetter using
 * typeRank, and get their arguments from the CallProvider. The customised instance is returned
 * first at the configured depth, followed by the plain one at depth minus one.
 */
package com.zalviren.fuzztest.seeding;

import com.zalviren.tir.term.executable.Term;
import static com.zalviren.cover.commons.types.KnownTypes.LIST_TYPES;
import static com.zalviren.cover.commons.types.KnownTypes.MAP_TYPES;
import static com.zalviren.cover.commons.types.KnownTypes.NUMBER_TYPES;
import static com.zalviren.cover.commons.types.KnownTypes.SET_TYPES;
import static com.zalviren.cover.commons.types.KnownTypes.TEMPORAL_TYPES;

import com.zalviren.index.MethodIndex;
import com.zalviren.cover.commons.adt.Optionals;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.reflect.Accessibility;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.Reflections;
import com.zalviren.cover.commons.reflect.typename.PrimitiveTypeName;
import com.zalviren.cover.commons.reflect.typename.TypeName;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.DirectCallResult;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.values.executables.ExecutableLookup;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.contextrules.ContextClasses;
import com.zalviren.cover.sandbox.execution.AbsorbLinkageErrors;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.zalviren.fuzztest.mocking.BeanDetector;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.tir.TirFactory;
import com.zalviren.tir.TirValue;
import com.zalviren.tir.TirExpression;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.types.generics.InstantiateTypeParameters;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.types.wrap.model.TirClass;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Executable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Generator of seeds mapping reference data types to instance creation. For such types we attempt
 * to create instances with various of their properties set.
 */
public class SeedGenerator extends AbstractValueProvider<ProviderContext> {
  private static final Logger log = LoggerFactory.getLogger(SeedGenerator.class);

  /**
   * Formats the BaseException message that is logged when no argument can be found for a setter.
   */
  private final MessageFormatter messages;
  /**
   * Source of the setter-to-property map for a type name, read in generateValues.
   */
  private final MethodIndex methodIndex;
  /**
   * Supplies the argument for each setter call made in createInstance.
   */
  private final CallProvider valueProvider;
  /**
   * Builds the ExecutableInvocation for each setter on the instance's type.
   */
  private final InstantiateTypeParameters typeInstantiator;
  /**
   * Depth given to the customised result; the plain instance gets one less, e.g. 3 and 2.
   */
  private final int depth;

  public SeedGenerator(
      MessageFormatter messages,
      MethodIndex methodIndex,
      ClassLoaderTypes types,
      CallProvider valueProvider,
      InstantiateTypeParameters typeInstantiator,
      int depth) {
    // The ClassLoaderTypes passed here is the types used later to create factories and to look up
    // setters.
    super(types);
    this.messages = messages;
    this.methodIndex = methodIndex;
    this.valueProvider = valueProvider;
    this.typeInstantiator = typeInstantiator;
    this.depth = depth;
  }

  /**
   * Decides whether an indexed setter should be called on the customised instance; key is the
   * setter's name and descriptor, property is the property it sets, and setterName is the owner
   * type name used to build the method identifier.
   */
  private boolean isCandidate(
      Class<?> params, ProviderContext context, String setterName, NameAndDescriptor key, String property) {
    // The "<data>" property is rejected before any lookup.
    if ("<data>".equals(property)) {
      return false;
    }

    // Check the setter is available.
    Optional<? extends Executable> setter =
        ExecutableLookup.find(key.toMethodIdentifier(setterName), params.getClassLoader());
    if (!setter.isPresent()) {
      return false;
    }
    // The setter must be usable from the method's package, as the parameter type must be in
    // generateValues.
    if (!Accessibility.isVisible(setter.get(), context.getMethodIdentifier())) {
      return false;
    }

    /*
     * Identifies cases of properties that are backed by an entity field with the GeneratedValue
     * annotation.
     */
    if (context.isGeneratedValueIgnored()) {
      // A null annotations array counts as annotated, so the setter would be rejected in that case
      // too.
      if (hasGeneratedValue(setter.map(AccessibleObject::getAnnotations).orElse(null))) {
        return false;
      }
      try {
        // The field named like the property is checked as well; when no such field is found, the
        // catch below rejects the setter.
        if (hasGeneratedValue(ReflectionUtils.getDeclaredFieldRecursive(params, property).getAnnotations())) {
          return false;
        }
      } catch (NoSuchFieldException ex) {
        // Properties without a backing field are not set
        return false;
      }
    }

    /*
     * For this special class only the setGlobalCtx setter taking a GlobalExecutorCtx is used.
     */
    if (ContextClasses.isProgramContextType(params)) {
      // For program context types only the one name and descriptor pair below is accepted, and
      // every other setter is rejected before the exclusions that follow.
      if (key.name.equals("setGlobalCtx")
          && key.descriptor.equals("(Lcom/cloudframe/app/dto/GlobalExecutorCtx;)V")) {
        return true;
      }
      return false;
    }

    // Skip setters that are excluded for this class.
    if (ContextClasses.hasVoidStringSetter(params, key)
        || ContextClasses.isYearSetter(params, key)
        || ContextClasses.isRemainderSetter(params, key)) {
      return false;
    }

    return true;
  }

  /**
   * Matches GeneratedValue by class name for both the javax and jakarta persistence packages, so
   * neither needs to be loadable; a null array returns true.
   */
  private static boolean hasGeneratedValue(@Nullable Annotation[] annotations) {
    return annotations == null
        || Arrays.stream(annotations)
            .map(Annotation::annotationType)
            .map(Class::getName)
            .anyMatch(
                name ->
                    name.equals("javax.persistence.GeneratedValue")
                        || name.equals("jakarta.persistence.GeneratedValue"));
  }

  /**
   * Builds one instance of the type and calls the given setters on it, with operations mapping
   * each setter to its property; an empty map gives the plain instance. The result is empty when
   * no instance expression can be made.
   */
  private Optional<TirValue> createInstance(
      TirMethod factoryWrap, Map<NameAndDescriptor, String> operations, ProviderContext context) {
    // Each call gets its own factory, so the default and customised instances from generateValues
    // are assembled separately.
    TirFactory factory = TirFactory.create(types);
    Optional<TirExpression> maybeInstanceMethod;
    if (Accessibility.isAccessible(factoryWrap.javaClass(), context.getMethodIdentifier())) {
      // Accessible from the context: call the no-args constructor directly.
      maybeInstanceMethod =
          Optional.of(factory.construct(factoryWrap, "()V", new TirExpression[0]));
    } else {
      // generateValues only lets an inaccessible type through when it is an inner class built
      // through its enclosing object, so this throw is reached only by other paths.
      if (!BeanDetector.isInnerClassConstructible(factoryWrap.javaClass())) {
        throw new IllegalArgumentException(
            factoryWrap + " is expected to have a no-args constructor");
      }
      // If not accessible (it is an inner class) try to find its enclosing object
      maybeInstanceMethod = createViaConstructor(factoryWrap, context, factory);
    }
    // Steps are added to the factory in order: the construction (with any enclosing object) first,
    // then one setter call per property, and finally build on the instance expression.
    return maybeInstanceMethod.map(
        expr -> {
          // Keep one setter per property name, preferring the best-ranked parameter types.
          Map<String, NameAndDescriptor> byName = new LinkedHashMap<>();
          for (NameAndDescriptor key : operations.keySet()) {
            // compute keeps the first setter seen for a name unless preferSetter ranks a later one
            // higher, e.g. setAge(String) followed by setAge(long) ends as setAge(long), because
            // 15 beats 11.
            byName.compute(key.name, (name, existing) -> preferSetter(key, name, existing));
          }
          for (NameAndDescriptor key : byName.values()) {
            String property = operations.get(key);
            MethodIdentifier setter = key.toMethodIdentifier(factoryWrap.javaClass().getName());
            ExecutableInvocation invocation = this.typeInstantiator.invocation(
                factoryWrap, ExecutableLookup.find(setter, types.getClassLoader()).get());
            try {
              // The setter's argument is asked for in a copy of the context, for the setter and
              // the property it sets.
              Optional<DirectCallResult> result =
                  valueProvider.provideFirst(
                      invocation,
                      context.<ProviderContext>increaseDepth(-1)
                          .setMethodIdentifier(setter)
                          .setFieldName(property)
                          .build()).stream().findFirst();
              // A setter with no offered value is skipped, and the instance is still built without
              // that call.
              if (result.isPresent()) {
                factory.add(result.get().call.apply(expr));
              }
            } catch (BaseException ex) {
              // A BaseException from the provider only drops this setter; the remaining setters
              // are still tried.
              log.debug(
                  "Ignoring entity field {} for which no suitable value was found: {}",
                  property,
                  messages.format(ex.getBaseMessage()));
            }
          }
          if (ContextClasses.isProgramContextType(factoryWrap.javaClass())) {
            expr.markReferenced();
          }
          return factory.build(expr);
        });
  }

  /**
   * Chooses between two setters with the same name: fewer parameters wins; with equal counts, the
   * first position whose typeRank differs decides; a full tie or a larger candidate count keeps
   * existing. E.g. setFlags(boolean) at 14 beats setFlags(int) at 12.
   */
  private NameAndDescriptor preferSetter(NameAndDescriptor candidate, String name, NameAndDescriptor existing) {
    if (existing == null) {
      return candidate;
    }
    Type[] candidateTypes = Type.getArgumentTypes(candidate.descriptor);
    Type[] existingTypes = Type.getArgumentTypes(existing.descriptor);
    if (candidateTypes.length < existingTypes.length) {
      return candidate;
    }
    // Only equal counts reach this loop, since a smaller count already returned above and a larger
    // one falls through to keep existing.
    if (candidateTypes.length <= existingTypes.length) {
      for (int index = 0; index < candidateTypes.length; index++) {
        int candidateRank = typeRank(candidateTypes[index]);
        int existingRank = typeRank(existingTypes[index]);
        if (candidateRank > existingRank) {
          return candidate;
        }
        if (candidateRank < existingRank) {
          return existing;
        }
      }
    }
    return existing;
  }

  /**
   * Builds an inner-class instance by calling its constructor that takes the declaring class,
   * passing an enclosing object obtained through provideObject. The result is empty when no
   * enclosing object is found or no such constructor exists.
   */
  private Optional<TirExpression> createViaConstructor(
      TirMethod factoryWrap, ProviderContext context, TirFactory factory) {
    assert factoryWrap.enclosingType() != null
        : "Class with declaring class should have enclosing type";
    // The enclosing object is added to the factory before the constructor call that uses it as its
    // argument.
    // The enclosing object is the best of this generator's own seeds for the enclosing type.
    Optional<ObjectProviderResult> maybeObject =
        provideObject(factoryWrap.enclosingType(), context);
    return maybeObject.map(
        candidate -> {
          TirValue enclosing = (TirValue) candidate.term();
          enclosing.expression().markReferenced();
          factory.add(enclosing);
          try {
            Class<?> clazz = factoryWrap.javaClass();
            // getConstructor finds only public constructors, so a non-public one ends in the catch
            // below.
            return factory.invoke(
                ExecutableInvocation.of(
                    clazz.getConstructor(clazz.getDeclaringClass()),
                    factoryWrap,
                    new TypeFactory[] { }),
                new TirExpression[] {enclosing.expression()});
          } catch (NoSuchMethodException ex) {
            // nothing to do
          }
          // Returning null from the map function makes the resulting Optional empty.
          return null;
        });
  }

  // Ranks a setter parameter type; higher ranks are preferred.
  private int typeRank(com.zalviren.shaded.org.objectweb.asm.Type type) {
    TypeName typeName = TypeName.ofDescriptor(type.getDescriptor());
    if (typeName.equals(PrimitiveTypeName.LONG)) {
      return 15;
    } else if (typeName.equals(PrimitiveTypeName.BOOLEAN)) {
      return 14;
    } else if (typeName.equals(PrimitiveTypeName.DOUBLE)) {
      return 13;
    } else if (typeName.isPrimitive()) {
      return 12;
    } else if (type.getDescriptor().equals(com.zalviren.shaded.org.objectweb.asm.Type.getDescriptor(String.class))) {
      return 11;
    } else if (typeName.isArray()) {
      // Arrays rank 8 below their element type, e.g. long[] is 15 - 8 = 7 and String[] is 11 - 8 =
      // 3, so any primitive or String outranks any array.
      return typeRank(type.getElementType()) - 8;
    }
    // Any other type ranks 0, which is still above an Object[] parameter at 0 - 8 = -8.
    return 0;
  }

  @Override
  protected final List<ObjectProviderResult> generateValues(Term factoryWrap, ProviderContext context) {
    // Each filter below returns an empty list; only types that pass them all get seeds.
    if (ModelAttributeNames.isTirPreClassWrap(factoryWrap)) {
      return Collections.emptyList();
    }

    // Types without a runtime class, or not visible from the context method, get no seeds.
    Optional<Class<?>> paramType = factoryWrap.runtimeClass();
    if (!paramType.isPresent()
        || !Accessibility.isVisible(paramType.get(), context.getMethodIdentifier())) {
      return Collections.emptyList();
    }

    // An inaccessible type is kept only if it is an inner class that can be built through its
    // enclosing object, which is the path createInstance takes for it.
    if (!SafeExecutor.run(
            () -> Accessibility.isAccessible(paramType.get(), context.getMethodIdentifier()),
            AbsorbLinkageErrors::run,
            false)
        && !BeanDetector.isInnerClassConstructible(paramType.get())) {
      return Collections.emptyList();
    }

    if (ModelAttributeNames.isTirIocType(factoryWrap)) {
      return Collections.emptyList();
    }

    // Only a RequestBody context value, or a set, list, map, number, temporal or bean-like type,
    // goes on to get seeds.
    if (!((!ModelAttributeNames.isTirPreClassWrap(factoryWrap)
              && "RequestBody".equals(context.getValue()))
          || Reflections.isKind(paramType.get(), SET_TYPES)
          || Reflections.isKind(paramType.get(), LIST_TYPES)
          || Reflections.isKind(paramType.get(), MAP_TYPES)
          || Reflections.isKind(paramType.get(), NUMBER_TYPES)
          || Reflections.isKind(paramType.get(), TEMPORAL_TYPES)
          || BeanDetector.isBeanLike(paramType.get()))) {
      return Collections.emptyList();
    }

    String name = ModelAttributeNames.forType(factoryWrap);
    // Setters are looked up by the name ModelAttributeNames derives for the type, each mapped from
    // name and descriptor to the property it sets.
    Map<NameAndDescriptor, String> operations = methodIndex.getSetters(name);
    methodIndex.getSetters(ModelAttributeNames.forType(factoryWrap)).entrySet().stream()
        .filter(entry -> !operations.containsValue(entry.getValue()))
        .forEach(entry -> operations.put(entry.getKey(), entry.getValue()));

    // The filtered map feeds only the customised instance; the default instance is built with no
    // setters.
    Map<NameAndDescriptor, String> setters =
        operations.entrySet().stream()
            .filter(
                candidate ->
                    isCandidate(
                        paramType.get(),
                        context,
                        name,
                        candidate.getKey(),
                        candidate.getValue()))
            .collect(StreamCollectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    Optional<TirValue> defaultInstance =
        createInstance((TirMethod) factoryWrap, Collections.emptyMap(), context);

    // For a constructor invocation only the plain instance is returned, and at the full depth
    // rather than depth minus one.
    if (context.getInvocation() != null && context.getInvocation().isConstructor()) {
      return Optionals.streamOf(defaultInstance)
          .map(instance -> new ObjectProviderResult(instance, depth, this))
          .collect(Collectors.toList());
    }

    Optional<TirValue> customInstance =
        createInstance((TirMethod) factoryWrap, setters, context);

    // The customised instance comes first; e.g. with depth 3 the list holds it at 3 and the plain
    // instance at 2, and either one is absent when its creation gave nothing.
    return Stream.concat(
            Optionals.streamOf(customInstance)
                .map(instance -> new ObjectProviderResult(instance, depth, this)),
            Optionals.streamOf(defaultInstance)
                .map(instance -> new ObjectProviderResult(instance, depth - 1, this)))
        .collect(Collectors.toList());
  }
}
