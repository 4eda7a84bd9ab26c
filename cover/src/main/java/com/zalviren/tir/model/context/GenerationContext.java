package com.zalviren.tir.model.context;

/** What the object providers generate values with: the class loader of the code under test. */
public interface GenerationContext {

  ClassLoader classLoader();
}
