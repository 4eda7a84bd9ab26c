package com.zalviren.fuzztest.rules;

import com.zalviren.tir.model.loading.ClassLoaderTypes;

import java.nio.file.Path;

/**
 * Data to pass instance params into a single rule.
 */
public abstract class RuleContext {
  ClassLoaderTypes loaderProvider;
  Path path;

  /**
   * Package-private, so only classes in this package can subclass it.
   */
  RuleContext(Path path, ClassLoaderTypes loaderProvider) {
    this.loaderProvider = loaderProvider;
    this.path = path;
  }
}
