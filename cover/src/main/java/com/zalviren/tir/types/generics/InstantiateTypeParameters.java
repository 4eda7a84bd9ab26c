package com.zalviren.tir.types.generics;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.tir.graph.TypeGraph;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;
import javax.annotation.Nullable;

/**
 * Makes the types and invocations the engine works with for the classes of a class loader, with
 * the type parameters of generic classes instantiated to their bounds.
 */
public class InstantiateTypeParameters extends TypeGraph {

  private final String basePackage;
  private final ClassLoader classLoader;

  /**
   * @param basePackage the package of the code under test
   * @param classLoader the class loader of the code under test
   * @param methodIndex the index of the methods of the code; types and invocations are made
   *     from the classes themselves
   */
  public InstantiateTypeParameters(final String basePackage, final ClassLoader classLoader,
      @Nullable final Object methodIndex) {
    this.basePackage = basePackage;
    this.classLoader = classLoader;
  }

  public String getBasePackage() {
    return basePackage;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  /** The type of the class, its type parameters instantiated to their bounds. */
  public ClassTypeTerm classType(final Class<?> cls) {
    return ClassTypeTerm.of(cls).build();
  }

  /** Same as {@link #classType(Class)}. */
  public ClassTypeTerm resolveType(final Class<?> cls) {
    return classType(cls);
  }

  /** Same as {@link #classType(Class)}. */
  public ClassTypeTerm toModel(final Class<?> cls) {
    return classType(cls);
  }

  /** Same as {@link #classType(Class)}. */
  public ClassTypeTerm resolveClass(final Class<?> cls) {
    return classType(cls);
  }

  /** The executable as a member of the type, with the executable's own type arguments. */
  public ExecutableInvocation invocation(final TypeModel type, final Executable executable,
      final TypeModel... typeArguments) {
    return ExecutableInvocation.of(executable, type, typeArguments);
  }

  /** Same as {@link #invocation}. */
  public ExecutableInvocation resolveInvocation(final TypeModel type, final Executable executable,
      final TypeModel... typeArguments) {
    return invocation(type, executable, typeArguments);
  }

  /**
   * The method of the type with the name, declared or inherited, public ones first, with the
   * method's own type arguments.
   *
   * @throws BaseException if the type has no method of that name
   */
  public ExecutableInvocation resolve(final TypeModel type, final String methodName,
      final TypeModel... typeArguments) {
    final Class<?> cls = ((Term) type).getJavaClass();
    Optional<Method> method = Arrays.stream(cls.getMethods())
        .filter(m -> m.getName().equals(methodName)).findFirst();
    for (Class<?> c = cls; !method.isPresent() && c != null; c = c.getSuperclass()) {
      method = Arrays.stream(c.getDeclaredMethods())
          .filter(m -> m.getName().equals(methodName)).findFirst();
    }
    return invocation(type, method.orElseThrow(() -> new BaseException(
        new UnexpectedMessage("No method " + methodName + " in " + cls.getName()))), typeArguments);
  }

  /** The subclasses a sealed type permits; none for other types. */
  public Stream<TypeFactory> subtypesOf(final TypeModel type) {
    final Class<?>[] permitted = ((Term) type).getJavaClass().getPermittedSubclasses();
    return permitted == null ? Stream.empty() : Arrays.stream(permitted).map(this::classType);
  }

  /**
   * The method as a member of the type it was called through; the arguments it was seen with do
   * not change its type arguments, which are left to their bounds.
   */
  public ExecutableInvocation instantiate(final TypeModel type, final java.lang.reflect.Method method,
      final java.util.List<Object> arguments) {
    return ExecutableInvocation.of(method, type);
  }
}
