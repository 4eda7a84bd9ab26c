package com.zalviren.tir.types.model.member;

import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A method of a type given by name, to be resolved against the arguments it is called with. */
public final class MethodReference {

  private final Term owner;
  /** The name of the method. */
  public final String name;
  private final List<TypeModel> typeArguments;
  private final List<Object> parameterTypes;

  private MethodReference(final Term owner, final String name, final List<TypeModel> typeArguments,
      final List<Object> parameterTypes) {
    this.owner = owner;
    this.name = name;
    this.typeArguments = Collections.unmodifiableList(new ArrayList<>(typeArguments));
    this.parameterTypes = Collections.unmodifiableList(new ArrayList<>(parameterTypes));
  }

  /**
   * @param owner the type whose method is meant
   * @param name the name of the method
   * @param typeArguments the types the method is called with, to pick among overloads
   * @param parameterTypes the parameter classes, if known; none to pick by the type arguments
   */
  public static MethodReference of(final ClassType owner, final String name,
      final List<TypeModel> typeArguments, final List<?> parameterTypes) {
    return new MethodReference((Term) owner, name, typeArguments, new ArrayList<>(parameterTypes));
  }

  /** The class of the type whose method is meant. */
  public Class<?> getDeclaringClass() {
    return owner.getJavaClass();
  }

  /** The method of the owner that takes arguments of the given types, boxing allowed. */
  public ExecutableTerm resolve(final List<? extends TypeModel> argumentTypes) {
    final Class<?> ownerClass = owner.getJavaClass();
    for (final Method method : ownerClass.getMethods()) {
      if (method.getName().equals(name) && accepts(method, argumentTypes)) {
        return ((ClassTypeTerm) owner).forExecutable(method).withDefaultArgs();
      }
    }
    throw new IllegalArgumentException("No method " + name + argumentTypes + " in " + owner);
  }

  private boolean accepts(final Method method, final List<? extends TypeModel> argumentTypes) {
    final Class<?>[] parameters = method.getParameterTypes();
    if (!parameterTypes.isEmpty()) {
      return Arrays.asList(parameters).equals(parameterTypes);
    }
    if (parameters.length != argumentTypes.size()) {
      return false;
    }
    for (int i = 0; i < parameters.length; i++) {
      final Class<?> argument = ((Term) argumentTypes.get(i)).getJavaClass();
      if (!box(parameters[i]).isAssignableFrom(box(argument))) {
        return false;
      }
    }
    return true;
  }

  private static Class<?> box(final Class<?> cls) {
    return cls.isPrimitive() ? Term.of(cls).boxed().getJavaClass() : cls;
  }

  @Override
  public String toString() {
    return owner + "::" + name;
  }
}
