package com.zalviren.tir.model;

import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.tir.model.type.ref.TypeRef;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirType;
import com.zalviren.tir.term.executable.ArrayTypeTerm;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.RawTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

import java.beans.Introspector;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.annotation.Nullable;
import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * The types the generators name by constant, and what they ask of types: names, descriptors,
 * abstractness, assignability. Model attribute names are decapitalized simple class names, as
 * Spring names model attributes.
 */
public final class ModelAttributeNames {

  public static final ClassTypeTerm BOOLEAN = ClassTypeTerm.of(boolean.class).build();
  public static final ClassTypeTerm BYTE = ClassTypeTerm.of(byte.class).build();
  public static final ClassTypeTerm CHAR = ClassTypeTerm.of(char.class).build();
  public static final ClassTypeTerm SHORT = ClassTypeTerm.of(short.class).build();
  public static final ClassTypeTerm INT = ClassTypeTerm.of(int.class).build();
  public static final ClassTypeTerm LONG = ClassTypeTerm.of(long.class).build();
  public static final ClassTypeTerm FLOAT = ClassTypeTerm.of(float.class).build();
  public static final ClassTypeTerm DOUBLE = ClassTypeTerm.of(double.class).build();
  public static final ClassTypeTerm INT_TYPE = INT;
  public static final ClassTypeTerm LONG_TYPE = LONG;
  /** The parameter type of a {@code size(int)} matcher. */
  public static final ClassTypeTerm SIZE = INT;

  public static final ClassTypeTerm BOOLEAN_OBJECT = ClassTypeTerm.of(Boolean.class).build();
  public static final ClassTypeTerm BYTE_OBJECT = ClassTypeTerm.of(Byte.class).build();
  public static final ClassTypeTerm CHARACTER = ClassTypeTerm.of(Character.class).build();
  public static final ClassTypeTerm SHORT_OBJECT = ClassTypeTerm.of(Short.class).build();
  public static final ClassTypeTerm INTEGER = ClassTypeTerm.of(Integer.class).build();
  public static final ClassTypeTerm BOXED_INT = INTEGER;
  public static final ClassTypeTerm LONG_OBJECT = ClassTypeTerm.of(Long.class).build();
  public static final ClassTypeTerm BOXED_LONG = LONG_OBJECT;
  public static final ClassTypeTerm BOXED_LONG_TYPE = LONG_OBJECT;
  public static final ClassTypeTerm FLOAT_OBJECT = ClassTypeTerm.of(Float.class).build();
  public static final ClassTypeTerm DOUBLE_OBJECT = ClassTypeTerm.of(Double.class).build();

  public static final ClassTypeTerm OBJECT = ClassTypeTerm.of(Object.class).build();
  public static final ClassTypeTerm OBJECT_TYPE = OBJECT;
  /** Object is never built through reflection. */
  public static final ClassTypeTerm NON_REFLECTIVE = OBJECT;
  public static final ClassTypeTerm STRING = ClassTypeTerm.of(String.class).build();
  public static final ClassTypeTerm STRING_TYPE = STRING;
  /** The raw type {@code Class}. */
  public static final ClassTypeTerm CLASS_TYPE = ClassTypeTerm.of(Class.class).buildRaw();
  /** The raw type {@code List}. */
  public static final ClassTypeTerm LIST = ClassTypeTerm.of(List.class).buildRaw();

  public static final ArrayTypeTerm OBJECT_ARRAY = OBJECT.arrayOf();
  public static final ArrayTypeTerm stringArrayType = STRING.arrayOf();
  /** The array of model attribute names that a model matcher takes. */
  public static final ArrayTypeTerm ATTRIBUTE_NAMES = stringArrayType;

  /** The type of the null value: no type at all. */
  public static final Term NULL_TYPE = RawTypeTerm.INSTANCE;

  // Types that stand for no class of the code under test: keys the engine's providers agree on.

