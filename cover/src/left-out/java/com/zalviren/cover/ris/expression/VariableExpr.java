/*
 * Wraps a recorded class value as a variable reference with no argument expressions. The same
 * value serves as both the static type and the printed variable.
 */
package com.zalviren.cover.ris.expression;

import com.zalviren.cover.ris.extraction.model.graph.ExprVisitor;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.trace.ClassValue;

/** Expression referring to a Java variable */
public final class VariableExpr extends Expr {

    public final ClassValue variable;

    public VariableExpr(StepGraph ctx, ClassValue type) {
        super(ctx, type);
        this.variable = type;
    }

    @Override
    public String toString() {
        // Prints the value through its own toString, then its description: "$3 = <value>
        // [<description>]".
        return String.format("%s = %s [%s]", this.label(), this.variable, this.variable.getDescription());
    }

    @Override
    public void accept(ExprVisitor visitor) {
        // No dependencies
        visitor.visitExpr(this);
        visitor.visitVariable(this);
    }
}
