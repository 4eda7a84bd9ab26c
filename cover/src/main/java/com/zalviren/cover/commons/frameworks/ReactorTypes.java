/*
 * Collects Reactor and Reactive Streams type names as ClassName constants and builds two
 * MethodIdentifier values from them, for Mono.just and Schedulers.shutdownNow. Each identifier
 * reads its binary name and descriptor from a ClassName field declared above it.
 */
package com.zalviren.cover.commons.frameworks;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;

public final class ReactorTypes {

  public static final ClassName corePublisher =
      new ClassName("reactor.core", "CorePublisher");
  public static final ClassName flux =
      new ClassName("reactor.core.publisher", "Flux");
  public static final ClassName mono =
      new ClassName("reactor.core.publisher", "Mono");
  private static ClassName schedulers = new ClassName("reactor.core.scheduler", "Schedulers");
  public static final ClassName stepVerifier =
      new ClassName("reactor.test", "StepVerifier");
  public static final ClassName step =
      new ClassName("reactor.test", "StepVerifier$Step");
  public static final ClassName lastStep =
      new ClassName("reactor.test", "StepVerifier$LastStep");
  public static final ClassName publisher =
      new ClassName("org.reactivestreams", "Publisher");

  /**
   * This must stay below mono, because static initializers run in textual order. The descriptor
   * puts Object's type descriptor in parentheses and appends Mono's, giving one Object parameter
   * that returns Mono.
   */
  public static final MethodIdentifier monoJust =
      MethodIdentifier.of(
          mono.getBinaryClassName(),
          "just",
          "(" + ClassName.ofClass(Object.class).getTypeDescriptor() + ")" + mono.getTypeDescriptor());
  public static final MethodIdentifier schedulersShutdownNow =
      MethodIdentifier.of(schedulers.getBinaryClassName(), "shutdownNow", "()V");
}
