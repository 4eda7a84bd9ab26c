/*
 * Holds a constant that is null, a String, or a value whose class maps to a primitive. It has no
 * arguments, is typed with the null-object placeholder, and is rendered through ValueFormatter.
 */
package com.zalviren.cover.ris.expression;

import com.zalviren.cover.commons.reflect.ClassSetUtils;
import com.zalviren.cover.ris.extraction.model.graph.ExprVisitor;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.runtime.format.ValueFormatter;
import com.zalviren.cover.ris.trace.SpringModel;

import javax.annotation.Nullable;

/** Expression encoding a literal value */
public final class LiteralExpr extends Expr {

    @Nullable
    public final Object value;

    public LiteralExpr(StepGraph ctx, @Nullable Object value) {
        super(ctx, SpringModel.NULL_OBJECT);
        // The null check short-circuits first, so getClass in both the primitive test and the
        // message is only reached for non-null values. A boxed Integer passes because toPrimitive
        // maps its class to a primitive one.
        assert value == null
                || value instanceof String
                || ClassSetUtils.toPrimitive(value.getClass()).isPrimitive()
                : "Value '" + value + "' of type '" + value.getClass().getName() + "' is not a literal";
        this.value = value;
    }

    @Override
    public String toString() {
        return String.format("%s = %s", this.label(), ValueFormatter.format(this.value));
    }

    @Override
    public void accept(ExprVisitor visitor) {
        // No dependencies
        visitor.visitExpr(this);
        visitor.visitLiteral(this);
    }
}
