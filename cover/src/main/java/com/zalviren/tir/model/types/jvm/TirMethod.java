package com.zalviren.tir.model.types.jvm;

import com.zalviren.tir.types.TypeSystem;
import com.zalviren.tir.model.ClassInfo;
import com.zalviren.tir.model.code.members.ClassReference;
import com.zalviren.tir.model.type.node.ReferenceType;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Arrays;
import javax.annotation.Nullable;

/** A class or interface type as the generators ask about it. Every class type term is one. */
public interface TirMethod extends TirType, ReferenceType, TirClassRef, ClassReference, ClassInfo {

  /** The class with the given type arguments; none gives the raw type of a generic class. */
  static ClassTypeTerm of(final Class<?> type, final TypeModel... typeArguments) {
    return ClassTypeTerm.of(type).buildWithArguments(
        Arrays.stream(typeArguments).map(Term.class::cast).toArray(Term[]::new));
  }

  /** Same as {@link #typeOf(Class)}. */
  static ClassTypeTerm ofRaw(final Class<?> type) {
    return typeOf(type);
  }

  /** The type of the class; the raw type of a generic class. */
  static ClassTypeTerm typeOf(final Class<?> type) {
    return ClassTypeTerm.of(type).buildRaw();
  }

  /** The package code must be in to use the class without public access. */
  String accessScope();

  /** Same as {@link #getJavaClass()}. */
  Class<?> declaredClass();

  /** Same as {@link #getJavaClass()}. */
  Class<?> resolveClass();

  /** The type of the enclosing instance of an inner class, else null. */
  @Nullable
  ClassTypeTerm enclosingType();

  /** The type system of the class loader of the class. */
  default TypeSystem getTypeSystem() {
    return new TypeSystem(declaredClass().getClassLoader());
  }

  /** The type parameters the class declares. */
  default java.lang.reflect.TypeVariable<?>[] getTypeParameters() {
    return declaredClass().getTypeParameters();
  }

  /** The constructors and methods the class declares. */
  default java.util.List<java.lang.reflect.Executable> getMembers() {
    final java.util.List<java.lang.reflect.Executable> members =
        new java.util.ArrayList<>(Arrays.asList(declaredClass().getDeclaredConstructors()));
    members.addAll(Arrays.asList(declaredClass().getDeclaredMethods()));
    return members;
  }
}
