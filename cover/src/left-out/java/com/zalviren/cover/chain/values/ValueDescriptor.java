/*
 * Describes a named value by a primary parameter built from the constructor arguments, plus
 * parameter and result lists that start empty and are filled by callers. ParamInfo and ResultInfo
 * each pair a Step (expression and chain kind) with a type kind and an index, and toString renders
 * the name, the primary entry and the result count on one line.
 */
package com.zalviren.cover.chain.values;

import com.zalviren.tir.expressions.ExpressionKind;

import java.util.ArrayList;
import java.util.List;

public final class ValueDescriptor {
  private final String name;

  public final ParamInfo primary;

  /**
   * The list reference is final but its contents are not, so parameters and results can be added
   * after construction.
   */
  public final List<ParamInfo> parameters = new ArrayList<>();

  public final List<ResultInfo> results = new ArrayList<>();

  public final boolean flag;

  public ValueDescriptor(
      final String name,
      final ExpressionKind parameterExpression,
      final ChainKind chainKind,
      final TypeKind typeKind,
      final int nesting,
      final boolean flag) {
    super();

    this.name = name;
    // Only the primary entry is set here; the constructor's nesting argument becomes its index.
    this.primary = new ParamInfo(parameterExpression, chainKind, typeKind, nesting);
    this.flag = flag;
  }

  public enum ChainKind {
    ASSERTION_MATCHERS,
    BUILDER,
    BUILD,
    DATE_FROM,
    EQUALS,
    MOCK_MVC_BUILDERS,
    NONE
  }

  public enum TypeKind {
    ARRAY,
    ENUM,
    FUNCTION,
    OBJECT,
    NONE,
    PRIMITIVE,
    STRING,
    TYPE,
    UNKNOWN
  }

  public static final class Step {

    public final ExpressionKind expression;
    public final ChainKind kind;

    public Step(final ExpressionKind expression, final ChainKind kind) {
      super();

      this.expression = expression;
      this.kind = kind;
    }
  }

  public static final class ParamInfo {
    /**
     * Uses thisExpr with NONE for both kinds and index -100, the same values as
     * ResultInfo.DEFAULT.
     */
    public static final ParamInfo DEFAULT =
        new ParamInfo(ExpressionKind.thisExpr, ChainKind.NONE, TypeKind.NONE, -100);

    public final Step step;
    public final TypeKind type;
    public final int index;

    public ParamInfo(
        final ExpressionKind expression,
        final ChainKind chainType,
        final TypeKind paramType,
        final int index) {
      super();

      this.step = new Step(expression, chainType);
      this.type = paramType;
      this.index = index;
    }
  }

  public static final class ResultInfo {
    public static final ResultInfo DEFAULT =
        new ResultInfo(ExpressionKind.thisExpr, ChainKind.NONE, TypeKind.NONE, -100);

    public final Step step;
    public final TypeKind type;
    public final int index;

    public ResultInfo(
        final ExpressionKind expression,
        final ChainKind chainType,
        final TypeKind paramType,
        final int index) {
      super();

      this.step = new Step(expression, chainType);
      this.type = paramType;
      this.index = index;
    }
  }

  /**
   * Entries in parameters are not shown, only the size of results. For example, name "a", primary
   * (thisExpr, BUILDER, STRING, 2) and two results give "a": thisExpr:BUILDER:STRING[2]{2}.
   */
  @Override
  public final String toString() {
    // "name": expression:chain:type[index]{result count}
    final StringBuilder builder = new StringBuilder();

    builder.append("\"").append(this.name).append("\": ");
    builder.append(this.primary.step.expression.name()).append(":");
    builder.append(this.primary.step.kind.name()).append(":");
    builder.append(this.primary.type.name());
    builder.append("[").append(this.primary.index).append("]");
    builder.append("{").append(this.results.size()).append("}");

    return builder.toString();
  }
}
