/*
 * Represents reading a static field; it has no argument expressions and uses the field reference
 * only for rendering, e.g. "$7 = Config.LIMIT [int]".
 */
package com.zalviren.cover.ris.expression;

import com.zalviren.cover.commons.reflect.InstanceMethodReference;
import com.zalviren.cover.ris.extraction.model.graph.ExprVisitor;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.trace.TraceElement;

/** Expression corresponding to reading a static field */
public final class FieldAccessExpr extends Expr {

    public final InstanceMethodReference field;

    public FieldAccessExpr(StepGraph ctx, TraceElement type, InstanceMethodReference field_) {
        super(ctx, type);
        this.field = field_;
    }

    @Override
    public void accept(ExprVisitor visitor) {
        // The generic visitExpr hook runs first, then visitStaticField.
        visitor.visitExpr(this);
        visitor.visitStaticField(this);
    }

    @Override
    public String toString() {
        return String.format(
                "%s = %s.%s [%s]",
                this.label(), this.field.getClassName(), this.field.getFieldName(), this.type.getDescription());
    }
}
