package com.zalviren.fuzztest.session;

import com.zalviren.cover.isolation.proxy.ProxyLoader;
import com.zalviren.index.IndexReaderFactory;
import com.zalviren.index.MethodIndex;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.CoverConfig;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.dependency.detectors.VersionDetector;
import com.zalviren.cover.commons.framework.TestFrameworkSetting;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.fuzztest.i18n.Messages;
import com.zalviren.cover.sandbox.loader.SandboxClassLoader;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.logging.Progress;
import com.zalviren.cover.ris.runtime.recording.TraceManager;
import com.zalviren.cover.ris.runtime.recording.TraceWriter;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.sandbox.execution.LimitationExceptionUtil;
import com.zalviren.cover.sandbox.execution.RefusingPolicy;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.zalviren.cover.sandbox.execution.UserCodeExecutionPolicy;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.cover.sandbox.execution.WorkerThread;
import com.zalviren.cover.sandbox.execution.WrapThrowableInBaseException;
import com.zalviren.cover.mockito.MockitoInjector;
import com.zalviren.cover.spring.SpringAwareTestFactory;
import com.zalviren.cover.spring.SpringDependencyInjectionFramework;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.fuzztest.engine.EmptyActions;
import com.zalviren.fuzztest.generation.ComponentRegistry;
import com.zalviren.fuzztest.generator.FailingFuzzHandler;
import com.zalviren.fuzztest.generator.FuzzTestPlanner;
import com.zalviren.fuzztest.generator.RepresentativeMethodGenerator;
import com.zalviren.fuzztest.generator.RoundTripPairs;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.tir.DependencyInjectionFramework;
import com.zalviren.tir.MethodSolver;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.replay.ReplayRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

/**
 * Owns the user classloader and the observer index for one run; close releases both. The scenario
 * solvers only exist after generateScenarios has passed its setup steps.
 */
@CallsUserCodeProtected
public class FuzzTestSession implements AutoCloseable {
    /**
     * Logger to use.
     */
    private static Logger logger = LoggerFactory.getLogger(FuzzTestSession.class);

    /**
     * Shared instance handed to every component registry.
     */
    private static final EmptyActions emptyActions = new EmptyActions();

    /**
     * The user-provided classloader.
     */
    private final SandboxClassLoader userClassLoader;

    /**
     * The index reader factory to use.
     */
    private IndexReaderFactory indexReaderFactory;

    /**
     * Index for observers.
     */
    private MethodIndex observerIndex;

    /**
     * Data container containing scenarios based on the generation options used to create the session.
     */
    private final ComponentRegistry componentRegistry;

    /**
     * Provides core utilities to start and stop the SpringApplication in the user classloader.
     */
    @Nullable
    private SpringProxy springProxy = null;

    /**
     * The writer to use.
     */
    @Nullable
    private TraceWriter traceWriter = null;

    /**
     * Maintained state between calls.
     */
    private RoundTripPairs state = new RoundTripPairs();

    /**
     * The available scenarios.
     */
    private List<MethodSolver> scenarios;

    /**
     * The active configuration for this run.
     */
    private final Configuration configuration;

    /**
     * Whether the session is initialising.
     */
    private boolean initialized = true;

    /**
     * Convenience method to find a scenario, using the supplied predicate.
     *
     * @param predicate The filter to select scenarios according to.
     * @return The selected scenario, if present.
     */
    @DoesNotCallUserCode
    public final Optional<MethodSolver> findScenario(final TypeResolver predicate) {
        // Returns the first solver that supports the resolver, so list order decides precedence.
        // The list is null until generateScenarios has created it.
        return this.scenarios.stream().filter(s -> s.accepts(predicate)).findFirst();
    }

    /**
     * Creates a new create session for the supplied configuration.
     *
     * @param configuration   Active configuration.
     * @param testSuiteFolder The folder for test suite input.
     * @return A new, configured FuzzTestSession.
     */
    @DoesNotCallUserCode
    public static FuzzTestSession create(
            final Configuration configuration,
            final String testSuiteFolder) {
        return new FuzzTestSession(configuration, testSuiteFolder);
    }

