package com.zalviren.cover.generation;

import com.zalviren.analysis.AnalysisBackend;
import com.zalviren.combiner.engine.Combiner;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.ModuleDescriptor;
import com.zalviren.cover.commons.system.ComplianceLevel;
import com.zalviren.cover.verify.LazyTestRunner;
import com.zalviren.cover.logging.LogFiles;
import com.zalviren.cover.sandbox.loader.SandboxClassLoader;
import com.zalviren.intellij.plugin.combiner.PluginCombiner;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Wrapper around the configuration object that holds one particular test session information.
 */
public final class SessionContext implements AutoCloseable
{
    /** Configuration used for this generation session. */
    private Configuration configuration;

    /** Module targeted by this session. */
    private ModuleDescriptor module;

    /** Restricted set of methods this session is concerned with for the moment. */
    private List<MethodIdentifier> methods;

    /** Output location for this session. */
    private Path outputPath;

    /** Provider for test generation routines. */
    private LazyTestRunner generator;

    /** Analyzer service for this session. */
    private AnalysisBackend analyzerService;

    /** Logging abstraction for this session. */
    private LogFiles logger;

    /** Combiner for this session. */
    private Combiner combiner;

    /** Cache location for this session. */
    private Path cachedPath;

    /** Indicates if the run has finished or not. */
    private boolean finished;

    /** Custom classloader built from the configured classpath. */
    private SandboxClassLoader classLoader;

    /** The scenario of the dummy analysis engine that analyzes instead of the real one, if any. */
    @Nullable
    private String dummy;

    /**
     * Build a generation session with a set of configuration.
     *
     * @param configuration Configuration used for this generation task.
     */
    public SessionContext(Configuration configuration)
    {
        // Only the configuration and class loader are set here; the other fields stay null until
        // their setters run.
        this.configuration = configuration;
        // The loader is created eagerly from the configured classpath and released only by close.
        this.classLoader = new SandboxClassLoader(configuration.getClasspath());
    }

    /**
     * Access the configuration for the session context.
     *
     * @return The configuration defining this generation task.
     */
    public final Configuration getConfiguration()
    {
        return configuration;
    }

    /**
     * Determine if the analyzer service feature is enabled or not.
     *
     * @return True if the feature should be enabled.
     */
    public final boolean isAnalyzerServiceEnabled()
    {
        return configuration.isEnabled(Feature.ANALYZER_SERVICE);
    }

    public final boolean isFinished()
    {
        return finished;
    }

    /** Resets the finished flag; the argument is ignored. */
    public final void resetFinished(boolean done)
    {
        this.finished = false;
    }

    /**
     * Idle timeout configured for the analyzer service.
     *
     * @return Idle timeout of the analyzer service.
     */
    public final Duration getIdleTimeout()
    {
        return configuration.getAnalyzerServiceIdleTimeout();
    }

    /**
     * Access the class path consumed by the generation task.
     *
     * @return Classpath from the configuration.
     */
    public final Classpath getClasspath()
    {
        // Read from the configuration on each call; nothing is cached in this object.
        return configuration.getClasspath();
    }

