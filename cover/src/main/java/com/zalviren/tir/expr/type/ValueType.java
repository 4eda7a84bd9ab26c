package com.zalviren.tir.expr.type;

import com.zalviren.tir.expr.nodes.Expression;

/** A value of the test as its rank is counted. */
public interface ValueType extends Expression {

  /** What values are counted by: their type. */
  default Key key() {
    return new Key(type());
  }

  /** The key values are counted by. */
  final class Key {

    private final com.zalviren.tir.term.executable.Term type;

    public Key(final com.zalviren.tir.term.executable.Term type) {
      this.type = type;
    }

    @Override
    public boolean equals(final Object other) {
      return other instanceof Key && type.equals(((Key) other).type);
    }

    @Override
    public int hashCode() {
      return type.hashCode();
    }

    @Override
    public String toString() {
      return type.toString();
    }
  }
}
