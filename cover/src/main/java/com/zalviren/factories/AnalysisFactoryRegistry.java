package com.zalviren.factories;

import com.zalviren.analysis.AnalysisFactory;

import java.util.function.Supplier;

import javax.annotation.Nullable;

/** The {@link AnalysisFactory} that the analyses of this process are made with. */
public enum AnalysisFactoryRegistry {
  INSTANCE;

  @Nullable private volatile Supplier<? extends AnalysisFactory> factory;

  /** @param factory supplies the factory of the analyses made from now on */
  public void register(Supplier<? extends AnalysisFactory> factory) {
    this.factory = factory;
  }
}
