package com.zalviren.cover.ris.mock;

import com.zalviren.tir.type.ClassRef;
import com.zalviren.tir.type.Invocation;
import com.zalviren.tir.types.model.reference.TypeReference;
import com.zalviren.cover.logging.LoggerFactory;

import java.lang.reflect.Executable;

/**
 * Moves an invocation to a superclass of its declaring class that
 * declares the same method, walking up the hierarchy until the class
 * is assignable from the concrete type.
 */
public final class MethodResolver {

  static {
    LoggerFactory.getLogger(MethodResolver.class);
  }

  private MethodResolver() {

  }

  /**
   * The type must be concrete, or an AssertionError is thrown. An owner that already matches the
   * erased type is returned unchanged.
   */
  public static Invocation findDeclaringMethod(
          final TypeReference type,
          final Invocation invocation) {
    final ClassRef declared = invocation.getOwner();

    if (declared.isSameAs(type.getType().erasure())) {
      // declaring class already matches the type
      return invocation;
    }

    Class<?> klass = type.getType().asClass()
            .orElseThrow(() -> new AssertionError(
                    "called find with non-concrete type"));

    Executable method = invocation.getExecutable();
    final String name = method.getName();
    final Class<?>[] parameterTypes = method.getParameterTypes();

    Class<?> current = declared.toClass();

    Class<?> superclass = current.getSuperclass();

    // current only moves to a superclass that declares the same name and parameter types. If the
    // top of the hierarchy is reached first, the last such class is used.
    while (superclass != null && !current.isAssignableFrom(klass)) {
      try {
        // getDeclaredMethod sees only methods declared in that class, not inherited ones.
        method = superclass.getDeclaredMethod(name, parameterTypes);
        current = superclass;
      } catch (NoSuchMethodException nsme) {
        // not declared here, keep looking further up
      }
      superclass = superclass.getSuperclass();
    }

    // wrap in an invocation
    return Invocation.of(current, method,
            invocation.getArgumentTypes()
                    .toArray(new ClassRef[0]));
  }

}
