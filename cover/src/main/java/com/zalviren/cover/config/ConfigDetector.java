package com.zalviren.cover.config;

import com.zalviren.cover.commons.command.CommandEnvironment;
import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.rules.InferenceEngine;
import com.zalviren.cover.detector.AbstractDetector;
import com.zalviren.cover.detection.DetectorBase;
import com.zalviren.cover.dependencyrules.RecommendationRule;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.detector.ProgressInfoMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Runs detectors and rules that collect settings, and builds a config from them with {@link #getConfig()}.
 *
 * @param <Config> The config type that this detector builds.
 */
public class ConfigDetector<Config> implements AutoCloseable {

    /**
     * Ordered from best to worst outcome, as returned by getStatus.
     */
    public enum Status {
        SUCCESS,
        WARNING,
        FAILURE
    }

    static {
        LoggerFactory.getLogger(ConfigDetector.class);
    }

    private final InferenceEngine<ProgressListener> engine;
    private final Facts settings = new Facts();
    private final ProgressListener listener;
    /**
     * LinkedHashMap keeps the order in which arguments first reported. A later report for the same
     * argument replaces its message but keeps its position.
     */
    private final Map<Fact<?>, BaseMessage> errors = new LinkedHashMap<>();
    private final Map<Fact<?>, BaseMessage> warnings = new LinkedHashMap<>();
    private final Function<Facts, Optional<Config>> configFactory;
    private final BiFunction<CommandEnvironment, Facts, Map<String, String>> valueFormatter;
    private final CommandEnvironment environment;

    /**
     * Constructs an ConfigDetector.
     *
     * @param environment The command environment.
     * @param detectors The detectors to collect data.
     * @param messages Further detectors passed to the detection engine.
     * @param recommenders The recommenders that turn the collected data into the config
     * @param progressListener The listener to observe the tasks
     * @param configFactory The factory to build the configuration.
     * @param valueFormatter A function to turn raw internal settings values into human-readable values.
     */
    ConfigDetector(
        CommandEnvironment environment,
        List<DetectorBase> detectors,
        List<AbstractDetector> messages,
        List<RecommendationRule> recommenders,
        ProgressListener progressListener,
        Function<Facts, Optional<Config>> configFactory,
        final BiFunction<CommandEnvironment, Facts, Map<String, String>> valueFormatter
    ) {
        this.environment = environment;
        // Records each error and warning in this detector's maps before forwarding it. getErrors,
        // getWarnings and getConfig depend on this.
        this.listener = new ProgressListener() {
            @Override
            public final void reportProgress(Fact<?> argument, ProgressInfoMessage progress) {
                progressListener.reportProgress(argument, progress);
            }

            @Override
            public final void reportDone(Fact<?> argument, ProgressInfoMessage progress) {
                progressListener.reportDone(argument, progress);
            }

            @Override
            public final void addError(Fact<?> target,
                                       Optional<BaseMessage> source,
                                       BaseMessage error) {
                errors.put(target, error);
                progressListener.addError(target, source, error);
            }

            @Override
            public final void addWarning(Fact<?> target,
                                         Optional<BaseMessage> source,
                                         BaseMessage warning) {
                warnings.put(target, warning);
                progressListener.addWarning(target, source, warning);
            }
        };

        // A raw List lets three unrelated element types share one list. The engine receives
        // detectors first, then messages, then recommenders.
        final List detectorsAndMessages = new ArrayList<>();
        detectorsAndMessages.addAll(detectors);
        detectorsAndMessages.addAll(messages);
        detectorsAndMessages.addAll(recommenders);
        this.engine = new InferenceEngine<>(
            environment.getMessageFormatter(),
            detectorsAndMessages,
            progressListener
        );
        this.configFactory = configFactory;
        this.valueFormatter = valueFormatter;
    }

    /** Performs the detection process. */
    public final void detect() {
        // Fills settings, errors and warnings. Getters called before this see only empty maps and
        // settings.
        engine.run(this.settings, this.listener);
    }

    /** Retrieves the config. */
    public final Optional<Config> getConfig() {
        // Any error suppresses the config even when the factory could build one. Warnings alone do
        // not block it.
        if (errors.isEmpty()) {
            return configFactory.apply(settings);
        }
        return Optional.empty();
    }

    /** Retrieves the map of values recorded during detection. */
    public final Facts getSettings() {
        return this.settings;
    }

    /** Retrieves a map of values recorded during detection _formatted_ with labels for output. */
    public final Map<String, String> getFormattedValues() {
        return this.valueFormatter.apply(this.environment, this.settings);
    }

    /** Retrieves a {@link Map} of errors found by the detectors */
    public final Map<Fact<?>, BaseMessage> getErrors() {
        // Returns the live map, so later reports show through it and changes made by the caller
        // alter the detector's state.
        return errors;
    }

    /** Retrieves a {@link Map} of warnings found by the detectors */
    public final Map<Fact<?>, BaseMessage> getWarnings() {
        return warnings;
    }

    /**
     * Checks whether any error or warning messages are present.
     *
     * @param target The target argument
     * @return If error/warning is present or not
     */
    public final boolean hasMessage(final Fact target) {
        return errors.containsKey(target) || warnings.containsKey(target);
    }

    /**
     * Closes the detection engine.
     */
    @Override
    public void close() {
        engine.cancel();
    }

    /** Retrieves the status of the detection. */
    public final Status getStatus() {
        // Calls the config factory again on every call, because getConfig does not cache. A config
        // is needed for anything better than FAILURE. With one, any recorded warning gives WARNING.
        if (!this.getConfig().isPresent()) {
            return Status.FAILURE;
        }
        if (!warnings.isEmpty()) {
            return Status.WARNING;
        }

        return Status.SUCCESS;
    }
}
