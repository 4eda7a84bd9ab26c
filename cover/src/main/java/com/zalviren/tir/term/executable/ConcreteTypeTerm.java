package com.zalviren.tir.term.executable;

import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** A term with a known class: a class type or an array type. */
public abstract class ConcreteTypeTerm extends Term {

  private static final Map<Class<?>, Class<?>> BOXES = new HashMap<>();
  private static final Map<Class<?>, Class<?>> PRIMITIVES = new HashMap<>();

  static {
    final Class<?>[][] pairs = {
        {boolean.class, Boolean.class}, {byte.class, Byte.class}, {char.class, Character.class},
        {short.class, Short.class}, {int.class, Integer.class}, {long.class, Long.class},
        {float.class, Float.class}, {double.class, Double.class}, {void.class, Void.class}};
    for (final Class<?>[] pair : pairs) {
      BOXES.put(pair[0], pair[1]);
      PRIMITIVES.put(pair[1], pair[0]);
    }
  }

  ConcreteTypeTerm() {
  }

  /** The runtime class of this term (the erasure for arrays of variables). */
  public abstract Class<?> getTypeClass();

  @Override
  public Optional<Class<?>> findClass() {
    return Optional.of(getTypeClass());
  }

  /** Starts building the term of a class or array class. */
  public static Builder of(final Class<?> cls) {
    return new Builder(cls);
  }

  /** Same as {@link #of(Class)}. */
  public static Builder forClass(final Class<?> cls) {
    return of(cls);
  }

  static Class<?> box(final Class<?> cls) {
    return BOXES.getOrDefault(cls, cls);
  }

  static Class<?> unbox(final Class<?> cls) {
    return PRIMITIVES.getOrDefault(cls, cls);
  }

  /** The class a term erases to: the first bound of variables and wildcards, Object if none. */
  static Class<?> erasureOf(final Term term) {
    if (term instanceof ConcreteTypeTerm) {
      return ((ConcreteTypeTerm) term).getTypeClass();
    }
    if (term instanceof VariableTypeTerm) {
      return ((VariableTypeTerm) term).getBounds().stream().findFirst()
          .map(ConcreteTypeTerm::erasureOf).orElse(Object.class);
    }
    if (term instanceof WildcardTypeTerm) {
      return ((WildcardTypeTerm) term).getUpperBound().map(ConcreteTypeTerm::erasureOf)
          .orElse(Object.class);
    }
    return Object.class;
  }

  static Class<?> arrayClass(final Class<?> component) {
    return Array.newInstance(component, 0).getClass();
  }

  /**
   * Builds the term of a class. Arrays are built from their component class the same way.
   */
  public static class Builder {
    final Class<?> cls;
    ClassTypeTerm enclosing;

    Builder(final Class<?> cls) {
      this.cls = cls;
    }

    /** The type of the enclosing instance of an inner class; null for none. */
    public Builder withEnclosing(final ClassTypeTerm enclosingType) {
      this.enclosing = enclosingType;
      return this;
    }

    /** Same as {@link #build()}. */
    public ConcreteTypeTerm toTerm() {
      return build();
    }

    /** The class with its own declared type variables as arguments. */
    public ConcreteTypeTerm build() {
      return buildWithVariables(false);
    }

    /**
     * The class with variables as arguments: fresh ones if {@code fresh}, else the type
     * variables the class declares.
     */
    public ConcreteTypeTerm buildWithVariables(final boolean fresh) {
      if (cls.isArray()) {
        return of(cls.getComponentType()).buildWithVariables(fresh).arrayOf();
      }
      final TypeVariable<?>[] parameters = cls.getTypeParameters();
      final Term[] arguments = new Term[parameters.length];
      for (int i = 0; i < parameters.length; i++) {
        arguments[i] = fresh ? VariableTypeTerm.fresh() : new VariableTypeTerm(parameters[i]);
      }
      ClassTypeTerm outer = enclosing;
      if (outer == null && isInner(cls) && cls.getDeclaringClass().getTypeParameters().length > 0) {
        outer = (ClassTypeTerm) of(cls.getDeclaringClass()).buildWithVariables(fresh);
      }
      return new ClassTypeTerm(cls, arguments, outer);
    }

    /** The class with the given type arguments; none gives the raw type of a generic class. */
    public ConcreteTypeTerm buildWithArguments(final Term... arguments) {
      if (cls.isArray()) {
        return of(cls.getComponentType()).buildWithArguments(arguments).arrayOf();
      }
      return new ClassTypeTerm(cls, arguments.clone(), enclosing);
    }

    /** The raw type: no type arguments, and raw components for arrays. */
    public ConcreteTypeTerm buildRaw() {
      return buildWithArguments();
    }
  }

  static boolean isInner(final Class<?> cls) {
    return cls.isMemberClass() && !Modifier.isStatic(cls.getModifiers());
  }
}
