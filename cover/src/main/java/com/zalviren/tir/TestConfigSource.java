package com.zalviren.tir;

import com.zalviren.cover.spring.SpringTypeMatcher;

import java.util.List;

/**
 * A configuration of the test context, such as a Spring test configuration; the framework a test
 * made in that context is written with.
 */
public interface TestConfigSource extends InjectionAttribute, Framework {

  /** A copy of the test class with what the configuration needs: fields and annotations. */
  TestModel applyTo(TestModel test, SpringTypeMatcher springTypes, boolean isSpringBootPresent);

  /** The dependencies the configuration adds to those of the class under test. */
  List<? extends Dependency> getAdditionalDependencies();
}
