package com.zalviren.cover.di.spring;

import com.zalviren.tir.TypeResolver;

import java.util.List;

/** A resolver of the dependencies of a method under test through a Spring test context. */
public interface SpringTestAttribute extends TypeResolver {

  /** The context configurations the test class names. */
  List<String> getContextConfigurations();

  /** The Spring profiles the test activates. */
  List<String> getActiveProfiles();
}
