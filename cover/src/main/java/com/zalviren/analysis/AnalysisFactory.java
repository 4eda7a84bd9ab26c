package com.zalviren.analysis;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodSpecification;

/** Makes the {@link Analysis} of a class path for the methods that a specification selects. */
public abstract class AnalysisFactory {
  protected abstract Analysis createAnalysis(Classpath classpath, MethodSpecification specification);
}
