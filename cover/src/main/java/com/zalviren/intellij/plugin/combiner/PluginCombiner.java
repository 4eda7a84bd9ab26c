package com.zalviren.intellij.plugin.combiner;

import com.zalviren.combiner.engine.Combiner;
import com.zalviren.intellij.plugin.context.PluginContext;

/** The combiner of a session, made for its host's context. */
public class PluginCombiner extends Combiner {
  public PluginCombiner(final PluginContext context) {
    super(context);
  }
}
