package com.zalviren.cover.ris.expression;

import com.zalviren.cover.ris.extraction.model.graph.ExprVisitor;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.trace.TraceElement;

/**
 * Model of an AST expression in Java
 *
 * <p>Contains record of type and arguments
 */
public abstract class Expr {

    /**
     * This counter is shared by every expression subclass, so ids rise in creation order across
     * all of them.
     */
    private static int nextId = 0;

    /** Arguments */
    public final Expr[] arguments;

    /** Parent context */
    public final StepGraph context;

    /** Static type */
    public final TraceElement type;

    private int instanceId;

    protected Expr(StepGraph ctx, TraceElement type, Expr... args) {
        // Each new expression takes the next id, which label() turns into its name.
        instanceId = nextId++;
        context = ctx;
        // The varargs array is stored as passed, without a copy.
        arguments = args;

        this.type = type;
    }

    /** Shorthand notation for expression results */
    public String label() {
        // For example, instance id 7 gives the label "$7".
        return new StringBuilder().append('$').append(instanceId).toString();
    }

    public abstract void accept(ExprVisitor visitor);
}
