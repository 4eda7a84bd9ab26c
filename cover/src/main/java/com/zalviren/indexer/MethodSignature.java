package com.zalviren.indexer;

import com.zalviren.naming.MethodId;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.Objects;

import org.objectweb.asm.Type;

/**
 * Class is needed to keep signature of the method. It is a name and a type.
 */
public final class MethodSignature implements Comparable {
  public final String name;
  public final String descriptor;

  /**
   * Obtain {@code MethodSignature} object from a method or constructor.
   * @param executable the method or constructor we want to describe
   * @return {@code MethodSignature} object correspondent for {@code executable} object
   */
  public static MethodSignature of(Executable executable) {
    Type asmMethodType;
    String methodName;

    if (executable instanceof Method) {
      asmMethodType = Type.getType((Method) executable);
      methodName = executable.getName();
    } else if (executable instanceof Constructor) {
      asmMethodType = Type.getType((Constructor<?>) executable);
      // Constructors use the bytecode name "<init>".
      methodName = "<init>";
    } else {
      throw new AssertionError("Executable is not Method or Constructor!");
    }

    return new MethodSignature(methodName, asmMethodType.getDescriptor());
  }

  public MethodSignature(String methodName, String methodDescription) {
    this.name = Objects.requireNonNull(methodName);
    this.descriptor = Objects.requireNonNull(methodDescription);
  }

  @Override
  public final int hashCode() {
    // Uses the same two fields as equals, keeping equal signatures at equal hashes.
    return Objects.hash(this.name, this.descriptor);
  }

  @Override
  public final boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }

    if (!(obj instanceof MethodSignature)) {
      return false;
    }

    final MethodSignature other = (MethodSignature) obj;

    return Objects.equals(this.name, other.name) && Objects.equals(this.descriptor, other.descriptor);
  }

  @Override
  public final String toString() {
    // Name followed by descriptor, for example "foo(I)V".
    return this.name + this.descriptor;
  }

  /** The text that {@link #parse} reads back: the name followed by the descriptor. */
  public final String asString() {
    return toString();
  }

  /**
   * Reads the text of {@link #asString}: the descriptor begins at the first '('. For example
   * "foo(I)V" gives name "foo" and descriptor "(I)V".
   */
  public static MethodSignature parse(String signature) {
    int start = signature.indexOf('(');
    if (start < 0) {
      throw new IllegalArgumentException("Not a method signature: " + signature);
    }
    return new MethodSignature(signature.substring(0, start), signature.substring(start));
  }

  /**
   * Orders by name first, then by descriptor.
   */
  public final int compareWith(final MethodSignature other) {
    int c = this.name.compareTo(other.name);
    if (c == 0) {
      c = this.descriptor.compareTo(other.descriptor);
    }
    return c;
  }

  public final MethodId withOwner(String owner) {
    return new MethodId(owner, this.name, this.descriptor);
  }
  
  @Override
  public final int compareTo(Object o) {
    // Any argument that is not a MethodSignature throws ClassCastException.
    return compareWith((MethodSignature) o);
  }
}
