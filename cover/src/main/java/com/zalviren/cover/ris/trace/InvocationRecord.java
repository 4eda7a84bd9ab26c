package com.zalviren.cover.ris.trace;

import com.zalviren.cover.commons.reflect.MethodIdentifier;

import javax.annotation.Nullable;

/** Representation of the TRACE_INVOCATION record from the RIS tape */
public abstract class InvocationRecord extends Event {
  /** The method which was invoked */
  public final MethodIdentifier method;
  /** The arguments to the method call */
  public final TraceElement[] arguments;
  /** Flags recorded by the agent such as static, private, abstract for the method */
  public final int flags;

  /**
   * Result may be null. Event.isVoid treats a null result as void.
   */
  InvocationRecord(
      int start,
      int end,
      int depth,
      int threadId,
      long sequence,
      MethodIdentifier method,
      @Nullable TraceElement result,
      TraceElement[] arguments,
      int flags) {
    super(start, end, depth, threadId, sequence, result);
    this.method = method;
    this.arguments = arguments;
    this.flags = flags;
  }

  /**
   * Returns the element produced by this invocation
   *
   * @return a {@link TraceElement} of the result
   */
  public abstract TraceElement getResult();

  // Evaluated from flags
  /**
   * Checks if the invocation was exceptional
   *
   * @return 'true' if it was exceptional
   */
  public final boolean isExceptional() {
    // Bit 0x80 of the agent flags marks an invocation that ended by throwing. The subclasses'
    // toString switch to a "throws" form on it.
    return ((this.flags & 0x80) != 0);
  }

  /**
   * Checks if the invocation was recorded in the act stage
   *
   * @return 'true' if it was in the act stage
   */
  public final boolean isAct() {
    // Bit 0x20 marks an act invocation.
    return ((this.flags & 0x20) != 0);
  }
}
