package com.zalviren.cover.ris.expression;

import com.zalviren.cover.ris.extraction.model.graph.ExprVisitor;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.trace.TraceElement;

/** Expression corresponding to reading an array's element at a specific index */
public final class ArrayAccessExpr extends Expr {

    public Expr array;
    public Expr index;

    /** @param array_ the step returning the array */
    public ArrayAccessExpr(StepGraph ctx, Expr array_, Expr index, TraceElement type) {
        // Array and index sit in their own fields rather than in arguments, which stays empty
        // here. Neither field is final, so both can be swapped later.
        super(ctx, type);
        this.array = array_;
        this.index = index;
    }

    @Override
    public void accept(ExprVisitor visitor) {
        // The generic callback runs first, then the array-access one.
        visitor.visitExpr(this);
        visitor.visitArrayAccess(this);
    }

    @Override
    public String toString() {
        return String.format(
                "%s = (%s)[%s] [%s]", this.label(), this.array.label(), this.index.label(), this.type.getDescription());
    }
}
