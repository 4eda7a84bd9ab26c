package com.zalviren.fuzztest.core;

import com.zalviren.cover.logging.LoggerFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Configuration options to control test generation.
 */
public final class FuzzTestConfig {

    private static final Logger logger = LoggerFactory.getLogger(FuzzTestRunner.class);

    /**
     * The maximum depth of object initialisation when constructing a test value object.
     */
    final int maxDepth;

    /**
     * Explicit maximum number of concrete implementations for each abstract type supported.
     *
     * <p>When multiple potential concrete subtypes are available for any abstract types
     * (e.g., both the super-class and its implementations appear as parameters), this option will
     * limit the number of concrete implementations used.</p>
     */
    final int maxImplementations;

    /**
     * Maximum number of available constructors when initialising object.
     */
    final int maxCtors;

    /**
     * Maximum number of available setters when initialising object.
     */
    final int maxSetters;

    /**
     * Maximum number of times a setter is called on a single object.
     */
    final int maxSetterCalls;

    /**
     * Whether attempt to set public fields on instantiated objects.
     */
    final boolean setPublicFields;

    /**
     * Whether or not to mock classes, if necessary.
     */
    final boolean allowMocking;

    /**
     * The number of DFuzz tests.
     */
    public final int dFuzzCount;

    /**
     * Whether or not to support Spring.
     */
    public final boolean springSupport;

    /**
     * Default constructor, using the default values of all options.
     */
    public FuzzTestConfig() {
        this(new Properties());
    }

    /**
     * A null Properties, a missing key or text that is not an integer all fall back to the
     * default; no range check is made, so negative values are accepted.
     */
    private static int getIntProperty(Properties properties, String name, int defaultValue) {
        if (properties == null) {
            return defaultValue;
        }
        String value = properties.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException parseException) {
            return defaultValue;
        }
    }

    private static boolean getBooleanProperty(Properties properties,
                                              String name,
                                              boolean defaultValue) {
        if (properties == null) {
            return defaultValue;
        }
        String value = properties.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        // Boolean.parseBoolean treats anything other than "true" (any case) as false, so a
        // misspelt value turns spring.support off even though it defaults to true.
        return Boolean.parseBoolean(value);
    }

    /**
     * Constructor reading the options from the supplied properties.
     *
     * @param properties configuration options determining how to generate fuzz tests.
     */
    public FuzzTestConfig(Properties properties) {
        // These defaults differ from the JSON constructor's, for example a depth of 4 here against
        // 10 there.
        this.maxDepth = getIntProperty(properties, "max.depth", 4);
        this.maxImplementations = getIntProperty(properties, "max.implementations", 15);
        this.maxCtors = getIntProperty(properties, "max.ctors", 100);
        this.maxSetters = getIntProperty(properties, "max.setters", 100);
        // Defaults to 0 here but to 2 when read from JSON.
        this.maxSetterCalls = getIntProperty(properties, "max.setter.calls", 0);
        this.setPublicFields = getBooleanProperty(properties, "set.public.fields", false);
        this.allowMocking = getBooleanProperty(properties, "allow.mocking", false);
        this.dFuzzCount = getIntProperty(properties, "dfuzz.count", 0);
        this.springSupport = getBooleanProperty(properties, "spring.support", true);
    }

    private static JSONObject getJsonObject(JSONObject parent, List<String> path) {
        if (parent == null || path == null) {
            // A null path returns the parent unchanged, and a null parent returns null.
            return parent;
        }
        JSONObject result = parent;
        for (String item : path) {
            try {
                // Only a JSONException, such as a missing key, ends the walk with null.
                result = (JSONObject) result.get(item);
            } catch (JSONException e) {
                return null;
            }
        }
        return result;
    }

    private static int getIntOption(JSONObject options, String key, int defaultValue) {
        if (options.has(key)) {
            // options must not be null; getInt throws JSONException when the value cannot be read
            // as an int.
            return options.getInt(key);
        } else {
            return defaultValue;
        }
    }

    private static boolean getBooleanOption(JSONObject options, String key, boolean defaultValue) {
        if (options.has(key)) {
            return options.getBoolean(key);
        } else {
            return defaultValue;
        }
    }

    /**
     * Constructor reading the options from JSON settings.
     *
     * @param settings the settings, optionally nested under "phaseIndependentOptions".
     */
    public FuzzTestConfig(JSONObject settings) {
        JSONObject options = getJsonObject(settings,
                Arrays.asList("phaseIndependentOptions"));
        // Without the wrapper object, the settings are read as a flat set of options.
        if (options == null) {
            options = settings;
        }
        this.maxDepth = getIntOption(options, "maxDepth", 10);
        // These three counts default to Integer.MAX_VALUE here, while the properties constructor
        // uses 15, 100 and 100.
        this.maxImplementations = getIntOption(options, "maxImplementations", Integer.MAX_VALUE);
        this.maxCtors = getIntOption(options, "maxCtors", Integer.MAX_VALUE);
        this.maxSetters = getIntOption(options, "maxSetters", Integer.MAX_VALUE);
        this.maxSetterCalls = getIntOption(options, "maxSetterCalls", 2);
        this.setPublicFields = getBooleanOption(options, "setPublicFields", true);
        this.allowMocking = getBooleanOption(options, "allowMocking", false);
        this.dFuzzCount = getIntOption(options, "dFuzzCount", 0);
        // This key uses the same dotted spelling as the properties key rather than camel case.
        this.springSupport = getBooleanOption(options, "spring.support", true);
    }
}
