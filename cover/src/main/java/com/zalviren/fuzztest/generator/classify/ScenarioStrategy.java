/*
 * Turns the candidate constructors or methods of a class under test into scenario sources,
 * choosing the building scheme by enum constant. Each constant overrides makeScenarios. Most of
 * them map every candidate to one source, and many of those sources are FallbackTestGenerator
 * instances that are filled with sub-scenarios in a fixed order and end with a SimpleScenario. Two
 * static helpers are shared by several constants: scenarioWithMocksAsFallback flags a scenario
 * and, when mocking is enabled, pairs it with a second one, and mockitoScenariosToAdd yields a
 * MockFactory only when the session detects Mockito core. ENCODE_AND_DECODE is the only constant
 * that delegates to another one, handing its leftover candidates to NON_SPRING, and the enum
 * itself holds no fields.
 */
package com.zalviren.fuzztest.generator.classify;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.dependency.detectors.DependencyDetectors;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.spring.repository.RepositoryProxySupport;
import com.zalviren.cover.message.testability.TrivialConstructorMessage;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.fuzztest.generator.BuilderScenario;
import com.zalviren.fuzztest.generator.EqualsHashCodeStrategy;
import com.zalviren.fuzztest.generator.ExecutableSource;
import com.zalviren.fuzztest.generator.FailingFuzzHandler;
import com.zalviren.fuzztest.generator.FallbackTestGenerator;
import com.zalviren.fuzztest.generator.FallbackTestGenerator.IncompletenessPolicy;
import com.zalviren.fuzztest.generator.KafkaConsumerHandler;
import com.zalviren.fuzztest.generator.KafkaProducerHandler;
import com.zalviren.fuzztest.generator.MockFactory;
import com.zalviren.fuzztest.generator.ProtectedTestGenerator;
import com.zalviren.fuzztest.generator.RoundTripPairs;
import com.zalviren.fuzztest.generator.RoundTripTestGenerator;
import com.zalviren.fuzztest.generator.SimpleScenario;
import com.zalviren.fuzztest.generator.SpringFrameworkGenerator;
import com.zalviren.fuzztest.generator.SpringFrameworkNxGenerator;
import com.zalviren.fuzztest.generator.SpringLiteProxyGenerator;
import com.zalviren.fuzztest.generator.SpringMockScenario;
import com.zalviren.fuzztest.generator.SpringReactiveGenerator;
import com.zalviren.fuzztest.generator.SpringScenario;
import com.zalviren.fuzztest.generator.TestGenerator;
import com.zalviren.fuzztest.generator.TypeDependencies;
import com.zalviren.fuzztest.generator.ValidatorGenerator;
import com.zalviren.fuzztest.session.AbstractScenarioSource;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Strategies for building scenarios from the candidate constructors and methods of a class.
 */
public enum ScenarioStrategy {
  /**
   * Builds a single scenario from all candidates.
   */
  TRIVIAL {
    @Override
    public final List<AbstractScenarioSource> makeScenarios(
        Class<?> type, List<MethodIdentifier> candidates, FuzzTestSession session) {
      // All candidates share one MethodGroup, so the list always has exactly one element, even
      // when candidates is empty.
      return Collections.singletonList(
              new TestGenerator(new MethodGroup(candidates), type, session));
    }
  },

  /**
   * Builds a single builder scenario from all candidates.
   */
  BUILDER {
    @Override
    public final List<AbstractScenarioSource> makeScenarios(
            Class<?> type, List<MethodIdentifier> candidates, FuzzTestSession session) {
      // Like TRIVIAL, this wraps every candidate in a single group, so one BuilderScenario is
      // returned for any candidate list.
      return Collections.singletonList(
          new BuilderScenario(new MethodGroup(candidates), type, session));
    }
  },

