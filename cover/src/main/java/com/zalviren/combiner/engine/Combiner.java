package com.zalviren.combiner.engine;

import com.zalviren.combiner.settings.CombinerSettings;
import com.zalviren.combiner.settings.DefaultCombinerSettings;
import com.zalviren.intellij.plugin.context.PluginContext;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

/**
 * The combiner of a session that the IDE plug-in runs: it finds the test file that each test class
 * is merged into, and hands the analysis its options.
 */
public class Combiner implements CombinerSettings {

  private final CombinerSettings settings = new DefaultCombinerSettings();

  /**
   * @param context the plug-in's context, which its host hands in; the test files are found where
   *     the default settings say
   */
  public Combiner(PluginContext context) {}

  @Override
  public Path resolve(String testClassName) {
    return settings.resolve(testClassName);
  }

  /** The options of the analysis' output that the combiner sets: none, so the defaults hold. */
  public Map<String, Boolean> options() {
    return Collections.emptyMap();
  }
}
