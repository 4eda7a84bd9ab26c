/*
 * Records a traced constructor call, whose result is the constructed instance itself and which is
 * described by its class name plus its object id.
 */
package com.zalviren.cover.ris.trace;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.ris.lookup.ExecutableLookup;
import com.zalviren.cover.commons.reflect.Identifiers;

public class ConstructorInvocation extends InvocationRecord implements TraceElement {
  /** Object id of the constructed instance, used in its description */
  public final int hash;

  public ConstructorInvocation(
      int start,
      int end,
      int depth,
      int threadId,
      long sequence,
      MethodIdentifier method,
      TraceElement[] arguments,
      int hash,
      int flags) {
    // No result is passed to the parent; getResult returns this object instead.
    super(start, end, depth, threadId, sequence, method, null, arguments, flags);
    this.hash = hash;
  }

  @Override
  public final TraceElement getResult() {
    return this;
  }

  @Override
  public String getDescription() {
    assert !method.className.isEmpty() : "Expected non-empty class name";
    int dot = method.className.lastIndexOf('.');
    String name;
    if (dot >= 0) {
      name = Identifiers.toVariableName(method.className.substring(dot + 1));
    } else {
      name = Identifiers.toVariableName(method.className);
    }
    // The short class name after the last dot, made into a variable name, is followed by the hash
    // as eight hex digits, so hash 31 ends in 0000001f.
    return String.format("%s%08x", name, this.hash);
  }

  @Override
  public String toString() {
    String name = getDescription();
    String args = ExecutableLookup.describeTypes(arguments);
    if (isExceptional()) {
      // For an exceptional call the description follows throws.
      return String.format("%s(%s) throws %s", method.className, args, name);
    }
    return String.format("%s = %s(%s)", name, method.className, args);
  }
}
