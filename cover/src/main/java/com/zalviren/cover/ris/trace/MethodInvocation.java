/*
 * Records a traced method call with its return value and prints it as an assignment or, when
 * exceptional, as a throw.
 */
package com.zalviren.cover.ris.trace;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.ris.lookup.ExecutableLookup;

import javax.annotation.Nullable;

public class MethodInvocation extends InvocationRecord {
  /** The return value from the method */
  public TraceElement returnValue;

  public MethodInvocation(
      int start,
      int end,
      int depth,
      int threadId,
      long sequence,
      MethodIdentifier method,
      @Nullable TraceElement result,
      TraceElement[] arguments,
      TraceElement returnValue,
      int flags) {
    super(start, end, depth, threadId, sequence, method, result, arguments, flags);
    this.returnValue = returnValue;
  }

  /**
   * Was declared abstract in the superclass, will be public final for this subclass
   *
   * @return the result
   */
  @Override
  public final TraceElement getResult() {
    return returnValue;
  }

  @Override
  public String toString() {
    String value = returnValue.getDescription();
    String args = ExecutableLookup.describeTypes(arguments);
    // Here the inherited result holds the receiver, so isVoid means no receiver was recorded and
    // the class name is printed instead, as for static calls.
    String name = isVoid() ? this.method.className : this.result.getDescription();

    // In the exceptional form the return value is printed after throws.
    if (isExceptional()) {
      return String.format("%s.%s(%s) throws %s", name, method.methodName, args, value);
    }
    return String.format("%s = %s.%s(%s)", value, name, this.method.methodName, args);
  }
}
