/*
 * Models an expression that builds an array from element expressions, which are stored as the base
 * expression's arguments. The recorded array value serves both as the static type and as
 * arrayType.
 */
package com.zalviren.cover.ris.expression;

import com.zalviren.cover.ris.extraction.model.graph.ExprVisitor;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.trace.ArrayValue;
import com.zalviren.cover.ris.lookup.ExecutableLookup;

/** Expression returning an array of values */
public final class ArrayExpr extends Expr {

    public final ArrayValue arrayType;

    /** Creates an array of the given elements */
    public ArrayExpr(StepGraph ctx, ArrayValue type, Expr... elements) {
        super(ctx, type, elements);
        this.arrayType = type;
        // With assertions enabled, the recorded array value and the element expressions must line
        // up one to one; for example, 3 recorded elements with 2 expressions fails here.
        assert arrayType.elements.length == elements.length
                : String.format(
                        "Expected array.elements.length == elements.length but array.elements.length = %d and elements.length = %d",
                        arrayType.elements.length, elements.length);
    }

    @Override
    public String toString() {
        return String.format(
                "%s = [%s] (%s)",
                this.label(), ExecutableLookup.describeSteps(this.arguments), this.arrayType.getDescription());
    }

    @Override
    public void accept(ExprVisitor visitor) {
        // The generic visitExpr hook runs before the array-specific visitArray callback.
        visitor.visitExpr(this);
        visitor.visitArray(this);
    }
}
