/*
 * An immutable line and column pair ordered by line and then by column, with ZERO and NONE as
 * shared constants and nextLine as the only other way to make instances. A position is valid only
 * when both parts are non-negative.
 */
package com.zalviren.combiner.location;

import com.zalviren.shaded.com.github.javaparser.ast.DataKey;

import java.util.Comparator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A line and column position in a source file, ordered by line and then by column. Negative
 * values mark an invalid position.
 */
public class SourcePosition implements Comparable {

  /**
   * Orders by line and then by column: (2, 9) sorts before (3, 0), and (3, 1) before (3, 4).
   */
  private static Comparator<SourcePosition> COMPARATOR =
      Comparator.comparingInt(SourcePosition::getLine).thenComparingInt(SourcePosition::getColumn);
  public static final SourcePosition ZERO = new SourcePosition(0, 0);
  /**
   * (-1, -1) fails isValid.
   */
  public static final SourcePosition NONE = new SourcePosition(-1, -1);
  /**
   * Typed key for storing a position as data on parser nodes.
   */
  public static final DataKey<SourcePosition> DATA_KEY = new DataKey<SourcePosition>() {};

  private final int line;
  private final int column;

  /**
   * Private, so positions come only from the constants and nextLine.
   */
  private SourcePosition(int line, int column) {
    this.line = line;
    this.column = column;
  }

  public int getLine() {
    return line;
  }

  public int getColumn() {
    return column;
  }

  public final int compareWith(@NotNull SourcePosition o) {
    return COMPARATOR.compare(this, o);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SourcePosition)) {
      return false;
    }
    SourcePosition that = (SourcePosition) o;
    return line == that.line && column == that.column;
  }

  @Override
  public int hashCode() {
    return Objects.hash(line, column);
  }

  @Override
  public String toString() {
    return String.format("[%d.%d]", line, column);
  }

  /**
   * Moves to column 0 of the following line, for example (4, 7) to (5, 0); NONE gives (0, 0),
   * which is valid.
   */
  public final SourcePosition nextLine() {
    return new SourcePosition(this.line + 1, 0);
  }

  public final boolean isValid() {
    return line >= 0 && column >= 0;
  }

  /**
   * The Comparable is raw, so passing anything other than a SourcePosition throws
   * ClassCastException at the cast.
   */
  @Override
  public int compareTo(@NotNull Object o) {
    return compareWith(((SourcePosition) o));
  }
}
