/*
 * Chooses the ScenarioStrategy under which a method is tested. classify runs its checks in a fixed
 * order and returns at the first match: generated record methods, equals and hashCode, Kafka
 * producer send and consumer poll, builder and trivial cases driven by the method index's
 * testability verdict, all-out assert methods, then Spring, CDI and round-trip pairs, and finally
 * NON_SPRING. Spring classification is gated by the caller's flag and by Spring core being
 * present, and it runs under a timeout. It tries the controller, validator, repository and
 * component checks in that order. Missing repository dependencies are reported by throwing
 * BaseException.
 */
package com.zalviren.fuzztest.generator.classify;

import static com.zalviren.fuzztest.generator.classify.ScenarioStrategy.*;

import com.zalviren.cover.analysis.assertion.AllOutAssertDetector;
import com.zalviren.cover.spring.SpringTypeMatcher;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.detectors.DependencyDetectors;
import com.zalviren.cover.commons.config.SpringTypeConfiguration;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.sandbox.loader.SandboxClassLoader;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.environment.MissingDatabaseImplementationMessage;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.message.limitation.TimeoutInArrangeOrActSectionMessage;
import com.zalviren.cover.message.testability.ShouldBeTestedMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.sandbox.execution.SafeTimedExecutor;
import com.zalviren.cover.sandbox.execution.WrapExceptionsInBaseException;
import com.zalviren.fuzztest.generator.RoundTripPairs;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.code.ast.TirTypeVariable;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;

/**
 * Work out how to test a given method. (Based on annotations, types, etc.)
 */
public class ScenarioClassifier {

    private static final Logger logger =
            LoggerFactory.getLogger(
                    ScenarioClassifier.class);

    /**
     * Loader through which method identifiers become classes and executables for every check.
     */
    private final SandboxClassLoader userClassLoader;

    /**
     * Its has* answers pick between Boot and plain Framework strategies, gate the reactive
     * controller case, and decide which dependencies are reported as missing. It is built over the
     * given detectors and the user class loader.
     */
    private com.zalviren.fuzztest.generator.dependency.DependencyProbe springInfo;

    /**
     * Tests classes for configuration, component, controller, repository, validator and excluded
     * status.
     */
    private final SpringTypeMatcher springTypes;

    private final Classpath classpath;

    /**
     * Method index consulted for record-method detection, signature matching and testability
     * verdicts.
     */
    private final MethodIndex methodTestability;

    @DoesNotCallUserCode
    public ScenarioClassifier(
            SpringTypeConfiguration options,
            Classpath classpath,
            DependencyDetectors dependencyDetectors,
            SandboxClassLoader userClassLoader,
            MethodIndex methodTestability) {
        this.springTypes = new SpringTypeMatcher(
                options);
        this.classpath = classpath;
        this.userClassLoader = userClassLoader;
        this.methodTestability = methodTestability;
        this.springInfo = new com.zalviren.fuzztest.generator.dependency.DependencyChecker(
                dependencyDetectors,
                userClassLoader);
    }