  /** The type asked for when a pair of values is wanted; it is split into its two halves. */
  public static final ClassTypeTerm PAIRED = marker(Paired.class);
  /** The first half of a pair. */
  public static final ClassTypeTerm PAIR_FIRST = marker(PairFirst.class);
  /** The second half of a pair. */
  public static final ClassTypeTerm PAIR_SECOND = marker(PairSecond.class);
  /** An array element type of which more elements are made than of others. */
  public static final ClassTypeTerm WIDE_ARRAY_ELEMENT = marker(WideArrayElement.class);
  /** A parameter type that is never resolved through a request matcher. */
  public static final ClassTypeTerm NO_MATCHER_TYPE = marker(NoMatcher.class);
  /** The type of the result a mock returns, as the mock settings look it up. */
  public static final ClassTypeTerm MOCK_RESULT_TYPE = marker(MockResult.class);

  private static ClassTypeTerm marker(final Class<?> key) {
    return ClassTypeTerm.of(key).build();
  }

  private static final class Paired {
  }

  private static final class PairFirst {
  }

  private static final class PairSecond {
  }

  private static final class WideArrayElement {
  }

  private static final class NoMatcher {
  }

  private static final class MockResult {
  }

  private ModelAttributeNames() {
  }

  /** The model attribute name of the class: its simple name with a lower-case first letter. */
  public static String attributeName(final TypeModel type) {
    return Introspector.decapitalize(((Term) type).getSimpleName());
  }

  /** {@code Class.forName(String)}, for tests that load a class by name. */
  public static ExecutableTerm forName() {
    try {
      return ExecutableInvocation.of(Class.class.getMethod("forName", String.class));
    } catch (final NoSuchMethodException e) {
      throw new AssertionError(e);
    }
  }

  /** Same as {@link #forName()}. */
  public static ExecutableTerm classForName() {
    return forName();
  }

  /** Same as {@link #forName()}. */
  public static ExecutableTerm classForNameMethod() {
    return forName();
  }

  /** The type of the class; the raw type of a generic class. */
  public static Term forClass(final Class<?> type) {
    return Term.of(type);
  }

  /** The type, whichever of its names it is known by. */
  public static Term typeOf(final TypeModel type) {
    return (Term) type;
  }

  /** Same as {@link #typeOf(TypeModel)}. */
  public static Term typeInfo(final TypeRef type) {
    return (Term) type;
  }

  /** The type of the class in the context of a target type: the raw type of a generic class. */
  public static Term typeFor(final Class<?> type, final Object context) {
    return Term.of(type);
  }

  public static Term erasure(final TypeModel type) {
    return ((Term) type).erasure();
  }

  /** The binary name of the class of the type, as the member indexes key classes. */
  public static String forType(final TypeModel type) {
    return ((Term) type).getName();
  }

  /** Same as {@link #forType(TypeModel)}. */
  public static String nameOf(final TypeModel type) {
    return forType(type);
  }

  /** Same as {@link #forType(TypeModel)}. */
  public static String typeNameOf(final TypeModel type) {
    return forType(type);
  }

  /** The package of the class of the type, as access checks take it. */
  public static String packageOf(final TypeModel type) {
    return ((Term) type).getClassName().getPackageName();
  }

  /** The JVM descriptor of the erased type, such as {@code I} or {@code Ljava/lang/String;}. */
  public static String descriptorOf(final TypeModel type) {
    return ((Term) type).getTypeDescriptor();
  }

  /** Same as {@link #descriptorOf(TypeModel)}. */
  public static String descriptor(final TypeModel type) {
    return descriptorOf(type);
  }

  /** Whether the class is abstract: an abstract class or an interface. */
  public static boolean isAbstract(final TypeModel type) {
    return ((Term) type).findClass().filter(cls -> Modifier.isAbstract(cls.getModifiers())).isPresent();
  }

  /** Same as {@link #isAbstract(TypeModel)}. */
  public static boolean isAbstractType(final TypeModel type) {
    return isAbstract(type);
  }

  /** Whether a value of the type can only be made through a subtype. */
  public static boolean isAbstractOrInterface(final TypeModel type) {
    return type.requiresSubtype();
  }

  /**
   * Whether a value of the source type can be assigned to a variable of the target type: the
   * target's class is the source's class or a superclass of it, or one is the other's box.
   */
  public static boolean isAssignable(final TypeModel source, final TypeModel target) {
    return ((Term) source).isCompatibleWith((TirType) target);
  }

