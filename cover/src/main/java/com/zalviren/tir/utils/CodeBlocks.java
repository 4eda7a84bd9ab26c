package com.zalviren.tir.utils;

import com.zalviren.tir.CodeBlock;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.steps.model.Step;

import java.util.IdentityHashMap;
import java.util.Map;

/** Helpers on code blocks. */
public final class CodeBlocks {

  private CodeBlocks() {
  }

  /** Which step of a copy stands for which step of the original. */
  public static final class Mapping {

    private final Map<Step, Step> steps = new IdentityHashMap<>();

    /** The step of the copy for the step of the original; the step itself if it was shared. */
    public Step get(final Step original) {
      return steps.getOrDefault(original, original);
    }
  }

  /**
   * A copy of the block for the types: a block of its own over the same steps, whose values do not
   * change when the block is used again; the mapping then maps every step to itself.
   */
  public static CodeBlock copy(final CodeBlock block, final ClassLoaderTypes types,
      final Mapping mapping, final boolean deep) {
    return new CodeBlock(block.statements(), block.result());
  }
}
