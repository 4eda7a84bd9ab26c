package com.zalviren.cover.commons.reflect;

import com.zalviren.shaded.org.objectweb.asm.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;

/**
 * The signature of a method or constructor: the binary name of its owner class, its name ("<init>"
 * for constructors) and its JVM descriptor. Two signatures are equal when these three are; the
 * executable it was taken from only answers the reflective questions (parameter types).
 */
public final class MemberSignature {

  /** Binary name of the class the member is looked up in, e.g. "java.util.Date". */
  public final String owner;
  /** Member name; constructors are named "<init>". */
  public final String name;
  /** JVM descriptor, e.g. "()Ljava/time/Instant;". */
  public final String descriptor;

  private final Executable executable;

  private MemberSignature(final Executable executable, final String owner) {
    this.executable = executable;
    this.owner = owner;
    if (executable instanceof Constructor) {
      this.name = Methods.CONSTRUCTOR_NAME;
      this.descriptor = Type.getConstructorDescriptor((Constructor<?>) executable);
    } else {
      this.name = executable.getName();
      this.descriptor = Type.getMethodDescriptor((Method) executable);
    }
  }

  /** The signature of the executable, owned by its declaring class. */
  public static MemberSignature of(final Executable executable) {
    return new MemberSignature(executable, executable.getDeclaringClass().getName());
  }

  /** The signature of the executable as a member of the named class (e.g. an inheriting one). */
  public static MemberSignature withOwner(final Executable executable, final String owner) {
    return new MemberSignature(executable, owner);
  }

  /**
   * The signature of the parameterless member of {@code owner} with this name: its no-argument
   * constructor for "<init>", else its (possibly inherited, public) no-argument method.
   */
  public static MemberSignature of(final Class<?> owner, final String name) {
    try {
      final Executable executable = Methods.CONSTRUCTOR_NAME.equals(name)
          ? owner.getDeclaredConstructor()
          : owner.getMethod(name);
      return new MemberSignature(executable, owner.getName());
    } catch (final NoSuchMethodException e) {
      throw new IllegalArgumentException(
          "No parameterless member " + name + " in " + owner.getName(), e);
    }
  }

  public String getName() {
    return name;
  }

  public Class<?>[] getParameterTypes() {
    return executable.getParameterTypes();
  }

  public ClassName getClassNameAsClassName() {
    return ClassName.of(owner);
  }

  /**
   * The member with this name and descriptor in the owner class as {@code loader} loads it; for a
   * method, inherited ones count too.
   */
  public Executable toExecutable(final ClassLoader loader) {
    final Class<?> ownerClass;
    try {
      ownerClass = Class.forName(owner, false, loader);
    } catch (final ClassNotFoundException e) {
      throw new IllegalArgumentException("Cannot load " + owner, e);
    }
    if (Methods.CONSTRUCTOR_NAME.equals(name)) {
      return Arrays.stream(ownerClass.getDeclaredConstructors())
          .filter(constructor -> Type.getConstructorDescriptor(constructor).equals(descriptor))
          .findFirst()
          .orElseThrow(() -> new IllegalArgumentException("No member " + this));
    }
    for (Class<?> type = ownerClass; type != null; type = type.getSuperclass()) {
      for (final Method method : type.getDeclaredMethods()) {
        if (method.getName().equals(name) && Type.getMethodDescriptor(method).equals(descriptor)) {
          return method;
        }
      }
    }
    return Arrays.stream(ownerClass.getMethods())
        .filter(method -> method.getName().equals(name)
            && Type.getMethodDescriptor(method).equals(descriptor))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No member " + this));
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof MemberSignature)) {
      return false;
    }
    final MemberSignature that = (MemberSignature) other;
    return owner.equals(that.owner) && name.equals(that.name) && descriptor.equals(that.descriptor);
  }

  @Override
  public int hashCode() {
    return Objects.hash(owner, name, descriptor);
  }

  /** As in a JVM method reference: "java.util.Date.<init>()V". */
  @Override
  public String toString() {
    return owner + "." + name + descriptor;
  }
}
