/*
 * Represents a method by its name and JVM descriptor. Equality, hashing, ordering and matching all
 * use the name together with the part of the descriptor returned by TypeNames.parametersPart, so
 * two methods that differ only in return type count as the same. toString and toMethodIdentifier
 * keep the full descriptor. Because it implements Predicate, an instance can filter
 * MethodIdentifier streams directly.
 */
package com.zalviren.cover.commons.reflect;

import java.lang.reflect.Executable;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Exactly matches the instance's simple name and descriptor. Ignores the return type and a possible class name prefix
 * in a method identifier pattern.
 */
public final class NameAndDescriptor implements Comparable<NameAndDescriptor>, Predicate<MethodIdentifier>
{
  /**
   * Since the return part is never compared, this matches any no-argument constructor descriptor,
   * and EQUALS below matches any equals taking one Object.
   */
  public static final NameAndDescriptor CONSTRUCTOR = NameAndDescriptor.create("<init>", "()V");

  static
  {
    NameAndDescriptor.create("<clinit>", "()V");
  }

  public static final NameAndDescriptor EQUALS =
      NameAndDescriptor.create("equals", "(Ljava/lang/Object;)Z");
  public static final NameAndDescriptor HASH_CODE =
      NameAndDescriptor.create("hashCode", "()I");
  public static final NameAndDescriptor TO_STRING =
      NameAndDescriptor.create("toString", "()Ljava/lang/String;");

  static
  {
    Pattern.compile("(<init>|\\w*):(\\(.*)");
  }

  @SuppressWarnings("WeakerAccess")
  public static NameAndDescriptor create(final String name, final String descriptor)
  {
    return new NameAndDescriptor(name, descriptor);
  }

  public static NameAndDescriptor fromExecutable(final Executable executable)
  {
    final MethodIdentifier method = MethodIdentifier.of(executable);
    return create(method.getMethodName(), method.getDescriptor());
  }

  public final String name;
  public final String descriptor;
  /**
   * Equals `descriptor`, except no return type is declared, we are left with the parameters part of the descriptor.
   */
  private final String erasedDescriptor;

  /**
   * A null name or descriptor throws NullPointerException. The erased form is computed once here
   * so that equals, hashCode and compareTo can reuse it.
   */
  private NameAndDescriptor(final String name, final String descriptor)
  {
    this.name = Objects.requireNonNull(name);
    this.descriptor = Objects.requireNonNull(descriptor);
    this.erasedDescriptor = TypeNames.parametersPart(descriptor);
  }

  @Override
  public final int hashCode()
  {
    // Hashes the same two fields that equals compares, so equal instances hash alike even when
    // their full descriptors differ.
    return Objects.hash(name, erasedDescriptor);
  }

  @Override
  public final boolean equals(final Object o)
  {
    if (o == this)
    {
      return true;
    }
    if (!(o instanceof NameAndDescriptor))
    {
      return false;
    }
    final NameAndDescriptor other = (NameAndDescriptor) o;
    if (Objects.equals(name, other.name) && Objects.equals(erasedDescriptor, other.erasedDescriptor))
    {
      return true;
    }
    return false;
  }

  @Override
  public final String toString()
  {
    // Prints the full descriptor, e.g. "hashCode()I", so two equal instances can print
    // differently.
    return name + descriptor;
  }

  @SuppressWarnings("WeakerAccess")
  public final boolean matches(final MethodIdentifier method)
  {
    // don't compare the return type
    if (name.equals(method.getMethodName())
        && erasedDescriptor.equals(TypeNames.parametersPart(method.getDescriptor())))
    {
      return true;
    }
    return false;
  }

  /** Returns an equivalent {@link MethodIdentifier}. */
  public final MethodIdentifier toMethodIdentifier(final String className)
  {
    // Passes the full descriptor, return type included, not the erased one.
    return MethodIdentifier.of(className, name, descriptor);
  }

  @SuppressWarnings("WeakerAccess")
  public final boolean isConstructor()
  {
    return "<init>".equals(name);
  }

  @SuppressWarnings("WeakerAccess")
  public final boolean isStaticInitializer()
  {
    return "<clinit>".equals(name);
  }

  @Override
  public final int compareTo(final NameAndDescriptor other)
  {
    // Orders by name first and then by erased descriptor, which is consistent with equals; "a(I)V"
    // sorts before "b()V" because the names already differ.
    int result = name.compareTo(other.name);
    if (result == 0)
    {
      result = this.erasedDescriptor.compareTo(other.erasedDescriptor);
    }
    return result;
  }

  @Override
  public final boolean test(final MethodIdentifier methIsRaising)
  {
    return matches(methIsRaising);
  }
}
