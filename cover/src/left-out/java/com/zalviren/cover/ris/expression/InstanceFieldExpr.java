/*
 * Records a traced field assignment as a chain node. The receiver expression (null for static
 * fields) goes to ChainNode, the assigned value is held separately, and the node's type is the
 * null-object placeholder. Rendering uses the trace's field and its start index.
 */
package com.zalviren.cover.ris.expression;

import com.zalviren.cover.commons.reflect.InstanceMethodReference;
import com.zalviren.cover.ris.extraction.model.graph.ExprVisitor;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.trace.FieldAssignment;
import com.zalviren.cover.ris.trace.SpringModel;

import javax.annotation.Nullable;

/**
 * An expression corresponding to an assignment to a field The value assigned is the {@link
 * #value} field
 */
public class InstanceFieldExpr extends ChainNode<FieldAssignment> {

    public final InstanceMethodReference field;
    /**
     * Not final, so the assigned value expression can be replaced after construction.
     */
    public Expr value;

    public InstanceFieldExpr(StepGraph ctx, FieldAssignment assignment, @Nullable Expr this_, Expr value) {
        super(ctx, SpringModel.NULL_OBJECT, assignment, this_);
        // The receiver must be null exactly when the assignment is static, so a receiver on a
        // static assignment fails as well as a missing receiver on an instance one.
        assert (this_ == null) == assignment.isStatic() : "Expected this_ to be null only for static invocations";

        this.field = assignment.field;
        this.value = value;
    }

    @Override
    public final void accept(ExprVisitor visitor) {
        visitor.visitExpr(this);
        visitor.visitFieldAssignment(this);
    }

    @Override
    public String toString() {
        // Static assignments print the owning class name and instance assignments print the
        // receiver's label, e.g. "$5 : $2.count = $3 [...]".
        String this_ = this.receiver == null ? this.trace.field.getClassName() : this.receiver.label();

        return String.format(
                "%s : %s.%s = %s [%s, idx %d]",
                this.label(), this_, this.trace.field.getFieldName(), this.value.label(), this.trace,
                this.trace.getStart());
    }
}
