package com.zalviren.tir.model.types.jvm;

import com.zalviren.tir.model.ClassInfo;
import com.zalviren.tir.model.LoadedType;
import com.zalviren.tir.term.executable.ArrayTypeTerm;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

import java.lang.reflect.Type;
import java.util.Optional;
import java.util.function.Predicate;

/** A type as the fuzz engine makes and asks about it. Every type term is one. */
public interface TypeFactory extends TypeModel {

  @Override
  TypeFactory[] typeArguments();

  /** The type. */
  static Term forType(final TypeModel type) {
    return (Term) type;
  }

  /** The type with the descriptor, such as {@code Ljava/lang/String;}, in the context class loader. */
  static Term forDescriptor(final String descriptor) {
    final String primitives = "ZBCSIJFDV";
    final Class<?>[] classes = {boolean.class, byte.class, char.class, short.class, int.class,
        long.class, float.class, double.class, void.class};
    if (descriptor.length() == 1) {
      return Term.of(classes[primitives.indexOf(descriptor.charAt(0))]);
    }
    final String name = descriptor.startsWith("[") ? descriptor.replace('/', '.')
        : descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
    try {
      return Term.of(Class.forName(name, false, Thread.currentThread().getContextClassLoader()));
    } catch (final ClassNotFoundException e) {
      throw new IllegalArgumentException("No class for " + descriptor, e);
    }
  }

  /** The class of the type, as a reflected type. */
  default java.lang.reflect.Type toType() {
    return runtimeClass().orElse(Object.class);
  }

  /** The declaration behind the type: the class made for a value of it, and the class mocked. */
  default Definition definition() {
    final Class<?> cls = runtimeClass().orElse(Object.class);
    return new Definition() {
      @Override
      public Class<?> constructedType() {
        return cls;
      }

      @Override
      public Class<?> mockedType() {
        return cls;
      }
    };
  }

  /** The declaration behind a type. */
  interface Definition {

    /** The class made for a value of the type. */
    Class<?> constructedType();

    /** The class mocked for a value of the type. */
    Class<?> mockedType();
  }


  /** The array type of the component class. */
  static ArrayTypeTerm arrayOf(final Class<?> componentType) {
    return Term.of(componentType).arrayOf();
  }

  /** The type of the class; the raw type of a generic class. */
  static Term classType(final Class<?> type) {
    return Term.of(type);
  }

  /** Same as {@link #classType(Class)}. */
  static Term erasedType(final Class<?> type) {
    return Term.of(type);
  }

  /** Same as {@link #classType(Class)}. */
  static Term rawOf(final Class<?> type) {
    return Term.of(type);
  }

  /** Same as {@link #classType(Class)}. */
  static Term forClass(final Class<?> type) {
    return Term.of(type);
  }

  /** Same as {@link #classType(Class)}. */
  /** The type of the class; a generic class with its type variables, fresh ones if asked. */
  static ClassTypeTerm fromClass(final Class<?> type, final boolean fresh) {
    return ClassTypeTerm.of(type).buildWithVariables(fresh);
  }

  static Term fromClass(final Class<?> type) {
    return Term.of(type);
  }

  /** Same as {@link #classType(Class)}. */
  static Term ofClass(final Class<?> type) {
    return Term.of(type);
  }

  /**
   * The class with type variables as its arguments: fresh variables if {@code fresh}, else the
   * variables the class declares.
   */
  static Term forClass(final Class<?> type, final boolean fresh) {
    return ClassTypeTerm.of(type).buildWithVariables(fresh);
  }

  /** Same as {@link #forClass(Class, boolean)}. */
  static Term of(final Class<?> type, final boolean fresh) {
    return forClass(type, fresh);
  }

  /** The term of a reflected type. */
  static Term of(final Type type) {
    return Term.of(type);
  }

  /** Same as {@link #of(Type)}. */
  static Term fromType(final Type type) {
    return Term.of(type);
  }

  /** Same as {@link #of(Type)}. */
  static Term ofType(final Type type) {
    return Term.of(type);
  }

  /** The type, whichever of its names it is known by. */
  static Term of(final TypeModel type) {
    return (Term) type;
  }

  /** Same as {@link #of(TypeModel)}. */
  static Term forClassInfo(final TypeModel type) {
    return (Term) type;
  }

  /** Same as {@link #of(TypeModel)}. */
  static Term ofLoaded(final LoadedType type) {
    return (Term) type;
  }

  /** The class of the type, empty for type variables and wildcards. */
  static Optional<Class<?>> findConcreteClass(final TypeModel type) {
    return ((Term) type).findClass();
  }

  /** The class of the type, empty for type variables and wildcards. */
  Optional<Class<?>> findClass();

  /** Same as {@link #findClass()}. */
  Optional<Class<?>> getConcreteClass();

  /** Same as {@link #findClass()}. */
  Optional<Class<?>> concreteClass();

  /** Same as {@link #findClass()}. */
  Optional<Class<?>> concreteType();

  /** Same as {@link #findClass()}. */
  Optional<Class<?>> getRuntimeClass();

  /** Same as {@link #findClass()}. */
  Optional<Class<?>> rawClass();

  /** Same as {@link #findClass()}. */
  Optional<Class<?>> reflectedClass();

  /** Same as {@link #findClass()}. */
  Optional<Class<?>> asClass();

  /** Same as {@link #findClass()}, with the raw class type. */
  @SuppressWarnings("rawtypes")
  Optional<Class> getLoadedClass();

  /** The type arguments. */
  Term[] getTypeArguments();

  /** Same as {@link #getTypeArguments()}. */
  Term[] args();

  String getName();

  /** The binary name of the class, as {@code Class.forName} takes it. */
  String qualifiedName();

  Term erasure();

  Term rawType();

  /** For a boxed type the primitive type it stands for; any other type is itself. */
  Term baseType();

  /** The type itself, as the operand of a type lookup. */
  Term reference();

  /** The type with its class loaded; every type term is. */
  Term resolve();

  /** The class type this is, or null for other types. */
  ClassTypeTerm getClassInfo();

  boolean isBoxed();

  boolean isVoid();

  /** Whether the class is sealed, so its subclasses are the ones it permits. */
  boolean isSealed();

  /** Same as {@link #isSealed()}: the permitted subclasses are the known subtypes. */
  boolean hasKnownSubtypes();

  /** Same as {@link #anyClassMatches}. */
  boolean anyMatch(Predicate<? super Class<?>> predicate);

  /** Same as {@link #matches}. */
  boolean satisfies(Predicate<? super Class<?>> predicate);
}
