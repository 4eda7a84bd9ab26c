package com.zalviren.cover.commons.reflect;

import java.lang.reflect.Executable;

/**
 * A method or constructor named by its class, name and descriptor, that can be looked up again
 * in a class loader.
 */
public class ExecutableReference extends MethodIdentifier {

  protected ExecutableReference(final String className, final String methodName,
      final String descriptor) {
    super(className, methodName, descriptor);
  }

  /** The reference to the method or constructor. */
  public static ExecutableReference of(final Executable executable) {
    final MethodIdentifier identifier = MethodIdentifier.of(executable);
    return new ExecutableReference(identifier.className, identifier.methodName,
        identifier.descriptor);
  }

  /** The reference to the method of the class with the name and descriptor. */
  public static ExecutableReference of(final String className, final String methodName,
      final String descriptor) {
    return new ExecutableReference(className, methodName, descriptor);
  }

  /**
   * The method or constructor, as the class loader loads its class.
   *
   * @throws ReflectionException if the class or the executable cannot be found
   */
  public Executable resolve(final ClassLoader loader) {
    return toExecutable(loader);
  }

  /** Same as {@link #resolve(ClassLoader)}. */
  public Executable load(final ClassLoader loader) {
    return toExecutable(loader);
  }
}
