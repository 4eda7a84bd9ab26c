package com.zalviren.cover.ris.expression;

import com.zalviren.cover.ris.extraction.model.graph.ExprVisitor;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.trace.TraceElement;

/**
 * This expression corresponds to an implicit creation of a value The location of this expression
 * needs to be backtracked in order to be fixed
 *
 * <p>Typical use for this expression is to resolve return values for methods that have not been
 * properly sourced and will require a mock to be extracted
 */
public final class UnknownExpr extends Expr {

    public UnknownExpr(StepGraph ctx, TraceElement type) {
        // Only the type is known, and no arguments are recorded.
        super(ctx, type);
    }

    @Override
    public void accept(ExprVisitor visitor) {
        visitor.visitExpr(this);
        visitor.visitUnknown(this);
    }

    @Override
    public String toString() {
        // A "?" stands where a value would be printed, e.g. "$9 = ? [type]".
        return String.format("%s = ? [%s]", this.label(), this.type.getDescription());
    }
}
