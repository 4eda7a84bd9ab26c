package com.zalviren.tir.types.loading;

import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.term.executable.WildcardTypeTerm;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.TypeInfo;

import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Resolves the class, type and method names of a test file against a class loader. Names are
 * binary class names; primitive names and array suffixes {@code []} are understood.
 */
public class LoadContext {

  private final ClassLoader classLoader;

  /** Loads through the context class loader of the current thread. */
  public LoadContext() {
    this(Thread.currentThread().getContextClassLoader());
  }

  public LoadContext(final ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  /** The class loader the test runs in: the one the names are resolved against. */
  public ClassLoader createClassLoader() {
    return classLoader;
  }

  /** The type named, raw for a generic class. */
  public TypeInfo getType(final String name) {
    return Term.of(classFor(name));
  }

  /** Same as {@link #getType(String)}. */
  public TypeInfo loadClass(final String name) {
    return getType(name);
  }

  /** The class named, with the given type arguments; none give the raw type. */
  public TypeInfo loadClass(final String name, final List<TypeInfo> typeArguments) {
    return loadNestedClass(name, null, typeArguments);
  }

  /** The member class named, in the given type of its enclosing instance. */
  public TypeInfo loadNestedClass(final String name, @Nullable final TypeInfo enclosing,
      final List<TypeInfo> typeArguments) {
    final Class<?> cls = classFor(name);
    final ClassTypeTerm outer = enclosing instanceof ClassTypeTerm
        && ((ClassTypeTerm) enclosing).getTypeArguments().length > 0
        && !java.lang.reflect.Modifier.isStatic(cls.getModifiers())
        ? (ClassTypeTerm) enclosing : null;
    return ClassTypeTerm.of(cls).withEnclosing(outer)
        .buildWithArguments(typeArguments.stream().map(Term.class::cast).toArray(Term[]::new));
  }

  /** Same as {@link #getType(String)}, as test files give the type of a value. */
  public TypeInfo resolveType(final String name, @Nullable final List<TypeInfo> typeArguments) {
    return typeArguments == null ? getType(name) : loadClass(name, typeArguments);
  }

  /** Same as {@link #getType(String)}, for a type written in a test file. */
  public TypeInfo parseType(final String name) {
    return getType(name);
  }

  /**
   * A type argument as test files write it: a type name, {@code ?}, or {@code ? extends} or
   * {@code ? super} a type name.
   */
  public TypeInfo loadTypeArgument(final String argument) {
    final String text = argument.trim();
    if (text.equals("?")) {
      return WildcardTypeTerm.withUpperBounds(Collections.emptyList());
    }
    if (text.startsWith("? extends ")) {
      return WildcardTypeTerm.withUpperBounds(
          Collections.singletonList(Term.of(classFor(text.substring("? extends ".length())))));
    }
    if (text.startsWith("? super ")) {
      return WildcardTypeTerm.withLowerBound(Term.of(classFor(text.substring("? super ".length()))));
    }
    return getType(text);
  }

  /** The array type of the component type. */
  public static TypeInfo arrayOf(final TypeInfo componentType) {
    return ((Term) componentType).arrayOf();
  }

  /** The classes of the name: the class, if it loads. */
  public List<Class<?>> findClasses(final String name) {
    try {
      return Collections.singletonList(classFor(name));
    } catch (final IllegalArgumentException e) {
      return Collections.emptyList();
    }
  }

  /** A constructor of the owner, given by its descriptor, such as {@code (I)V}. */
  public MethodRef loadMethod(final TypeInfo owner, final String descriptor,
      final List<TypeInfo> typeArguments) {
    return loadMethod(owner, "<init>", descriptor, typeArguments);
  }

  /** A method of the owner type ({@code <init>} for a constructor), given by name and descriptor. */
  public MethodRef loadMethod(final TypeInfo owner, final String name, final String descriptor,
      final List<TypeInfo> typeArguments) {
    final ClassTypeTerm ownerType = (ClassTypeTerm) owner;
    final Executable executable = findExecutable(ownerType.getTypeClass(), name, descriptor);
    final ClassTypeTerm declaring = ownerType.findSupertype(executable.getDeclaringClass())
        .orElse(ownerType);
    final ExecutableTerm.Builder builder = declaring.forExecutable(executable);
    return typeArguments.isEmpty()
        ? builder.withDefaultArgs()
        : builder.withArgList(typeArguments.stream().map(Term.class::cast).collect(Collectors.toList()));
  }

  /** Same as {@link #loadMethod(TypeInfo, String, String, List)}. */
  public MethodRef load(final TypeInfo owner, final String name, final String descriptor,
      final List<TypeInfo> typeArguments) {
    return loadMethod(owner, name, descriptor, typeArguments);
  }

  private Executable findExecutable(final Class<?> owner, final String name,
      final String descriptor) {
    final List<Executable> candidates = new ArrayList<>();
    if (name.equals("<init>")) {
      candidates.addAll(Arrays.asList(owner.getDeclaredConstructors()));
    } else {
      for (Class<?> cls = owner; cls != null; cls = cls.getSuperclass()) {
        candidates.addAll(Arrays.asList(cls.getDeclaredMethods()));
      }
      candidates.addAll(Arrays.asList(owner.getMethods()));
    }
    // Callers write "V" as the return type of methods that return a value (a request builder's
    // param, header, cookie): failing an exact match, the parameters choose the method.
    final String parameters = descriptor.substring(0, descriptor.indexOf(')') + 1);
    final Optional<Executable> found = java.util.stream.Stream.concat(
            candidates.stream().filter(candidate -> descriptorOf(candidate).equals(descriptor)),
            candidates.stream().filter(candidate -> !candidate.isSynthetic()
                && descriptorOf(candidate).startsWith(parameters)))
        .filter(candidate -> name.equals("<init>") || candidate.getName().equals(name))
        .findFirst();
    return found.orElseThrow(() -> new IllegalArgumentException(
        "No " + name + descriptor + " in " + owner.getName()));
  }

  private static String descriptorOf(final Executable executable) {
    final StringBuilder descriptor = new StringBuilder("(");
    for (final Class<?> parameter : executable.getParameterTypes()) {
      descriptor.append(com.zalviren.shaded.org.objectweb.asm.Type.getDescriptor(parameter));
    }
    descriptor.append(')');
    descriptor.append(executable instanceof java.lang.reflect.Method
        ? com.zalviren.shaded.org.objectweb.asm.Type.getDescriptor(((java.lang.reflect.Method) executable).getReturnType())
        : "V");
    return descriptor.toString();
  }

  private Class<?> classFor(final String name) {
    final String trimmed = name.trim();
    if (trimmed.endsWith("[]")) {
      final Class<?> component = classFor(trimmed.substring(0, trimmed.length() - 2));
      return java.lang.reflect.Array.newInstance(component, 0).getClass();
    }
    switch (trimmed) {
      case "boolean": return boolean.class;
      case "byte": return byte.class;
      case "char": return char.class;
      case "short": return short.class;
      case "int": return int.class;
      case "long": return long.class;
      case "float": return float.class;
      case "double": return double.class;
      case "void": return void.class;
      default:
        try {
          return Class.forName(trimmed, false, classLoader);
        } catch (final ClassNotFoundException | LinkageError e) {
          throw new IllegalArgumentException("Cannot load " + trimmed, e);
        }
    }
  }
}