    /**
     * Work out what category of scenario this method is best tested under.
     *
     * @param testedClass context for the user code
     * @param contextClass          test context for method, or null if not
     *                              known or a default
     * @param method                method to classify
     * @return appropriate scenario strategy
     */
    @CallsUserCodeUnprotected
    public final ScenarioStrategy classify(
            Class<?> testedClass,
            @Nullable Class<?> contextClass,
            MethodIdentifier method,
            boolean springTestsEnabled) {
        // Check for record style methods first.
        if (methodTestability.isGeneratedRecordMethod(method)) {
            // This check runs before equals and hashCode, so a method the index reports as
            // record-generated gets this strategy even if it is equals or hashCode.
            return GENERATED_RECORD_METHODS;
        }

        // equals and hashCode methods
        if (NameAndDescriptor.EQUALS.test(method) ||
                NameAndDescriptor.HASH_CODE.test(method)) {
            return EQUALS_AND_HASHCODE;
        }

        // Matches the one-argument and two-argument (with Callback) send overloads of the Kafka
        // Producer interface, as judged by the method index.
        if (methodTestability.matches(
                method,
                MethodIdentifier.of(
                        "org.apache.kafka.clients.producer.Producer",
                                "send",
                                "(Lorg/apache/kafka/clients/producer/ProducerRecord;)Ljava/util/concurrent/Future;")) ||
                methodTestability.matches(
                        method,
                        MethodIdentifier.of(
                                "org.apache.kafka.clients.producer.Producer",
                                        "send",
                                        "(Lorg/apache/kafka/clients/producer/ProducerRecord;Lorg/apache/kafka/clients/producer/Callback;)Ljava/util/concurrent/Future;"))) {
            // Runs the full Spring classification only to learn whether any Spring strategy
            // applies; the strategy it finds is discarded and only its presence picks between the
            // two Kafka producer strategies.
            return spring(
                            testedClass,
                            contextClass,
                            method,
                            springTestsEnabled)
                    .isPresent()
                            ? KAFKA_PRODUCER_WITH_SPRING
                            : KAFKA_PRODUCER_WITHOUT_SPRING;
        }

        // Both poll overloads, taking a Duration or a long, map to a single strategy with no
        // Spring check.
        if (methodTestability.matches(
                method,
                MethodIdentifier.of(
                        "org.apache.kafka.clients.consumer.Consumer",
                                "poll",
                                "(Ljava/time/Duration;)Lorg/apache/kafka/clients/consumer/ConsumerRecords;")) ||
                methodTestability.matches(
                        method,
                        MethodIdentifier.of(
                                "org.apache.kafka.clients.consumer.Consumer",
                                        "poll",
                                        "(J)Lorg/apache/kafka/clients/consumer/ConsumerRecords;"))) {
            return KAFKA_CONSUMER;
        }

        Class<?> methodDeclaringClass =
                method.getClass(
                        userClassLoader);
        // This branch is empty: a constructor of a configuration, component or controller class
        // skips every later check and falls through to the TRIVIAL_CONSTRUCTOR return at the end
        // of the method.
        if (method
                .isConstructor() &&
                (springTypes
                        .isConfiguration(
                                methodDeclaringClass) ||
                        springTypes
                                .isComponent(
                                        methodDeclaringClass) ||
                        springTypes
                                .isController(
                                        methodDeclaringClass))) {
            // constructors of Spring classes are treated as trivial
        } else if (((method
                .toExecutable(userClassLoader)) instanceof Method) && Modifier
                .isStatic(
                        (method
                                .toExecutable(userClassLoader)).getModifiers())
                && method.methodName
                .equals("builder")
                && isNotValuableToTest(
                        method)) {
            // Reached for a static method named builder that the index marks as not valuable to
            // test.
            return TRIVIAL_CONSTRUCTOR;
        } else if (ReflectionUtils
                .isBuildMethod(method)) {
            // isBuildMethod is tested before the testability verdict, so a build method becomes
            // BUILDER even when it is valuable to test.
            return BUILDER;
        } else if (isNotValuableToTest(
                        method)
                && hasBuilderMethod(
                        method
                                .getClass(
                                        userClassLoader))) {
            // A not-valuable method whose declaring class has a build method is also routed to
            // BUILDER rather than TRIVIAL.
            return BUILDER;
        } else if (isNotValuableToTest(
                method)) {
            // The remaining not-valuable methods.
            return TRIVIAL;
        } else if (AllOutAssertDetector.matches(
                method,
                userClassLoader)) {
            return ALL_OUT_ASSERT_SCENARIO;
        } else {
            // Spring strategies are considered only after all the non-Spring shortcuts above, and
            // they win over the CDI and round-trip checks below.
            Optional<ScenarioStrategy> springScenario =
                    spring(
                            testedClass,
                            contextClass,
                            method,
                            springTestsEnabled);
            if (springScenario
                    .isPresent()) {
                return springScenario
                        .get();
            }

            // Check for CDI annotated class
            ArrayList<Annotation> all = new ArrayList<>();
            // Only the tested class's annotations are read, not those of contextClass or of the
            // method. Any annotation from the javax.inject or jakarta.inject packages selects
            // CDI_FRAMEWORK.
            all.addAll(ClassUtils.getAnnotations(testedClass));
            if (all.stream()
                    .anyMatch(
                            fd -> fd
                                    .annotationType()
                                    .getName()
                                    .startsWith(
                                            "javax.inject") ||
                                  fd
                                          .annotationType()
                                          .getName()
                                          .startsWith(
                                                  "jakarta.inject"))) {
                return CDI_FRAMEWORK;
            }

            // Methods recognised by RoundTripPairs get ENCODE_AND_DECODE; everything else defaults
            // to NON_SPRING.
            if (RoundTripPairs
                    .isRoundTripMethod(
                            method)) {
                return ENCODE_AND_DECODE;
            }
            return NON_SPRING;
        }

        // Reached only from the empty Spring-constructor branch, since every other branch returns.
        return TRIVIAL_CONSTRUCTOR;
    }

