package com.zalviren.cover.ris.resolution;

import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.expression.MethodInvocationExpr;
import com.zalviren.tir.type.ClassRef;
import com.zalviren.tir.type.Invocation;
import com.zalviren.tir.type.binding.TypeVariableBinder;
import com.zalviren.tir.types.binding.TypeBinder;
import com.zalviren.types.TypeUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Map;

/**
 * Resolves steps bound to type variables, leaving all other steps to a fallback resolver.
 */
public final class TypeVariableStepResolver implements StepResolver {
  /**
   * Steps with an entry here are typed by binding their type variable; all others go to the
   * fallback.
   */
  private final Map<Expr, TypeVariable> typeVariables;
  private final ClassLoader classLoader;
  private final StepResolver fallback;
  private final TypeVariableBinder typeBinder;

  /**
   * The fallback must be a DefaultStepResolver, even though it is stored as a plain StepResolver.
   */
  public TypeVariableStepResolver(Map<Expr, TypeVariable> typeVariables, TypeVariableBinder typeBinder, ClassLoader classLoader,
      DefaultStepResolver fallback) {
    this.typeVariables = typeVariables;
    this.typeBinder = typeBinder;
    this.classLoader = classLoader;
    this.fallback = fallback;
  }

  @Override
  public final ClassRef resolveValue(Expr expr) {
    final TypeVariable tv;
    if ((tv = typeVariables.get(expr)) == null) {
      return this.fallback.resolveValue(expr);
    }
    // The binder must also implement TypeBinder, or this cast throws ClassCastException.
    final ClassRef type = ((TypeBinder) typeBinder).bind(tv);
    return type;
  }

  @Override
  public final Invocation resolveMethod(MethodInvocationExpr step) {
    final Executable method = step.method.load(classLoader);
    if (method instanceof Constructor) {
      final Class<?> declaringClass = method.getDeclaringClass();
      final TypeVariable<? extends Class<?>>[] typeParameters = declaringClass.getTypeParameters();
      // A constructor gets one type argument per type parameter of its class.
      ClassRef[] classArgs = Arrays.stream(typeParameters)
          .map(typeBinder::bind).map(arg -> arg != null ? arg : ClassRef.UNKNOWN)
          .map(TypeUtils::normalize)
                                   .toArray(ClassRef[]::new);
      return Invocation.ofConstructor(method, classArgs);
    } else {
      final TypeVariable<?>[] typeParameters = method.getDeclaringClass().getTypeParameters();
      final TypeVariable<?>[] declaredTypeParameters = method.getTypeParameters();
      // Unbound class type parameters become UNKNOWN. For example, a method of a two-parameter
      // class yields a receiver with two arguments.
      ClassRef[] classArgs = Arrays.stream(typeParameters)
          .map(typeBinder::bind)
          .map(arg -> arg != null ? arg : ClassRef.UNKNOWN)
          .map(TypeUtils::normalize)
          .toArray(ClassRef[]::new);
      return Invocation.of(
          ClassRef.of(method.getDeclaringClass(), classArgs),
          method,
          Arrays.stream(declaredTypeParameters)
              .map(typeBinder::bind)
              .map(arg -> arg != null ? arg : ClassRef.UNKNOWN)
              .map(TypeUtils::normalize)
              .toArray(ClassRef[]::new)
      );
    }
  }
}
