package com.zalviren.fuzztest.generator.dependency;

/**
 * Tells which libraries of the Spring world the project under test offers.
 */
public interface DependencyProbe {

  boolean hasSpringCore();

  boolean hasSpringBoot();

  boolean hasSpringTest();

  boolean hasSpringTestAutoconfigure();

  boolean hasJacksonDatabind();

  boolean hasSpringBootTest();

  boolean hasHibernateCore();

  boolean hasH2();

  boolean hasDerby();

  boolean hasDerbyCompatible();

  boolean hasHsqldb();

  /** Reactor's test support (StepVerifier). */
  boolean hasReactiveTest();

  /** Spring WebFlux. */
  boolean hasReactiveWeb();

  /** Reactor core (Flux and Mono). */
  boolean hasReactiveStreams();
}
