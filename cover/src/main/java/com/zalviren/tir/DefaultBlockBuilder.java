package com.zalviren.tir;

import com.zalviren.tir.terms.project.ProjectContext;

import java.util.Objects;

/** Collects blocks one after another, each with the blocks it is made of. */
public class DefaultBlockBuilder {

  private final ProjectContext context;
  private final BlockList blocks = new BlockList();

  protected DefaultBlockBuilder(final ProjectContext context) {
    this.context = Objects.requireNonNull(context, "context");
  }

  public static DefaultBlockBuilder create(final ProjectContext context) {
    return new DefaultBlockBuilder(context);
  }

  public ProjectContext getContext() {
    return context;
  }

  /** Appends the blocks the block is made of, ending with the block itself. */
  public void appendBlock(final Block block) {
    block.getDependencies().forEach(blocks::add);
  }

  /** The blocks appended so far, in order. */
  public BlockList getBlocks() {
    return new BlockList(blocks.getBlocks());
  }
}