    /**
     * Creates a generation session for the supplied active configuration.
     * <p>
     * To initialise, we need to retrieve details of the project being analysed
     * and configure scenario builders and generators.
     */
    @DoesNotCallUserCode
    private FuzzTestSession(final Configuration configuration, final String testSuiteFolder) {
        this.configuration = configuration;

        final Classpath classpath = configuration.getClasspath();
        // Spring Boot devtools is left out of the user classloader when Spring is on the classpath.
        final Classpath inputClassPath = Arrays.stream(classpath.toUrls())
                .map(URL::getFile)
                .anyMatch(jar -> jar.contains("spring-core"))
                ? classpath.withFilteredPaths(p -> !p.toString().contains("spring-boot-devtools"))
                : classpath;
        // User code is loaded from the filtered classpath, while the index below is read from the
        // unfiltered one.
        this.userClassLoader = new SandboxClassLoader(inputClassPath);
        // With sandboxing on and its policy enforced, the defender refuses what the code under
        // test may not do; the session's close lifts it.
        if ((configuration.isEnabled(Feature.SANDBOXING) || CoverConfig.getInstance().isSandboxEnabled())
                && CoverConfig.getInstance().isSandboxPolicyEnforced()) {
            com.zalviren.cover.agent.defender.Runtime.setPolicy(RefusingPolicy.INSTANCE);
        }

        try {
            this.indexReaderFactory = IndexReaderFactory.create();
            // get() blocks until the index is read. Any failure, including interruption, is
            // rethrown as IllegalStateException, so no session is built without an index.
            this.observerIndex = this.indexReaderFactory.readIndex(testSuiteFolder, classpath, configuration.getObserverMethodSpecification()).get();
        } catch (InterruptedException | ExecutionException | IOException e) {
            close();
            throw new IllegalStateException("Failed to create index reader", e);
        }

        if (configuration.getTraceDirectory().isPresent()) {
            // A writer exists only when a trace directory is configured; otherwise getTraceWriter
            // returns null.
            try {
                this.traceWriter = new TraceWriter(
                        new TraceManager(configuration.getTraceDirectory().get()).createTrace().getTapePath());
            } catch (IOException e) {
                close();
                throw new UncheckedIOException(e);
            }
            this.traceWriter.getClass().getSimpleName();
            configuration.getTraceDirectory().get();
        }

        // Built last, because it needs both the user classloader and the observer index.
        this.componentRegistry = new ComponentRegistry(emptyActions, configuration, this.observerIndex, this.userClassLoader);
    }

    /**
     * Accessor method to get the available scenario solvers.
     *
     * @return The available scenario solvers.
     */
    @DoesNotCallUserCode
    public final List<MethodSolver> getScenarios() {
        // Null until generateScenarios reaches the point where the solvers are created.
        return this.scenarios;
    }

    /**
     * Accessor method to get details of the active configuration.
     *
     * @return The active configuration for this session.
     */
    @DoesNotCallUserCode
    public final Configuration getConfiguration() {
        return this.configuration;
    }

    /**
     * Accessor method to get details of fuzz tests registry.
     *
     * @return Registry which has all the fuzz tests.
     */
    @DoesNotCallUserCode
    public final ComponentRegistry getComponentRegistry() {
        return this.componentRegistry;
    }

    /**
     * Accessor method to get details of the Spring Lite framework.
     *
     * @return The Spring Lite instance in use.
     */
    @DoesNotCallUserCode
    public final SpringProxy getSpringProxy() {
        // Null unless loadSpringProxy has succeeded.
        return this.springProxy;
    }

    /**
     * Retrieves the user classloader.
     *
     * @return The user classloader.
     */
    @DoesNotCallUserCode
    public final SandboxClassLoader getUserClassLoader() {
        return this.userClassLoader;
    }

    /**
     * Gets the loaded index of observers.
     *
     * @return The observer index.
     */
    @DoesNotCallUserCode
    public final MethodIndex getObserverIndex() {
        return this.observerIndex;
    }

    /**
     * If configured, retrieves the writer for traces.
     *
     * @return The trace file writer or {@code null} if not configured.
     */
    @Nullable
    @DoesNotCallUserCode
    public final TraceWriter getTraceWriter() {
        return this.traceWriter;
    }

    /**
     * Gets an indication of whether this session is still initialising.
     *
     * @return {@code True} if still initialising, {@code false} if initialised.
     */
    @DoesNotCallUserCode
    public final boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Gets the state maintained between calls.
     *
     * @return The state maintained between calls.
     */
    @DoesNotCallUserCode
    public final RoundTripPairs getState() {
        return this.state;
    }

