package com.zalviren.tir.types.lookup;

import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.types.model.core.TypeModel;

import java.lang.reflect.Executable;

/** Makes invocations of executables as members of types. */
public class InvocationFactory extends com.zalviren.tir.types.generics.InstantiateTypeParameters {

  /**
   * @param basePackage the package of the code under test
   * @param classLoader the class loader of the code under test
   * @param methodIndex the index of the methods of the code
   */
  public InvocationFactory(final String basePackage, final ClassLoader classLoader,
      @javax.annotation.Nullable final Object methodIndex) {
    super(basePackage, classLoader, methodIndex);
  }

  /** The executable as a member of the type, with the executable's own type arguments. */
  public ExecutableInvocation create(final TypeModel type, final Executable executable,
      final TypeModel... typeArguments) {
    return ExecutableInvocation.of(executable, type, typeArguments);
  }
}
