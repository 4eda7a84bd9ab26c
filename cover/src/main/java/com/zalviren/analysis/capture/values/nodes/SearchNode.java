package com.zalviren.analysis.capture.values.nodes;

import com.zalviren.analysis.capture.values.visit.ValueNode;
import com.zalviren.analysis.capture.values.visit.ValueVisitor;

/** A value of which only the type matters: any value of the type found by search will do. */
public final class SearchNode implements ValueNode {
  /** Whether the search may give null, when the context allows it. */
  public final boolean deep;

  public SearchNode(final boolean deep) {
    this.deep = deep;
  }

  @Override
  public Object accept(final ValueVisitor visitor, final Object context) {
    return visitor.visitBoolean(deep, context);
  }
}
