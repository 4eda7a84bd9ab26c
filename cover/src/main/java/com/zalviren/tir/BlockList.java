package com.zalviren.tir;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Blocks in the order their steps run. */
public class BlockList implements Iterable<Block> {

  private final List<Block> blocks;

  public BlockList() {
    this(Collections.emptyList());
  }

  public BlockList(final List<? extends Block> blocks) {
    this.blocks = new ArrayList<>(blocks);
  }

  public List<Block> getBlocks() {
    return Collections.unmodifiableList(blocks);
  }

  public void add(final Block block) {
    blocks.add(block);
  }

  public int size() {
    return blocks.size();
  }

  public boolean isEmpty() {
    return blocks.isEmpty();
  }

  @Override
  public Iterator<Block> iterator() {
    return getBlocks().iterator();
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof BlockList && blocks.equals(((BlockList) other).blocks);
  }

  @Override
  public int hashCode() {
    return blocks.hashCode();
  }

  @Override
  public String toString() {
    return blocks.toString();
  }
}