    /**
     * Work out if we want to generate a Spring test for this method. (Based on annotations, types, etc.)
     *
     * @param testedClass the class we're testing
     * @param executable a possible Spring method
     * @return spring scenario strategy
     */
    @CallsUserCodeUnprotected
    private Optional<ScenarioStrategy> spring(
            Class<?> testedClass,
            @Nullable Class<?> contextClass,
            MethodIdentifier executable,
            boolean springTestsEnabled) {
        // With Spring tests disabled, no Spring strategy is returned, which also makes the Kafka
        // producer case choose KAFKA_PRODUCER_WITHOUT_SPRING.
        if (!springTestsEnabled) {
            return Optional
                    .empty();
        }

        Executable exe =
                executable
                        .toExecutable(userClassLoader);
        // The context class, when given, becomes the receiver type; otherwise the tested class
        // does. For example, a method with context Impl is classified against Impl, not against
        // its tested superclass.
        Class<?> entry =
                (contextClass != null) ? contextClass : testedClass;
        if (entry
                .isArray()) {
            // This is thrown before the try block below, so it reaches the caller unchanged.
            throw new IllegalArgumentException(
                    "Class arguments should not be array classes");
        }

        com.zalviren.tir.term.executable.Term tirClass =
                TypeFactory.forClass(
                        entry,
                        false);
        // Type variables declared by the executable
        final List<TirTypeVariable> typeParameters =
                Arrays.stream(exe
                                .getTypeParameters())
                        .map(
                                TirTypeVariable::new)
                        .collect(
                                Collectors.toList());

        // Guard against classification taking too long.
        try {
            // Runs classifySpring on an invocation of the executable with that receiver and the
            // executable's own type variables, with errors arriving wrapped as BaseException.
            return SafeTimedExecutor.run(
                    /* timeout */ 20000,
                    () -> classifySpring(
                            ExecutableInvocation.of(
                                    exe,
                                    tirClass,
                                    typeParameters)),
                    WrapExceptionsInBaseException::run,
                    Optional.empty());
        } catch (final BaseException ex) {
            // A timeout yields no Spring strategy rather than a failure. Every other
            // BaseException, including the missing-dependency reports from the repository check,
            // is rethrown.
            if (ex.getBaseMessage() instanceof TimeoutInArrangeOrActSectionMessage) {
                return Optional
                        .empty();
            }
            throw ex;
        }
    }

    /**
     * Work out if we want to generate a Spring test for this executable invocation. (Based on annotations, types, etc.)
     *
     * @param invocation an invocation of a Spring method.
     * @return Spring scenario strategy
     */
    private Optional<ScenarioStrategy> classifySpring(
            final ExecutableInvocation invocation) {

        // Without Spring core, none of the Spring checks is attempted.
        if (!springInfo.hasSpringCore()) {
            return Optional
                    .empty();
        }

        // Classes the matcher excludes never receive a Spring strategy.
        if (springTypes
                .isExcluded(
                        invocation
                                .getExecutable()
                                .getDeclaringClass())) {
            return Optional
                    .empty();
        }

        // Order matters: a method declared in a controller class is settled by the controller
        // check before the validator, repository and component checks are reached.
        final List<Function<ExecutableInvocation, Optional<ScenarioStrategy>>> checks =
                Arrays.asList(
                        this
                                ::classifySpringController,
                        this
                                ::classifySpringValidator,
                        this
                                ::classifySpringRepository,
                        this
                                ::springComponentOrFramework);

        // Returns the first non-empty result, or empty when none of the four checks applies.
        for (final Function<ExecutableInvocation, Optional<ScenarioStrategy>> check : checks) {
            Optional<ScenarioStrategy> result =
                    check
                            .apply(
                                    invocation);
            if (result
                    .isPresent()) {
                return result;
            }
        }

        return Optional
                .empty();
    }

