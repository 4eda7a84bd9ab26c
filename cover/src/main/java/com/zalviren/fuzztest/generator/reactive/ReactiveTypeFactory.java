package com.zalviren.fuzztest.generator.reactive;

import com.zalviren.tir.model.loader.LoaderTypeFactory;
import com.zalviren.tir.model.loading.ClassLoaderTypes;

/**
 * The types of reactive controller tests: those of the classes the tested application's class
 * loader loads, the Spring test client and Reactor among them.
 */
public class ReactiveTypeFactory extends ClassLoaderTypes {

  public ReactiveTypeFactory(final ClassLoaderTypes types) {
    super(types.getClassLoader());
  }

  public ReactiveTypeFactory(final LoaderTypeFactory types) {
    super(types.getClassLoader());
  }
}