  /**
   * Adds the {@link MockFactory} scenarios, if applicable, followed by a simple scenario.
   */
  CDI_FRAMEWORK {
    @Override
    public final List<AbstractScenarioSource> makeScenarios(
        Class<?> type, List<MethodIdentifier> candidates, FuzzTestSession session) {

      // One fallback source is made per candidate, so an empty candidate list yields an empty
      // result. The lambda parameter is called constructor, but any candidate passes through.
      return candidates
          .stream()
          .map(constructor -> makeScenario(constructor, type, session))
          .collect(Collectors.toList());
    }

    // The fallback's MethodGroup holds only this candidate. The Spring factories are read once
    // here and handed to mockitoScenariosToAdd.
    private AbstractScenarioSource makeScenario(MethodIdentifier constructor, Class<?> type, FuzzTestSession session) {
      final FallbackTestGenerator fallbackTestGenerator =
          new FallbackTestGenerator(new MethodGroup(constructor), session.getConfiguration());
      final SpringFactories springFactories = session.getSpringProxy().getSpringFactories();

      // The zero or one MockFactory is added before the SimpleScenario. Both use DISCARD_REASON,
      // unlike the controller strategies, which give their final SimpleScenario KEEP_REASON.
      for (final AbstractScenarioSource test :
          mockitoScenariosToAdd(constructor, type, session, springFactories)) {
        fallbackTestGenerator.addSubWithPolicy(test, IncompletenessPolicy.DISCARD_REASON);
      }
      fallbackTestGenerator.addSubWithPolicy(
              new SimpleScenario(constructor, type, session), IncompletenessPolicy.DISCARD_REASON);
      return fallbackTestGenerator;
    }
  },

  /**
   * Pairs up candidates into encoder/decoder round trips; candidates not used by any round trip
   * are handled as {@link #NON_SPRING}.
   */
  ENCODE_AND_DECODE {
    @Override
    public final List<AbstractScenarioSource> makeScenarios(
        Class<?> type, List<MethodIdentifier> candidates, FuzzTestSession session) {
      session.getState();
      // The pairing links each encoder to the decoders that depend on it. hasDependents below
      // selects the encoders, and getDependents lists their decoders.
      final TypeDependencies relations = RoundTripPairs.pairRoundTrips(candidates);

      Set<MethodIdentifier> roundTripParticipants = new LinkedHashSet<>();

      // Example: for candidates encode, decode and size, where decode depends on encode, one
      // generator for [encode, decode] is made and both go into roundTripParticipants, while size
      // is left for NON_SPRING. An encoder with two decoders gives two generators. The
      // LinkedHashSet drops repeats when one method sits in several pairs.
      List<RoundTripTestGenerator> encodeDecodeScenarios =
          candidates
              .stream()
              .filter(relations::hasDependents)
              .flatMap(encoder -> makeScenariosForEncoder(session, relations, encoder, type))
              .peek(scenario -> roundTripParticipants.addAll(scenario.getTargets().getMethods()))
              .collect(Collectors.toList());
      // The filter depends on roundTripParticipants being fully filled, which happens only because
      // collect above has already run the stream and its peek. This call must stay after that
      // collect.
      List<AbstractScenarioSource> remainingNonSpringScenarios = NON_SPRING
              .makeScenarios(
                  type,
                  // Filter out any methods already used by the round trip scenarios.
                  candidates
                      .stream()
                      .filter(candidate -> !roundTripParticipants.contains(candidate))
                      .collect(Collectors.toList()),
                  session);

      // Round-trip scenarios come first, then the per-candidate scenarios for the leftovers, each
      // group in candidate order.
      return Stream.concat(encodeDecodeScenarios.stream(),
                           remainingNonSpringScenarios.stream())
              .collect(Collectors.toList());
    }

    // Makes one generator per decoder of this encoder. Each group lists the encoder before the
    // decoder, and every generator also receives the whole pairing.
    private Stream<RoundTripTestGenerator> makeScenariosForEncoder(
        FuzzTestSession session,
        TypeDependencies roundTripPairs,
        MethodIdentifier encoder,
        Class<?> type) {
      return roundTripPairs
          .getDependents(encoder)
          .stream()
          .map(decoder -> new RoundTripTestGenerator(
              new MethodGroup(Arrays.asList(new MethodIdentifier[]{encoder, decoder})), type, session, roundTripPairs));
    }
  },

  /**
   * Uses {@link EqualsHashCodeStrategy} for all candidates together.
   */
  EQUALS_AND_HASHCODE {
    @Override
    public final List<AbstractScenarioSource> makeScenarios(
        Class<?> type, List<MethodIdentifier> candidates, FuzzTestSession session) {
      // One EqualsHashCodeStrategy covers the whole candidate group, so exactly one source is
      // returned.
      return Collections.singletonList(
              new EqualsHashCodeStrategy(new MethodGroup(candidates), type, session));
    }
  },

