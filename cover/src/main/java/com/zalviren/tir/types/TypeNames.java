package com.zalviren.tir.types;

import com.zalviren.tir.term.executable.ArrayTypeTerm;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.term.executable.VariableTypeTerm;
import com.zalviren.tir.term.executable.WildcardTypeTerm;
import com.zalviren.tir.types.constraint.ConstraintSolver;
import com.zalviren.tir.types.constraint.SolverContext;
import com.zalviren.tir.types.constraint.SubtypeConstraint;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir.types.model.jvm.ClassTypeModel;

import java.lang.reflect.Modifier;
import java.util.Collections;

/** The common types and the names of types, as the source writer needs them. */
public final class TypeNames {

  public static final TypeModel BOOLEAN = Term.of(boolean.class);
  public static final TypeModel BYTE = Term.of(byte.class);
  public static final TypeModel CHAR = Term.of(char.class);
  public static final TypeModel SHORT = Term.of(short.class);
  public static final TypeModel INT = Term.of(int.class);
  public static final TypeModel LONG = Term.of(long.class);
  public static final TypeModel FLOAT = Term.of(float.class);
  public static final TypeModel DOUBLE = Term.of(double.class);
  public static final TypeModel VOID = Term.of(void.class);
  public static final TypeModel OBJECT = Term.of(Object.class);
  public static final TypeModel STRING = Term.of(String.class);

  /** The wildcard {@code ?}. */
  public static final TypeModel UNBOUNDED = WildcardTypeTerm.withUpperBounds(Collections.emptyList());

  /** Stands as the source of statements that the generator made up rather than recorded. */
  public static final TypeModel SYNTHETIC = VariableTypeTerm.fresh();

  private TypeNames() {
  }

  private static Term term(final TypeModel type) {
    return (Term) type;
  }

  public static ClassTypeModel asClassType(final TypeModel type) {
    return (ClassTypeTerm) type;
  }

  public static TypeModel componentType(final TypeModel type) {
    return ((ArrayTypeTerm) type).getComponentType();
  }

  /** Same as {@link #componentType(TypeModel)}. */
  public static TypeModel elementType(final TypeModel type) {
    return componentType(type);
  }

  /** The innermost component type of an array; any other type is returned as it is. */
  public static TypeModel baseElementType(final TypeModel type) {
    TypeModel current = type;
    while (current.isArray()) {
      current = componentType(current);
    }
    return current;
  }

  /** Same as {@link #baseElementType(TypeModel)}. */
  public static TypeModel elementTypeOf(final TypeModel type) {
    return baseElementType(type);
  }

  public static Integer dimensionCount(final TypeModel type) {
    int dimensions = 0;
    for (TypeModel current = type; current.isArray(); current = componentType(current)) {
      dimensions++;
    }
    return dimensions;
  }

  /** Whether a value of the first type can be assigned to the second. */
  public static boolean isCompatible(final TypeModel from, final TypeModel to) {
    Term source = term(from);
    final Term target = term(to);
    if (source.isPrimitive() != target.isPrimitive()) {
      // Boxing or unboxing, then widening or subtyping.
      source = source.isPrimitive() ? source.boxed() : source.unboxed();
    }
    return new ConstraintSolver(SolverContext.create())
        .add(new SubtypeConstraint(source, target)).solve().isPresent();
  }

  /** Whether the type is written qualified by its enclosing type, as {@code Outer<T>.Inner}. */
  public static boolean isQualified(final TypeModel type) {
    return type instanceof ClassTypeTerm && ((ClassTypeTerm) type).getEnclosingType() != null;
  }

  public static TypeModel qualifierOf(final TypeModel type) {
    return ((ClassTypeTerm) type).getEnclosingType();
  }

  public static String simpleNameOf(final TypeModel type) {
    return term(type).getJavaClass().getSimpleName();
  }

  /** Same as {@link #simpleNameOf(TypeModel)}. */
  public static String typeNameOf(final TypeModel type) {
    return simpleNameOf(type);
  }

  /** Same as {@link #simpleNameOf(TypeModel)}. */
  public static String simpleName(final TypeModel type) {
    return simpleNameOf(type);
  }

  /** The simple name of the boxed class of a primitive type, such as {@code Integer} for int. */
  public static String javaName(final TypeModel type) {
    return term(term(type).boxed()).getJavaClass().getSimpleName();
  }

  /** The name to import for the type: the qualified name of its innermost class. */
  public static String nameOf(final TypeModel type) {
    return term(baseElementType(type)).getJavaClass().getCanonicalName();
  }

  /** The type as Java source writes it, with its type arguments, such as {@code java.util.List<Foo>}. */
  public static String toJavaTypeName(final TypeModel type) {
    return term(type).javaName();
  }

  public static String packageOf(final TypeModel type) {
    final Package pkg = term(baseElementType(type)).getJavaClass().getPackage();
    return pkg == null ? "" : pkg.getName();
  }

  public static boolean isMemberClass(final TypeModel type) {
    return type.matches(Class::isMemberClass);
  }

  public static boolean isStaticClass(final TypeModel type) {
    return type.matches(cls -> Modifier.isStatic(cls.getModifiers()));
  }

  public static boolean isReferenceType(final TypeModel type) {
    return !type.isPrimitive();
  }

  public static boolean isArrayType(final TypeModel type) {
    return type.isArray();
  }

  public static TypeModel boxed(final TypeModel type) {
    return term(type).boxed();
  }
}