    /**
     * Entry point to the generator, returns the scenarios for the selected fuzz targets.
     *
     * @param selectedFuzzTargets The fuzz targets to generate.
     * @return The list of scenarios to build.
     */
    @CallsUserCodeProtected
    public final List<AbstractScenarioSource> generateScenarios(List<MethodIdentifier> selectedFuzzTargets) {
        StopWatch.createStarted();

        try {
            // The first pass only loads and logs the first target's class. A load failure becomes
            // a single RepresentativeMethodGenerator scenario instead of an exception.
            SafeExecutor.run(() -> {
                if (!selectedFuzzTargets.isEmpty()) {
                    // Only the first target's class name is loaded and inspected here.
                    final String topLevelClassName = selectedFuzzTargets.get(0).getClassName();
                    final Class fuzzTargetClass = callOnWorker(() -> {
                        try {
                            // Passing true runs the class's static initialisers under the user
                            // classloader. Any failure, including LinkageError, becomes a
                            // BaseException carrying a diagnosis and the security-manager
                            // violations.
                            return Class.forName(topLevelClassName, true, this.userClassLoader);
                        } catch (Exception | LinkageError exception) {
                            throw new BaseException(LimitationExceptionUtil.diagnoseClassLoadingException(exception,
                                    UserCodeSecurityManager.INSTANCE.getViolations()));
                        }
                    });
                    logger.debug("Class information:");
                    final List<Class<?>> interfaceClasses = ClassUtils.getInterfaces(fuzzTargetClass);
                    if (!interfaceClasses.isEmpty()) {
                        logger.debug("  Implements: {}", interfaceClasses
                                .stream()
                                .map(Class::toString)
                                .collect(Collectors.joining(", ")));
                    }
                    // getSuperclass returns null for interfaces, and Object as a parent is not
                    // logged.
                    Class<?> parent = fuzzTargetClass.getSuperclass();
                    if (parent != null && parent != Object.class) {
                        logger.debug("  Extends: {}", parent);
                    }
                    List<Annotation> annotations = ClassUtils.getAnnotations(fuzzTargetClass);
                    if (!annotations.isEmpty()) {
                        logger.debug("  Class annotations: {}",
                                annotations.stream()
                                        .map(Annotation::toString)
                                        .collect(Collectors.joining(", ")));
                    }
                    logger.debug("  Fields: {}", ClassUtils.getFields(fuzzTargetClass)
                            .stream()
                            .map(Field::toString)
                            .collect(Collectors.joining(", ")));
                    logger.debug("  Constructors: {}", ClassUtils.getConstructors(fuzzTargetClass)
                            .stream()
                            .map(Constructor::toString)
                            .collect(Collectors.joining(", ")));
                    logger.debug("  Methods: {}", ClassUtils.getMethods(fuzzTargetClass)
                            .stream()
                            .map(Method::toString)
                            .collect(Collectors.joining(", ")));
                }
                return null;
            }, WrapThrowableInBaseException::run, null);
        } catch (BaseException e) {
            // The loading failure's message is carried into the returned scenario.
            return Collections.singletonList(new RepresentativeMethodGenerator(
                    new MethodGroup(selectedFuzzTargets),
                    this.getUserClassLoader(),
                    this.getObserverIndex(),
                    e.getBaseMessage()));
        }
        try {
            // Second pass. An empty selection returns no scenarios here and also skipped the class
            // loading in the first pass.
            return SafeExecutor.run(() -> {
                // Cater for degenerate cases
                if (selectedFuzzTargets.isEmpty()) {
                    return Collections.emptyList();
                }

                Progress.report("Selecting scenarios");
                long softTimeout = this.configuration.getPerMethodTimeouts().getSoftTimeout().toMillis();
                // The classloader lock timeout is six soft timeouts, so a 10-second soft timeout
                // gives 60000 ms.
                WorkerThread.setClassLoaderLockTimeoutMillis(6L * softTimeout);

                callOnWorker(() -> {
                    try (UserCodeExecutionPolicy.RelaxPermissionsForByteBuddyInitialization ignored1 =
                                 new UserCodeExecutionPolicy.RelaxPermissionsForByteBuddyInitialization();
                         InputStream input = this.userClassLoader.getResourceAsStream(
                                 "mockito-extensions/org.mockito.plugins.MockMaker")) {
                        // The agent is installed only when the project selects Mockito's inline
                        // mock maker through this resource file.
                        if (input != null) {
                            String mockMakerTypeName = IOUtils.toString(input, StandardCharsets.UTF_8.name()).trim();
                            // The file's content, trimmed of surrounding whitespace, must equal one of the two names.
                            if ("mock-maker-inline".equals(mockMakerTypeName) ||
                                    "org.mockito.internal.creation.bytebuddy.InlineByteBuddyMockMaker".equals(mockMakerTypeName)) {
                                // Class.forName with one argument uses the loader of this class,
                                // not the user classloader; a missing agent class ends in the
                                // ignored reflection branch.
                                final Class<?> clazz = Class.forName("net.bytebuddy.agent.ByteBuddyAgent");
                                final Method install = clazz.getMethod("install");
                                install.invoke(null);
                            }
                        }
                    } catch (IllegalStateException e) {
                        // An IllegalStateException is logged as a warning, unlike reflection and
                        // I/O failures, which are ignored.
                        logger.warn(Messages.failed_to_initialise_byte_buddy, e);
                    } catch (ReflectiveOperationException | IOException ignored) {
                        // The ByteBuddy agent is optional; generation carries on without it.
                    }
                    return null;
                });

                callOnWorker(() -> {
                    // If Spring Lite cannot be loaded, springProxy stays null and generation
                    // carries on.
                    loadSpringProxy();
                    return null;
                });
                // SpringSolver comes first, so findScenario picks it over PlainSolver whenever
                // both support a resolver. Its suppliers read springProxy and the Mockito proxy
                // only when they are called, not now.
                final List<DependencyInjectionFramework> frameworks = Arrays.asList(
                        new SpringDependencyInjectionFramework(
                                () -> this.springProxy,
                                () -> ProxyLoader.forClassLoader(this.userClassLoader)
                                        .getMockitoProxy().orElse(null),
                                this.configuration.getMessageFormatter()),
                        new MockitoInjector(this.userClassLoader)
                );
                this.scenarios = Collections.unmodifiableList(frameworks);
                // The tests whose attribute one of them supports are replayed in its environment.
                ReplayRunner.setTestFactory(new SpringAwareTestFactory(
                        this.springProxy, frameworks, this.configuration.getMessageFormatter()));

                callOnWorker(() -> {
                    Optional<MockitoProxy> mockitoProxyOpt =
                            ProxyLoader.forClassLoader(this.userClassLoader).getMockitoProxy();
                    if (mockitoProxyOpt.isPresent()) {
                        @SuppressWarnings("unused")
                        boolean inlineLoaded = mockitoProxyOpt
                                .get()
                                .isInlineMockMakerLoaded();
                    }
                    return null;
                });

                // The planner receives this whole session, so the scenarios and proxies set above
                // must be in place before planning.
                FuzzTestPlanner planner = new FuzzTestPlanner(this);
                return planner.plan(selectedFuzzTargets);
            }, (e1, e2) -> WrapThrowableInBaseException.run(e1, e2), null);
        } catch (BaseException e) {
            // Any failure in this pass gives one failing scenario for the whole selection instead
            // of an exception.
            return Collections.singletonList(new FailingFuzzHandler(
                    new MethodGroup(selectedFuzzTargets),
                    e.getBaseMessage()));
        }
    }

