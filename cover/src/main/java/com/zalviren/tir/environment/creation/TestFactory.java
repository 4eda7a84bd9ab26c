package com.zalviren.tir.environment.creation;

import com.zalviren.cover.agent.coverage.RecordingFilter;
import com.zalviren.tir.DiAttribute;
import com.zalviren.tir.TestModel;
import com.zalviren.tir.model.subject.types.TestSubject;

import java.util.List;

/** Makes the environment that the tests of a test class run in. */
public interface TestFactory {

  /**
   * The environment of the tests of the model, for the subject, with the dependency injection
   * attributes of the tests; coverage is recorded for the classes the filter matches.
   */
  ExecutionEnvironment createEnvironment(TestModel testModel, List<DiAttribute> diAttributes,
      TestSubject testSubject, RecordingFilter filter);
}
