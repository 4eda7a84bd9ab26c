/*
 * Immutable record of one generated step: the section it came from, its name, optional type
 * information, and flags for whether it is first, last or alone in its group.
 */
package com.zalviren.tir2jdt;

import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Optional;

import javax.annotation.Nullable;

public final class GeneratedStatementInfo {
  private final Step statement;
  private final SectionPlanner.Section origin;
  private final String name;
  /**
   * May be null; getSourceInfo wraps it with Optional.ofNullable, so callers get an empty Optional
   * instead of null.
   */
  @Nullable private final TypeModel sourceInfo;
  /**
   * The three position flags are stored exactly as passed; nothing in this class derives one from
   * another.
   */
  private final boolean isLast;
  private final boolean isFirst;
  private final boolean isSingle;

  public GeneratedStatementInfo(
      final Step statement,
      final SectionPlanner.Section origin,
      final String name,
      @Nullable final TypeModel sourceInfo,
      final boolean isLast,
      final boolean isFirst,
      final boolean isSingle) {
    this.statement = statement;
    this.origin = origin;
    this.name = name;
    this.sourceInfo = sourceInfo;
    this.isLast = isLast;
    this.isFirst = isFirst;
    this.isSingle = isSingle;
  }

  public final Step getStatement() {
    return this.statement;
  }

  public final SectionPlanner.Section getOrigin() {
    return this.origin;
  }

  public final String getName() {
    return this.name;
  }

  public final Optional<TypeModel> getSourceInfo() {
    return Optional.ofNullable(this.sourceInfo);
  }

  public final boolean isLast() {
    return this.isLast;
  }

  public final boolean isFirst() {
    return this.isFirst;
  }

  public final boolean isSingle() {
    return this.isSingle;
  }
}
