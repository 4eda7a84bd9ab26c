package com.zalviren.combiner.combine.resolution;

import com.zalviren.shaded.com.github.javaparser.ast.Node;
import com.zalviren.shaded.com.github.javaparser.ast.comments.Comment;

/** Copies nodes for comparison: the copy leaves out every comment. */
public final class NodeCopier {

  private NodeCopier() {}

  @SuppressWarnings("unchecked")
  public static <N extends Node> N copy(N node) {
    N copy = (N) node.clone();
    copy.getAllContainedComments().forEach(Comment::remove);
    copy.removeComment();
    return copy;
  }
}