    /**
     * System properties from the session context converted to command line arguments.
     *
     * @return Command line arguments to pass to a java process.
     */
    public final List<String> getSystemPropertyArgs()
    {
        // For example, key a and value b give -Da=b; values are not quoted, and order follows the
        // configuration's map.
        return configuration
                .getSystemProperties()
                .entrySet()
                .stream()
                .map(entry -> String.format("-D%s=%s", entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * User level environment variables defined for this context.
     *
     * @return Environment variables from the session context.
     */
    public final Map<String, String> getEnvironmentVariables()
    {
        return configuration.getEnvironmentVariables();
    }

    /**
     * Determine if the system environment variables should be included when running any external
     * process for this session.
     */
    public final boolean isSystemEnvironmentIncluded()
    {
        return configuration.isEnabled(Feature.INCLUDE_SYSTEM_ENVIRONMENT_VARIABLES);
    }

    /**
     * Working directory of the generation session.
     *
     * @return Working directory from the session context.
     */
    public final Path getWorkingDirectory()
    {
        return configuration.getWorkingDirectory();
    }

    /**
     * Obtain the compliance level as allowed by the session context.
     *
     * @return The compliance level from the configuration.
     */
    public final ComplianceLevel getComplianceLevel()
    {
        return configuration.getComplianceLevel();
    }

    /**
     * Get the main entry point for test generation.
     *
     * @return Abstraction providing test generation capabilities using the current scope.
     */
    public final LazyTestRunner getGenerator()
    {
        // Null until setGenerator is called.
        return generator;
    }

    /**
     * Set the generator object for this session.
     *
     * @param generator Abstraction providing test generation capabilities using the current scope.
     */
    public final void setGenerator(LazyTestRunner generator)
    {
        this.generator = generator;
    }

    /**
     * Get the output location for this session.
     *
     * @return Output path.
     */
    public final Path getOutputPath()
    {
        return outputPath;
    }

    /**
     * Set the output location for this session.
     *
     * @param outputPath Output path.
     */
    public final void setOutputPath(Path outputPath)
    {
        this.outputPath = outputPath;
    }

    /**
     * The list of methods targeted for generation.
     *
     * @return List of methods to generate coverage for.
     */
    public final List<MethodIdentifier> getMethods()
    {
        // Null until setMethods is called; the list is stored as given, so later changes to it are
        // seen here.
        return methods;
    }

    /**
     * Set the list of methods targeted for generation.
     *
     * @param methodId List of methods to generate coverage for.
     */
    public final void setMethods(List<MethodIdentifier> methodId)
    {
        // Replaces the reference; holders of the previous list keep seeing that list.
        this.methods = methodId;
    }

    /**
     * The target module being covered.
     *
     * @return Module targeted by this session.
     */
    public final ModuleDescriptor getModule()
    {
        return module;
    }

    /**
     * Set the target module for this session.
     *
     * @param module Descriptor of the module targeted by this session.
     */
    public final void setModule(ModuleDescriptor module)
    {
        this.module = module;
    }

    /**
     * Cache location for this session.
     *
     * @return Path to use to build caches.
     */
    public final Path getCachedPath()
    {
        return cachedPath;
    }

    /**
     * Set the cache location for this session.
     *
     * @param cachedPath Path to use to build caches, such as the classes of tests being verified.
     */
    public final void setCachedPath(Path cachedPath)
    {
        this.cachedPath = cachedPath;
    }

    /**
     * The directory where tests are output.
     *
     * @return Output location for tests on the file system.
     */
    public final Path getTestOutputDirectory()
    {
        return configuration.getTestOutputDirectory();
    }

    /**
     * Analyzer service to use for this context if any is configured.
     *
     * @return Proxy to the service being used.
     */
    public final AnalysisBackend getAnalyzerService()
    {
        return analyzerService;
    }

    /**
     * Set the index of the module's code for this session.
     *
     * @param analyzerService Index the session asks about the methods under test.
     */
    public final void setAnalyzerService(AnalysisBackend analyzerService)
    {
        this.analyzerService = analyzerService;
    }

    /**
     * The combiner for this session.
     *
     * @return Combiner of this session.
     */
    public final Combiner getCombiner()
    {
        return combiner;
    }

    /**
     * Set the combiner for this session.
     *
     * @param combiner Combiner to use in this session.
     */
    public final void setCombiner(PluginCombiner combiner)
    {
        // Accepts only PluginCombiner but exposes it through the general Combiner type.
        this.combiner = combiner;
    }

    public final boolean isVerificationDisabled()
    {
        // True when the VERIFICATION feature is off.
        return !configuration.isEnabled(Feature.VERIFICATION);
    }

    /**
     * Return the classloader built from the configured classpath.
     *
     * @return Class loader instance to be used for generation under scope.
     */
    public final ClassLoader getClassLoader()
    {
        // The same loader on every call; close() closes this instance.
        return classLoader;
    }

    @Override
    public final void close()
    {
        // Closes only the class loader; the generator, combiner and logger are not closed here.
        classLoader.close();
    }

    @Override
    public final String toString()
    {
        StringBuilder builder = new StringBuilder();
        String nl = System.lineSeparator();
        // Requires the module to be set; a null module throws NullPointerException here.
        builder.append("Module: ").append(module.name).append(nl);
        builder.append(configuration.toString());
        return builder.toString();
    }

    /**
     * The scenario of the dummy analysis engine for this session.
     *
     * @return The name of a {@code DummyAnalysisEngine.Scenario}, or null for the real engine.
     */
    @Nullable
    public final String getDummy()
    {
        return dummy;
    }

    /**
     * Set the scenario of the dummy analysis engine for this session.
     *
     * @param dummy The name of a {@code DummyAnalysisEngine.Scenario}, or null for the real engine.
     */
    public final void setDummy(@Nullable String dummy)
    {
        this.dummy = dummy;
    }

    /**
     * Retrieve a logger to use for logging to this session.
     *
     * @return the logger of this session.
     */
    public final LogFiles getLogger()
    {
        return logger;
    }

    /**
     * Set the logger to be used for reporting to this session.
     *
     * @param logger the logger to use to record activity under scope.
     */
    public final void setLogger(LogFiles logger)
    {
        this.logger = logger;
    }
}
