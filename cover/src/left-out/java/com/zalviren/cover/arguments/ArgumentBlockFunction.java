/*
 * Turns resolved argument blocks into a call of one method on a target supplied later. Each apply
 * builds a fresh block factory from the project context, adds the argument blocks' dependencies,
 * builds the call on the given target key with the argument keys in map order, and returns the
 * built call block.
 */
package com.zalviren.cover.arguments;

import com.zalviren.cover.arguments.ArgumentResolver.ArgumentBlocks;
import com.zalviren.tir.Block;
import com.zalviren.tir.BlockFactory;
import com.zalviren.tir.blocks.keys.BlockKey;
import com.zalviren.tir.terms.model.nodes.MethodTerm;
import com.zalviren.tir.terms.project.ProjectContext;

import java.util.function.Function;

public final class ArgumentBlockFunction implements Function<BlockKey, Block> {

  private final ArgumentBlocks arguments;
  private final MethodTerm method;
  private final ProjectContext context;

  ArgumentBlockFunction(ArgumentBlocks arguments, MethodTerm method, ProjectContext context) {
    this.arguments = arguments;
    this.method = method;
    this.context = context;
  }

  /**
   * A new factory per call keeps blocks from separate targets apart, so one instance can be
   * applied to many targets.
   */
  public Block evaluate(BlockKey targetKey) {
    BlockFactory blockFactory = BlockFactory.create(context);
    blockFactory.addBlocks(arguments.getBlocks());
    BlockKey callKey = blockFactory.buildCall(method, targetKey, arguments.getKeys());
    return blockFactory.build(callKey);
  }

  public ArgumentBlocks getArguments() {
    return arguments;
  }

  @Override
  public Block apply(BlockKey blockKey) {
    return evaluate(blockKey);
  }
}