  /**
   * Creates a simple scenario per candidate, with a mocking fallback when mocking is enabled.
   */
  NON_SPRING {
    @Override
    public final List<AbstractScenarioSource> makeScenarios(
        Class<?> type, List<MethodIdentifier> candidates, FuzzTestSession session) {
      // One source per candidate; empty input gives an empty list.
      return candidates
          .stream()
          .map(candidate -> makeScenario(candidate, type, session))
          .collect(Collectors.toList());
    }

    private AbstractScenarioSource makeScenario(
        MethodIdentifier candidate, Class<?> type, FuzzTestSession session) {
      // The supplier is a lambda rather than a ready object because scenarioWithMocksAsFallback
      // may call it twice, and each call must build a fresh SimpleScenario. The mocking flag is
      // read from the session configuration for every candidate.
      return scenarioWithMocksAsFallback(
            () -> new SimpleScenario(candidate, type, session),
            session.getConfiguration().isEnabled(Feature.MOCKING),
            session.getConfiguration());
    }
  },

  /**
   * Returns an empty list for any input, so candidates sorted into this strategy produce no
   * scenarios at all.
   */
  GENERATED_RECORD_METHODS {
    @Override
    public final List<AbstractScenarioSource> makeScenarios(
        Class<?> type, List<MethodIdentifier> candidates, FuzzTestSession session) {
      // No scenarios are made for generated record methods.
      return Collections.emptyList();
    }
  },

  /**
   * Creates a protected scenario per candidate, with a mocking fallback when mocking is enabled.
   */
  ALL_OUT_ASSERT_SCENARIO {
    @Override
    public final List<AbstractScenarioSource> makeScenarios(
        Class<?> type, List<MethodIdentifier> candidates, FuzzTestSession session) {
      // One source per candidate, built the same way as in NON_SPRING but with
      // ProtectedTestGenerator.
      return candidates
          .stream()
          .map(candidate -> makeScenario(candidate, type, session))
          .collect(Collectors.toList());
    }

    private AbstractScenarioSource makeScenario(
        MethodIdentifier candidate, Class<?> type, FuzzTestSession session) {
      // Each supplier call makes a new ProtectedTestGenerator, giving one instance without the
      // fallback and two with it.
      return scenarioWithMocksAsFallback(
              () -> new ProtectedTestGenerator(candidate, type, session),
              session.getConfiguration().isEnabled(Feature.MOCKING),
              session.getConfiguration());
    }
  },

  /**
   * Tries the Spring framework scenarios and the Mockito scenarios, if applicable, falling back to
   * a simple scenario.
   */
  SPRING_FRAMEWORK {
    @Override
    public final List<AbstractScenarioSource> makeScenarios(
        Class<?> type, List<MethodIdentifier> candidates, FuzzTestSession session) {
      return candidates
          .stream()
          .map(candidate -> makeScenario(candidate, type, session))
          .collect(Collectors.toList());
    }

    private AbstractScenarioSource makeScenario(
        MethodIdentifier candidate, Class<?> type, FuzzTestSession session) {
      // Subs are added in this order: SpringFrameworkGenerator, then any MockFactory, then
      // SpringFrameworkNxGenerator, then SimpleScenario. Only the MockFactory and the
      // SimpleScenario get an explicit DISCARD_REASON policy; the other two use plain addSub.
      final FallbackTestGenerator fallbackTestGenerator =
          new FallbackTestGenerator(
              new MethodGroup(candidate), session.getConfiguration());
      // One SpringFactories instance is fetched and shared by the framework generator, the Mockito
      // scenario and the Nx generator.
      final SpringFactories factories = session.getSpringProxy().getSpringFactories();
      fallbackTestGenerator.addSub(new SpringFrameworkGenerator(candidate, type, session, factories));
      for (final AbstractScenarioSource test :
          mockitoScenariosToAdd(candidate, type, session, factories)) {
        fallbackTestGenerator.addSubWithPolicy(test, IncompletenessPolicy.DISCARD_REASON);
      }

      // Unlike the first generator, the Nx generator also receives the session's Spring proxy
      // itself.
      fallbackTestGenerator.addSub(
          new SpringFrameworkNxGenerator(
              candidate, type, session, factories, session.getSpringProxy()));
      fallbackTestGenerator.addSubWithPolicy(
          new SimpleScenario(candidate, type, session), IncompletenessPolicy.DISCARD_REASON);
      return fallbackTestGenerator;
    }
  },

