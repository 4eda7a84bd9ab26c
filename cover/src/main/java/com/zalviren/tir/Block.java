package com.zalviren.tir;

import com.zalviren.tir.blocks.keys.BlockKey;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.steps.model.Step;

import java.util.List;

/**
 * A value of a test with the steps that compute it, built from the blocks of the values it needs:
 * what the argument resolvers hand around before the steps join a test.
 */
public interface Block {

  /** The key of the value the block computes: the reference of its result. */
  BlockKey getKey();

  /** The expression whose value the block is. */
  Expression getResult();

  /** The steps this block adds to the ones of the blocks it needs. */
  List<Step> getSteps();

  /**
   * The blocks this one is made of, each after the blocks it needs, ending with this block: a
   * block that needs nothing has itself alone.
   */
  List<Block> getDependencies();
}
