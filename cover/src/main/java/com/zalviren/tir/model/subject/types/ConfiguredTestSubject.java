package com.zalviren.tir.model.subject.types;

/** A test subject with the configuration its tests run in. */
public interface ConfiguredTestSubject extends TestSubject {

  /** The configuration the tests of the subject run in. */
  Object getConfiguration();
}