  /**
   * Creates a Spring controller scenario, also without integration tests when they are enabled,
   * falling back to a simple scenario.
   */
  SPRING_FRAMEWORK_CONTROLLER {
    @Override
    public final List<AbstractScenarioSource> makeScenarios(
        Class<?> type, List<MethodIdentifier> candidates, FuzzTestSession session) {

      return candidates
          .stream()
          .map(constructor -> makeScenario(constructor, type, session))
          .collect(Collectors.toList());
    }

    private AbstractScenarioSource makeScenario(
        MethodIdentifier constructor, Class<?> type, FuzzTestSession session) {
      final FallbackTestGenerator fallbackTestGenerator =
          new FallbackTestGenerator(new MethodGroup(constructor), session.getConfiguration());
      // The feature flag is read once. With it on, the subs are an integration SpringScenario, a
      // non-integration one, then SimpleScenario. With it off, only the non-integration
      // SpringScenario and SimpleScenario are added.
      final boolean springIntegrationTests =
          session.getConfiguration().isEnabled(Feature.SPRING_INTEGRATION_TESTS);
      // The last argument is false here, whereas SPRING_BOOT_CONTROLLER passes true; that is the
      // only difference between the two strategies.
      fallbackTestGenerator.addSub(
          new SpringScenario(constructor, type, session, springIntegrationTests, false));
      if (springIntegrationTests) {
        fallbackTestGenerator.addSub(new SpringScenario(constructor, type, session, false, false));
      }
      // The final SimpleScenario uses KEEP_REASON, where SPRING_FRAMEWORK and CDI_FRAMEWORK use
      // DISCARD_REASON.
      fallbackTestGenerator.addSubWithPolicy(
          new SimpleScenario(constructor, type, session), IncompletenessPolicy.KEEP_REASON);
      return fallbackTestGenerator;
    }
  },

  /**
   * Creates a Spring Boot controller scenario, also without integration tests when they are
   * enabled, falling back to a simple scenario.
   */
  SPRING_BOOT_CONTROLLER {
    @Override
    public final List<AbstractScenarioSource> makeScenarios(
        Class<?> type, List<MethodIdentifier> candidates, FuzzTestSession session) {

      return candidates
          .stream()
          .map(constructor -> makeScenario(constructor, type, session))
          .collect(Collectors.toList());
    }

    private AbstractScenarioSource makeScenario(
        MethodIdentifier constructor, Class<?> type, FuzzTestSession session) {
      final FallbackTestGenerator fallbackTestGenerator =
          new FallbackTestGenerator(new MethodGroup(constructor), session.getConfiguration());
      final boolean springIntegrationTests =
          session.getConfiguration().isEnabled(Feature.SPRING_INTEGRATION_TESTS);
      // Same layout as SPRING_FRAMEWORK_CONTROLLER, but with true as the last SpringScenario
      // argument.
      fallbackTestGenerator.addSub(
          new SpringScenario(constructor, type, session, springIntegrationTests, true));
      if (springIntegrationTests) {
        fallbackTestGenerator.addSub(new SpringScenario(constructor, type, session, false, true));
      }
      fallbackTestGenerator.addSubWithPolicy(
          new SimpleScenario(constructor, type, session), IncompletenessPolicy.KEEP_REASON);
      return fallbackTestGenerator;
    }
  },

  /** Creates a repository proxy scenario for a Spring repository. */
  SPRING_REPOSITORY {
    @Override
    public final List<AbstractScenarioSource> makeScenarios(
        Class<?> type, List<MethodIdentifier> candidates, FuzzTestSession session) {

      return candidates
          .stream()
          .map(constructor -> makeScenario(constructor, type, session))
          .collect(Collectors.toList());
    }

    private AbstractScenarioSource makeScenario(
        MethodIdentifier constructor, Class<?> type, FuzzTestSession session) {
      final FallbackTestGenerator fallbackTestGenerator =
          new FallbackTestGenerator(new MethodGroup(constructor), session.getConfiguration());
      final boolean springIntegrationTests =
          session.getConfiguration().isEnabled(Feature.SPRING_INTEGRATION_TESTS);
      // Each SpringLiteProxyGenerator gets its own new RepositoryProxySupport, so the integration
      // and non-integration subs share no support object.
      fallbackTestGenerator.addSub(
          new SpringLiteProxyGenerator(constructor, type, session, springIntegrationTests, new RepositoryProxySupport()));
      if (springIntegrationTests) {
        // Added only when integration tests are on. The false argument makes this the
        // non-integration variant, so the flag-off case still gets one lite proxy sub.
        fallbackTestGenerator.addSub(
            new SpringLiteProxyGenerator(constructor, type, session, false, new RepositoryProxySupport()));
      }
      fallbackTestGenerator.addSubWithPolicy(
          new SimpleScenario(constructor, type, session), IncompletenessPolicy.KEEP_REASON);
      return fallbackTestGenerator;
    }
  },

