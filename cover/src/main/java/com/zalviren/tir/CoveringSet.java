package com.zalviren.tir;

import com.zalviren.cover.message.BaseMessage;
import com.zalviren.tir.model.target.ref.TestClassRef;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.types.TypeSystem;

import java.util.List;
import java.util.Optional;
import java.util.SortedSet;

/** A test case as the source writer covers it: its steps, target, fields and frameworks. */
public interface CoveringSet {

  TestBody body();

  boolean hasSteps();

  /** Why the test is incomplete, if it is. */
  Optional<BaseMessage> limitationMessage();

  /** The method or constructor under test. */
  ExecutableTerm target();

  /** The calls of the method under test. */
  List<InvocationStep> targetSteps();

  List<Framework> frameworks();

  TypeSystem typeSystem();

  SortedSet<EncodedField> fields();

  List<AnnotationSpec> typeAnnotations();

  TestClassRef testClass();
}