    /**
     * Cleans up after generation is complete.
     */
    @Override
    @DoesNotCallUserCode
    public void close() {
        // The index factory is closed before the classloader. A failure to close the classloader
        // is swallowed.
        com.zalviren.cover.agent.defender.Runtime.makePermissive();
        // Also called by the constructor when it fails, before the index factory may exist.
        if (this.indexReaderFactory != null) {
            this.indexReaderFactory.close();
        }
        try {
            this.userClassLoader.close();
        } catch (UncheckedIOException e) {
            // A failure to close the user classloader is not reported.
        }
    }

    /**
     * Load Spring Lite from the user classloader.
     */
    @CallsUserCodeUnprotected
    private void loadSpringProxy() {
        // Only a successful load is kept; after a failure, the next call tries again.
        if (this.springProxy == null) {
            Progress.report("Loading Spring Lite proxy");
            try {
                this.springProxy = SpringProxy.create(this.userClassLoader);
            } catch (BaseException e) {
                // The proxy stays unset when Spring Lite cannot be loaded.
                e.getMessage();
            }
        }
    }

    /**
     * Convenience method to call back on the worker thread from
     * the session operation.
     *
     * @param action The action to run.
     * @param <T>    The type of the result returned from the call.
     * @return The result of performing the worker-thread call.
     */
    @CallsUserCodeProtected
    private <T> T callOnWorker(final Callable<T> action) {
        return WorkerThread.callWorkerThread(this.userClassLoader, action);
    }

    /**
     * Checks if a given dependency is compatible with the current configuration.
     * @param dependency The dependency to vet.
     * @return {@code true} if the provided dependency is compatible, {@code false} otherwise.
     */
    @DoesNotCallUserCode
    public final boolean isApplicable(VersionDetector dependency) {
        // Dependency requirements are checked only for JUnit Jupiter 5; for any other framework
        // every dependency is applicable.
        if (this.configuration.getTestFramework().equals(TestFrameworkSetting.JUnitJupiter5) &&
                !dependency.isPresent(this.userClassLoader)) {
            return false;
        }
        return true;
    }

    /**
     * Creates the Spring ApplicationContext for the supplied configuration type on the worker thread.
     *
     * @param configurationType The configuration type to use.
     * @return The newly created context.
     */
    private ApplicationContext getApplicationContext(final Class configurationType) {
        // The proxy is loaded here first if needed, so this works even before generateScenarios
        // has loaded it.
        return WorkerThread.callWorkerThread(this.userClassLoader, () -> {
            this.loadSpringProxy();
            return this.springProxy.makeContext(configurationType);
        });
    }
}