  /** Creates a Spring component scenario, falling back to a simple scenario. */
  SPRING_COMPONENT {
    @Override
    public final List<AbstractScenarioSource> makeScenarios(
        Class<?> type, List<MethodIdentifier> candidates, FuzzTestSession session) {

      return candidates
          .stream()
          .map(constructor -> makeScenario(constructor, type, session))
          .collect(Collectors.toList());
    }

    private AbstractScenarioSource makeScenario(
        MethodIdentifier constructor, Class<?> type, FuzzTestSession session) {
      final FallbackTestGenerator fallbackTestGenerator =
          new FallbackTestGenerator(new MethodGroup(constructor), session.getConfiguration());
      final boolean springIntegrationTests =
          session.getConfiguration().isEnabled(Feature.SPRING_INTEGRATION_TESTS);
      // The first sub follows the integration-test flag. The extra non-integration sub below is
      // added only when the flag is on, so that variant is always present.
      fallbackTestGenerator.addSub(
          new SpringMockScenario(constructor, type, session, springIntegrationTests));
      if (springIntegrationTests) {
        fallbackTestGenerator.addSub(
            new SpringMockScenario(constructor, type, session, false));
      }
      fallbackTestGenerator.addSubWithPolicy(
          new SimpleScenario(constructor, type, session), IncompletenessPolicy.KEEP_REASON);
      return fallbackTestGenerator;
    }
  },

  /**
   * Creates a validator scenario per candidate, with a mocking fallback when mocking is enabled.
   */
  VALIDATOR {
    @Override
    public final List<AbstractScenarioSource> makeScenarios(
        Class<?> type, List<MethodIdentifier> candidates, FuzzTestSession session) {
      // One source per candidate, built by scenarioWithMocksAsFallback.
      return candidates
          .stream()
          .map(candidate -> makeScenario(candidate, type, session))
          .collect(Collectors.toList());
    }

    private AbstractScenarioSource makeScenario(
        MethodIdentifier candidate, Class<?> type, FuzzTestSession session) {
      // Each supplier call builds a new ValidatorGenerator, so a fallback, when made, holds two
      // distinct generators for the same candidate.
      return scenarioWithMocksAsFallback(
          () -> new ValidatorGenerator(candidate, type, session),
          session.getConfiguration().isEnabled(Feature.MOCKING),
          session.getConfiguration());
    }
  },

  /**
   * Reports each trivial constructor through a failing scenario carrying a
   * {@link TrivialConstructorMessage}.
   */
  TRIVIAL_CONSTRUCTOR {
    @Override
    public final List<AbstractScenarioSource> makeScenarios(
        Class<?> type, List<MethodIdentifier> candidates, FuzzTestSession session) {
      // type is not passed on: the failing source is built only from the candidate.
      return candidates
          .stream()
          .map(candidate -> makeScenario(candidate, session))
          .collect(Collectors.toList());
    }

    private AbstractScenarioSource makeScenario(MethodIdentifier candidate, FuzzTestSession session) {
      // A new message object is made for each candidate; session is accepted but not used in
      // building the source.
      return new FailingFuzzHandler(new MethodGroup(candidate), new TrivialConstructorMessage());
    }
  },

  /** Creates a Spring reactive controller scenario, falling back to a simple scenario. */
  SPRING_REACTIVE_CONTROLLER {
    @Override
    public final List<AbstractScenarioSource> makeScenarios(
        Class<?> type, List<MethodIdentifier> candidates, FuzzTestSession session) {

      return candidates
          .stream()
          .map(constructor -> makeScenario(constructor, type, session))
          .collect(Collectors.toList());
    }

    private AbstractScenarioSource makeScenario(
        MethodIdentifier constructor, Class<?> type, FuzzTestSession session) {
      final FallbackTestGenerator fallbackTestGenerator =
          new FallbackTestGenerator(new MethodGroup(constructor), session.getConfiguration());
      // Only two subs are added, and the integration-test feature flag is not consulted, unlike
      // the other Spring controller strategies.
      fallbackTestGenerator.addSub(new SpringReactiveGenerator(constructor, type, session));
      fallbackTestGenerator.addSubWithPolicy(
          new SimpleScenario(constructor, type, session), IncompletenessPolicy.KEEP_REASON);
      return fallbackTestGenerator;
    }
  },

