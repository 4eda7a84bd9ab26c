/*
 * Names Reactor core, Reactor test and Reactive Streams types as ClassName constants. It derives
 * two MethodIdentifier constants from them, for Mono.just and Schedulers.shutdownNow.
 */
package com.zalviren.cover.commons.framework;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;

public class Reactor {
  /**
   * Private, so the holder cannot be instantiated from outside; all members are static.
   */
  private Reactor() {
  }

  public static final ClassName CORE_PUBLISHER =
      new ClassName("reactor.core", "CorePublisher");
  public static final ClassName FLUX =
      new ClassName("reactor.core.publisher", "Flux");
  public static final ClassName MONO =
      new ClassName("reactor.core.publisher", "Mono");
  public static final ClassName SCHEDULERS =
      new ClassName("reactor.core.scheduler", "Schedulers");
  public static final ClassName STEP_VERIFIER =
      new ClassName("reactor.test", "StepVerifier");
  /**
   * Nested step types use the binary name, with a dollar sign between the outer and inner class.
   */
  public static final ClassName REACTOR_STEP =
      new ClassName("reactor.test", "StepVerifier$Step");
  public static final ClassName REACTOR_LAST_STEP =
      new ClassName("reactor.test", "StepVerifier$LastStep");
  public static final ClassName PUBLISHER =
      new ClassName("org.reactivestreams", "Publisher");

  /**
   * The descriptor is assembled from type descriptors rather than written out: one Object
   * parameter and a Mono return. Because of this it follows the MONO constant if that changes.
   */
  public static final MethodIdentifier MONO_JUST =
      MethodIdentifier.of(
          MONO.getBinaryClassName(),
          "just",
          "("
              + ClassName.ofClass(Object.class).getTypeDescriptor()
              + ")"
              + MONO.getTypeDescriptor());

  /**
   * The ()V descriptor means no parameters and a void return.
   */
  public static final MethodIdentifier SCHEDULERS_SHUTDOWN_NOW =
      MethodIdentifier.of(SCHEDULERS.getBinaryClassName(), "shutdownNow", "()V");
}
