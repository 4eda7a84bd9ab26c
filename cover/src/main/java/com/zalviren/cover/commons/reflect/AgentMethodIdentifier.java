package com.zalviren.cover.commons.reflect;

/**
 * A method as the Java agent identifies it: binary class name, method name and descriptor.
 * {@link MethodIdentifier#of(AgentMethodIdentifier)} and {@link MethodIdentifier#toAgentMethodId()}
 * convert between the two.
 */
public final class AgentMethodIdentifier {
  public final String className;
  public final String methodName;
  public final String descriptor;

  public AgentMethodIdentifier(String className, String methodName, String descriptor) {
    this.className = className;
    this.methodName = methodName;
    this.descriptor = descriptor;
  }
}