  /**
   * Creates a Kafka producer scenario with Spring support.
   */
  KAFKA_PRODUCER_WITH_SPRING {
    @Override
    public final List<AbstractScenarioSource> makeScenarios(
            Class<?> type, List<MethodIdentifier> candidates, FuzzTestSession session) {
      return candidates
              .stream()
              .map(candidate -> makeScenario(candidate, type, session))
              .collect(Collectors.toList());
    }

    private AbstractScenarioSource makeScenario(MethodIdentifier candidate, Class<?> type, FuzzTestSession session) {
      // The final argument is true here and false in KAFKA_PRODUCER_WITHOUT_SPRING; the two
      // strategies differ only in that argument.
      return new KafkaProducerHandler(candidate, type, session, true);
    }

  },

  /**
   * Creates a Kafka producer scenario without Spring support.
   */
  KAFKA_PRODUCER_WITHOUT_SPRING {
    @Override
    public final List<AbstractScenarioSource> makeScenarios(
            Class<?> type, List<MethodIdentifier> candidates, FuzzTestSession session) {
      return candidates
              .stream()
              .map(candidate -> makeScenario(candidate, type, session))
              .collect(Collectors.toList());
    }

    private AbstractScenarioSource makeScenario(MethodIdentifier candidate, Class<?> type, FuzzTestSession session) {
      // Same per-candidate mapping as the Spring variant, with the last KafkaProducerHandler
      // argument set to false.
      return new KafkaProducerHandler(candidate, type, session, false);
    }

  },

  /**
   * Creates a Kafka consumer scenario per candidate.
   */
  KAFKA_CONSUMER {
    @Override
    public final List<AbstractScenarioSource> makeScenarios(
            Class<?> type, List<MethodIdentifier> candidates, FuzzTestSession session) {
      return candidates
              .stream()
              .map(candidate -> makeScenario(candidate, type, session))
              .collect(Collectors.toList());
    }

    private AbstractScenarioSource makeScenario(MethodIdentifier candidate, Class<?> type,
                                                FuzzTestSession session) {
      // Each candidate gets its own handler, with no fallback and no mocking variant.
      return new KafkaConsumerHandler(candidate, type, session);
    }
  };

  /**
   * Makes the scenarios for the given candidates.
   *
   * @param type the class under test, may be null
   * @param candidates the candidates to generate scenarios with
   * @param session the session to use for creating scenarios
   * @return the scenarios made
   */
  public abstract List<AbstractScenarioSource> makeScenarios(
      @Nullable Class<?> type, List<MethodIdentifier> candidates, FuzzTestSession session);

  /**
   * Flags the scenario and, when mocking is enabled, wraps it in a fallback together with a
   * second scenario from the same supplier.
   */
  @CallsUserCodeUnprotected
  static AbstractScenarioSource scenarioWithMocksAsFallback(
      Supplier<ExecutableSource> creator, boolean mockingEnabled, Configuration configuration) {
    // The first instance is always built and marked flagged. When mocking is off, it is returned
    // on its own and the supplier is called only once.
    final ExecutableSource without = creator.get();
    without.markFlagged(true);
    if (!mockingEnabled) {
      return without;
    }
    // The fallback's group is taken from the first instance's targets. The second instance, from
    // another supplier call, is added after it and is not marked flagged here.
    final FallbackTestGenerator failoverScenario =
        new FallbackTestGenerator(without.getTargets(), configuration);
    failoverScenario.addSub(without);
    failoverScenario.addSub(creator.get());
    return failoverScenario;
  }

  /**
   * Returns a {@link MockFactory} scenario when the Mockito dependency is applicable, otherwise an
   * empty list.
   */
  @DoesNotCallUserCode
  static List<AbstractScenarioSource> mockitoScenariosToAdd(
      MethodIdentifier constructor,
      Class<?> type,
      FuzzTestSession session,
      SpringFactories springFactories) {
    // A new DependencyDetectors is made on each call. The result is a list so callers can loop
    // over zero or one MockFactory without checking for null.
    if (session.isApplicable(new DependencyDetectors().mockitoCore())) {
      return Collections.<AbstractScenarioSource>singletonList(
          new MockFactory(constructor, type, session, springFactories, session.getSpringProxy()));
    }
    return Collections.emptyList();
  }
}
