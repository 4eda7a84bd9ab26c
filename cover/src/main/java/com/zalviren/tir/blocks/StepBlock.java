package com.zalviren.tir.blocks;

import com.zalviren.tir.Block;
import com.zalviren.tir.blocks.keys.BlockKey;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.steps.model.Step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A block of its own steps after the blocks it needs; as a term, all their steps in order. */
public final class StepBlock extends com.zalviren.tir.term.core.Term implements Block {

  private final List<Step> steps;
  private final List<Block> dependencies;

  /**
   * @param needed the blocks whose values the steps use
   * @param steps the block's own steps
   * @param result the step, among them or the needed ones, whose value the block is
   */
  public StepBlock(final List<? extends Block> needed, final List<Step> steps, final Step result) {
    super(allSteps(needed, steps), result);
    this.steps = Collections.unmodifiableList(new ArrayList<>(steps));
    final List<Block> closure = new ArrayList<>(closure(needed).values());
    closure.add(this);
    this.dependencies = Collections.unmodifiableList(closure);
  }

  /** The block of a value that needs nothing else: the step alone. */
  public static StepBlock of(final Step step) {
    return new StepBlock(Collections.emptyList(), Collections.singletonList(step), step);
  }

  @Override
  public BlockKey getKey() {
    return result().getReference();
  }

  @Override
  public Expression getResult() {
    return result();
  }

  @Override
  public List<Step> getSteps() {
    return steps;
  }

  @Override
  public List<Block> getDependencies() {
    return dependencies;
  }

  private static Map<BlockKey, Block> closure(final List<? extends Block> needed) {
    final Map<BlockKey, Block> blocks = new LinkedHashMap<>();
    for (final Block block : needed) {
      for (final Block dependency : block.getDependencies()) {
        blocks.putIfAbsent(dependency.getKey(), dependency);
      }
    }
    return blocks;
  }

  private static List<Step> allSteps(final List<? extends Block> needed, final List<Step> own) {
    final List<Step> all = new ArrayList<>();
    for (final Block block : closure(needed).values()) {
      for (final Step step : block.getSteps()) {
        if (!all.contains(step)) {
          all.add(step);
        }
      }
    }
    for (final Step step : own) {
      if (!all.contains(step)) {
        all.add(step);
      }
    }
    return all;
  }

  @Override
  public String toString() {
    return "block " + getKey() + " " + getStatements();
  }
}
