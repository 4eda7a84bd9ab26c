package com.zalviren.tir;

import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.steps.model.Step;

import java.util.List;
import java.util.function.BiFunction;

/** The writer that puts terms into a test right after one of its steps. */
public class TermEditor extends TestWriter {

  TermEditor(final TestCase test, final Step position) {
    super(test.typeContext(), test, position);
  }

  /** Same as {@link #prepare}: fills the places of the term still to fill. */
  public void bind(final com.zalviren.tir.term.core.Term term,
      final BiFunction<TypeFactory, String, List> defaults) {
    prepare(term, defaults);
  }

  /** Same as {@link #append}. */
  public void write(final com.zalviren.tir.term.core.Term term) {
    append(term);
  }
}
