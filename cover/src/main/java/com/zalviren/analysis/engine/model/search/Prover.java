package com.zalviren.analysis.engine.model.search;

import com.zalviren.analysis.engine.model.values.ModelValue;
import com.zalviren.cover.commons.system.Deadline;

import java.util.List;
import java.util.stream.Stream;

/** The symbolic model of one method, which gives the argument vectors that drive its paths. */
public interface Prover {

  /**
   * The argument vectors, one model value per argument, the receiver first for a method that is
   * not static; classes are loaded with the loader.
   */
  Stream<List<ModelValue>> enumerate(Deadline deadline, ClassLoader classLoader);
}