    /**
     * Finds a Spring component or framework invoked method.
     *
     * @param invocation an invocation of an executable.
     * @return An optional containing the strategy, or empty if it doesn't apply.
     */
    @VisibleForTesting
    public Optional<ScenarioStrategy> springComponentOrFramework(
            final ExecutableInvocation invocation) {
        // The receiver type is read as a ClassType to obtain its raw class.
        final Class<?> receiverClass =
                ((ClassType) invocation
                        .getReceiverType())
                        .getRawClass();
        // Either suffices: the declaring class or the receiver class is a component.
        if (!springTypes
                .isComponent(
                        invocation
                                .getExecutable()
                                .getDeclaringClass())
                && !springTypes
                .isComponent(
                        receiverClass)) {
            // This is not a use of a Spring component.
            return Optional
                    .empty();
        }

        // With Spring Boot present the result is SPRING_COMPONENT; otherwise it is
        // SPRING_FRAMEWORK.
        return Optional
                .of(
                        springInfo
                                .hasSpringBoot()
                                ? SPRING_COMPONENT
                                : SPRING_FRAMEWORK);
    }

    /**
     * Finds controller methods and classifies them as {@link ScenarioStrategy#SPRING_BOOT_CONTROLLER}, {@link
     * ScenarioStrategy#SPRING_FRAMEWORK_CONTROLLER} or {@link ScenarioStrategy#SPRING_REACTIVE_CONTROLLER}
     *
     * @param invocation an invocation of an executable, the method may or may not be in a controller
     *     class.
     * @return An optional containing the strategy, or empty if it doesn't apply.
     */
    private Optional<ScenarioStrategy> classifySpringController(
            final ExecutableInvocation invocation) {
        Class<?> declaringClass =
                invocation
                        .getExecutable()
                        .getDeclaringClass();
        // Only methods whose declaring class is a controller qualify; the receiver is consulted
        // afterwards.
        if (!springTypes
                .isController(
                        declaringClass)) {
            return Optional
                    .empty();
        }
        final Class<?> receiverClass =
                ((ClassType) invocation
                        .getReceiverType())
                        .getRawClass();
        // A method of a controller class that the matcher does not accept as a controller method
        // for this receiver is tested as a plain component.
        if (!springTypes
                .isControllerMethod(
                        receiverClass,
                        invocation
                        .getExecutable())) {
            // This is a use of a Spring component
            return Optional
                    .of(
                            SPRING_COMPONENT);
        }

        // reactive types in the invocation need a reactive solution
        if (invocation
                .getArgumentTypes()
                .anyMatch(
                        type -> type.runtimeClass()
                                .map(ScenarioClassifier::isReactiveClass)
                                .orElse(false))) {
            // Only argument types are examined. All four reactive-related libraries must be
            // present; if any is missing, the method falls through to the ordinary controller
            // strategies below.
            if (springInfo
                    .hasSpringTestAutoconfigure() &&
                    springInfo
                            .hasReactiveTest() &&
                    springInfo
                            .hasReactiveWeb() &&
                    springInfo
                            .hasReactiveStreams()) {
                // handle as a reactive rest controller
                return Optional
                        .of(
                                SPRING_REACTIVE_CONTROLLER);
            }
        }

        // With Spring Boot present the result is SPRING_BOOT_CONTROLLER; otherwise it is
        // SPRING_FRAMEWORK_CONTROLLER.
        return Optional
                .of(
                        springInfo
                                .hasSpringBoot()
                                ? SPRING_BOOT_CONTROLLER : SPRING_FRAMEWORK_CONTROLLER);
    }

