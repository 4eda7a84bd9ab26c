/*
 * Maps traced constants to literal expressions: object values, array values and class values each
 * go to the matching builder call on a visitor from the step graph, and every other element gives
 * null so the chain moves on.
 */
package com.zalviren.cover.ris.c.a.resolve;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.c.a.graph.ChainBuilder;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.mock.UseSite;
import com.zalviren.cover.ris.trace.ArrayValue;
import com.zalviren.cover.ris.trace.ClassValue;
import com.zalviren.cover.ris.trace.ObjectValue;
import com.zalviren.cover.ris.trace.TraceElement;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Resolves to literal nodes.
 */
public class LiteralValueResolver implements ValueResolver {
    private static final Logger LOG = LoggerFactory.getLogger(LiteralValueResolver.class);

    @Nullable
    @Override
    public final Expr resolve(final TraceElement element,
            final UseSite usage, final StepGraph chainSite) {
        // A visitor is created on every call, even when the element turns out not to be a literal.
        final ChainBuilder visitor = chainSite.createVisitor();

        if (element instanceof ObjectValue) {
            return visitor.literal(((ObjectValue) element).value);
        }

        if (element instanceof ArrayValue) {
            return visitor.arrayExpr((ArrayValue) element);
        }

        if (element instanceof ClassValue) {
            return visitor.classExpr((ClassValue) element);
        }

        // With assertions enabled, an invocation element arriving here fails; with them disabled,
        // any non-literal element just returns null.
        assert !element.isInvocation() : "Expected non-literal value";
        return null;
    }
}