  /** Whether values of the type are written as literals: primitives, boxes, strings, enums. */
  public static boolean isSimple(final TypeModel type) {
    return ((Term) type).isLiteral();
  }

  /** Whether values of the type can serve as identifiers: strings and whole numbers. */
  public static boolean isIdentifierType(final TypeModel type) {
    return type.matches(cls -> cls == String.class
        || Arrays.asList(int.class, long.class, short.class, byte.class)
            .contains(ReflectionUtils.unbox(cls)));
  }

  /** The executable as a member of the type, with its type arguments left to their defaults. */
  public static Optional<ExecutableInvocation> resolveGeneric(final TypeModel type, final Executable executable) {
    return ((ClassTypeTerm) type).findSupertype(executable.getDeclaringClass())
        .map(owner -> owner.forExecutable(executable).withDefaultArgs());
  }

  /** Same as {@link #resolveGeneric(TypeModel, Executable)}. */
  public static Optional<ExecutableInvocation> bindExecutable(final TypeModel type, final Executable executable) {
    return resolveGeneric(type, executable);
  }

  /**
   * The type of the class if it is the class of the requested type or a subclass; null otherwise,
   * as the class cannot stand for the type.
   */
  @Nullable
  public static Term matchType(final Class<?> cls, final TypeModel requested) {
    return ((Term) requested).getJavaClass().isAssignableFrom(cls) ? Term.of(cls) : null;
  }

  /** The class type of the type. */
  public static ClassTypeTerm toClassType(final TypeModel type) {
    final Term term = (Term) type;
    return term instanceof ClassTypeTerm ? (ClassTypeTerm) term : ClassTypeTerm.of(term.getJavaClass()).build();
  }

  /** The kind of the class: its type, as {@link #isSimpleKind} asks about it. */
  public static Term kindOf(final Class<?> cls) {
    return Term.of(cls);
  }

  /** Same as {@link #isSimple(TypeModel)}. */
  public static boolean isSimpleKind(final TypeModel kind) {
    return isSimple(kind);
  }

  /** Whether values of the type are written as literals, so no seed object is made for it. */
  public static boolean isTirPreClassWrap(final TypeModel type) {
    return isSimple(type);
  }

  /**
   * Whether the type belongs to a dependency injection container, such as the Spring context,
   * whose objects a test gets from the container rather than makes.
   */
  public static boolean isTirIocType(final TypeModel type) {
    final String name = ((Term) type).getName();
    return name.startsWith("org.springframework.") || name.startsWith("javax.inject.")
        || name.startsWith("jakarta.inject.");
  }

  /** Whether the type is one of the Java platform's, which dependency resolution leaves out. */
  public static boolean isPlatformType(final TypeModel type) {
    return ((Term) type).findJavaClass()
        .map(cls -> cls.isPrimitive() || cls.getClassLoader() == null || cls.getName().startsWith("java.")
            || cls.getName().startsWith("javax."))
        .orElse(false);
  }

  /**
   * A type that can be made for the class: the type itself for a concrete class, the usual
   * implementation for a collection or map interface; null if there is none.
   */
  @Nullable
  public static Term instantiableSubtype(final Class<?> cls, final TypeModel type) {
    if (!cls.isInterface() && !Modifier.isAbstract(cls.getModifiers())) {
      return (Term) type;
    }
    for (final Class<?> implementation : Arrays.asList(ArrayList.class, HashSet.class, HashMap.class,
        ArrayDeque.class, TreeSet.class, TreeMap.class)) {
      if (cls.isAssignableFrom(implementation)) {
        final Term[] arguments = ((Term) type).getTypeArguments();
        return arguments.length == implementation.getTypeParameters().length
            ? ClassTypeTerm.of(implementation).buildWithArguments(arguments)
            : ClassTypeTerm.of(implementation).build();
      }
    }
    return null;
  }

  /** The key of the field: its class and name, as failed null assignments are recorded by. */
  public static String toKey(final Field field) {
    return field.getDeclaringClass().getName() + "." + field.getName();
  }
}