    /**
     * Classifies calls whose receiver is a Spring repository. With Spring Boot it requires test
     * autoconfigure and Hibernate core, then at least one of HSQLDB, H2 or Derby; without Boot it
     * returns SPRING_FRAMEWORK. Unmet requirements are thrown as BaseException, which spring
     * rethrows to classify's caller.
     */
    private Optional<ScenarioStrategy> classifySpringRepository(
            final ExecutableInvocation invocation) {
        final Class<?> receiverClass =
                ((ClassType) invocation
                        .getReceiverType())
                        .getRawClass();
        // Decided by the receiver's raw class, unlike the validator and controller checks, which
        // look at the declaring class first.
        final boolean appliesToSpring =
                springTypes
                        .isRepository(
                                receiverClass);
        if (appliesToSpring) {
            if (springInfo
                    .hasSpringBoot()) {
                final List<Dependency> missingDependencies =
                        new ArrayList<>();
                if (!springInfo
                        .hasSpringTestAutoconfigure()) {
                    missingDependencies
                            .add(
                                    CommonsDefaults
                                            .SPRING_BOOT_TEST_AUTOCONFIGURE_RECOMMENDED_DEPENDENCY);
                }
                if (!springInfo
                        .hasHibernateCore()) {
                    missingDependencies
                            .add(
                                    CommonsDefaults
                                            .HIBERNATE_CORE_RECOMMENDED_DEPENDENCY);
                }
                // Both missing dependencies are collected before throwing, so a project lacking
                // both gets a single Maven message listing both.
                if (!missingDependencies
                        .isEmpty()) {
                    throw new BaseException(
                            new MissingDependencyMessage(
                                    BuildTool.MAVEN,
                                    missingDependencies));
                }

                // Any one embedded database suffices; the message lists all three options.
                if (!springInfo
                        .hasHsqldb() &&
                        !springInfo
                                .hasH2() &&
                        !springInfo
                                .hasDerby()) {
                    throw new BaseException(
                            new MissingDatabaseImplementationMessage(
                                    Arrays.asList(
                                            CommonsDefaults
                                                    .HSQLDB_RECOMMENDED_DEPENDENCY,
                                            CommonsDefaults
                                                    .H2_RECOMMENDED_DEPENDENCY,
                                            CommonsDefaults
                                                    .DERBY_RECOMMENDED_DEPENDENCY)));
                }

                return Optional
                        .of(
                                SPRING_REPOSITORY);
            } else {
                return Optional
                        .of(
                                SPRING_FRAMEWORK);
            }
        }

        return Optional
                .empty();
    }

    /**
     * Finds and classifies the spring validator methods.
     *
     * @param invocation an invocation of an executable, the method may or may not be a validator.
     * @return An optional containing the strategy, or empty if it doesn't apply.
     */
    private Optional<ScenarioStrategy> classifySpringValidator(
            final ExecutableInvocation invocation) {
        // Decided by the declaring class: Boot gives VALIDATOR, otherwise SPRING_FRAMEWORK.
        if (springTypes
                .isValidator(
                        invocation
                                .getExecutable()
                                .getDeclaringClass())) {
            return Optional
                    .of(
                            springInfo
                                    .hasSpringBoot()
                                    ? VALIDATOR
                                    : SPRING_FRAMEWORK);
        }

        return Optional
                .empty();
    }

    /**
     * Check that this class has a builder method.
     *
     * @param fromClass type to look for builder in
     * @return true if there is a builder method
     */
    @DoesNotCallUserCode
    private static boolean hasBuilderMethod(
            Class<?> fromClass) {
        // True when any method identifier found for the class is accepted by isBuildMethod.
        try {
            return MethodIdentifier
                    .findAll(
                            fromClass)
                    .stream()
                    .anyMatch(
                            ReflectionUtils
                                    ::isBuildMethod);
        } catch (IllegalArgumentException e) {
            // the methods of this class could not be listed
            return false;
        }
    }

    @DoesNotCallUserCode
    private boolean isNotValuableToTest(
            MethodIdentifier method) {
        // An absent verdict is replaced by a ShouldBeTestedMessage before its category is compared
        // with NOT_VALUABLE_TO_TEST, so only a recorded verdict in that category can make this
        // true.
        return methodTestability
                .getTestability(method)
                .orElse(
                        new ShouldBeTestedMessage())
                .category()
                .equals(
                        TestabilityMessage.Category.NOT_VALUABLE_TO_TEST);
    }

    /** A class of Reactor or of the Reactive Extensions (RxJava). */
    private static boolean isReactiveClass(final Class<?> type) {
        // Matched by package prefix, e.g. reactor.core.publisher.Mono matches and
        // io.reactivex.Flowable matches; used only on controller argument types.
        return type.getName().startsWith("reactor.core.")
                || type.getName().startsWith("io.reactivex.");
    }
}
