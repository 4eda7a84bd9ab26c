package com.zalviren.intellij.plugin.context;

/**
 * The context of a test-writing session that its host hands the combiner. The command-line program
 * is its own host and hands an empty one: the combiner then finds test files where the default
 * settings say.
 */
public class PluginContext {}
