package com.zalviren.tir.model.loading;

import com.zalviren.tir.model.context.GenerationContext;
import com.zalviren.cover.isolation.proxy.ProxyLoader;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import java.util.Optional;
import com.zalviren.tir.model.type.ref.TypeResolutionException;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.loading.LoadContext;
import com.zalviren.tir.types.model.core.TypeModel;

import java.lang.reflect.Executable;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The types of a test as one class loader (the user code's) loads them, and the classes, types
 * and members the generators look up by name and descriptor.
 */
public class ClassLoaderTypes implements GenerationContext {

  private final ClassLoader classLoader;
  private final LoadContext context;

  public ClassLoaderTypes(final ClassLoader classLoader) {
    this.classLoader = classLoader;
    this.context = new LoadContext(classLoader);
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  /** Same as {@link #getClassLoader()}. */
  @Override
  public ClassLoader classLoader() {
    return classLoader;
  }

  /**
   * The class of the binary name, not initialised.
   *
   * @throws TypeResolutionException if the class loader has no such class
   */
  public Class<?> loadClass(final String name) {
    try {
      return Class.forName(name, false, classLoader);
    } catch (final ClassNotFoundException | LinkageError e) {
      throw new TypeResolutionException("Cannot load " + name + ": " + e);
    }
  }

  /** Same as {@link #loadClass(String)}. */
  public Class<?> resolveClass(final String name) {
    return loadClass(name);
  }

  /** Same as {@link #loadClass(String)}. */
  public Class<?> getClassInfoByName(final String name) {
    return loadClass(name);
  }

  /** The type of the class of the binary name; the raw type of a generic class. */
  public Term getType(final String name) {
    return Term.of(loadClass(name));
  }

  /** Same as {@link #getType(String)}. */
  public ClassTypeTerm getClassInfo(final String name) {
    return ClassTypeTerm.of(loadClass(name)).buildRaw();
  }

  /** Same as {@link #getType(String)}. */
  public Term load(final String name) {
    return getType(name);
  }

  /** The constructor of the type with the descriptor, such as {@code (I)V}, and type arguments. */
  public ExecutableTerm getConstructorInfo(final TypeModel owner, final String descriptor,
      final List<?> typeArguments) {
    return getMethodInfo(owner, "<init>", descriptor, typeArguments);
  }

  /**
   * The method of the type ({@code <init>} for a constructor) with the name and descriptor, as a
   * member of the type, with the method's own type arguments; none leaves them to their defaults.
   */
  public ExecutableTerm getMethodInfo(final TypeModel owner, final String name,
      final String descriptor, final List<?> typeArguments) {
    return (ExecutableTerm) context.loadMethod((TypeInfo) owner, name, descriptor,
        typeArguments.stream().map(TypeInfo.class::cast).collect(Collectors.toList()));
  }

  /** The reflected constructor of the type with the descriptor. */
  public Executable getConstructor(final TypeModel owner, final String descriptor,
      final List<?> typeArguments) {
    return getConstructorInfo(owner, descriptor, typeArguments).getExecutable();
  }

  /** The reflected method of the type with the name and descriptor. */
  public Executable getMethod(final TypeModel owner, final String name, final String descriptor,
      final List<?> typeArguments) {
    return getMethodInfo(owner, name, descriptor, typeArguments).getExecutable();
  }

  /** Same as {@link #getMethodInfo}: the method of the type with the name and descriptor. */
  public ExecutableTerm findMethod(final TypeModel owner, final String name,
      final String descriptor, final List<?> typeArguments) {
    return getMethodInfo(owner, name, descriptor, typeArguments);
  }

  /** Same as {@link #getConstructorInfo}: the constructor of the type with the descriptor. */
  public ExecutableTerm findConstructor(final TypeModel owner, final String descriptor,
      final List<?> typeArguments) {
    return getConstructorInfo(owner, descriptor, typeArguments);
  }

  /** The type of the class with the name. */
  public Term forName(final String name) {
    return getType(name);
  }

  /** Same as {@link #forName(String)}. */
  public Term resolve(final String name) {
    return getType(name);
  }

  /** Same as {@link #getMethodInfo}. */
  public ExecutableTerm method(final TypeModel owner, final String name, final String descriptor,
      final List<?> typeArguments) {
    return getMethodInfo(owner, name, descriptor, (List) typeArguments);
  }

  /** The Mockito of the class loader, if it can load one. */
  public Optional<MockitoProxy> getMockitoProxy() {
    return ProxyLoader.forClassLoader(classLoader).getMockitoProxy();
  }

  /** The class of a library the code under test depends on, by name. */
  public Class<?> loadDependencyClass(final String name) {
    return loadClass(name);
  }

  /** The types themselves, as the writers are made with them. */
  public ClassLoaderTypes getTypes() {
    return this;
  }
}
