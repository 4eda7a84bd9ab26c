/*
 * Fallback that writes any ObjectIdValue as a null literal, marking the use site used first; every
 * other element gives null.
 */
package com.zalviren.cover.ris.c.a.resolve;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.mock.UseSite;
import com.zalviren.cover.ris.trace.ObjectIdValue;
import com.zalviren.cover.ris.trace.TraceElement;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class NullValueResolver implements ValueResolver {
    private static final Logger logger =
        LoggerFactory.getLogger(NullValueResolver.class);

    @Nullable
    @Override
    public final Expr resolve(final TraceElement element,
            final UseSite usage, final StepGraph chainSite) {
        // An id-only value has no content to rebuild here, so a null literal is emitted in its
        // place.
        if (element instanceof ObjectIdValue) {
            usage.markUsed();
            return chainSite.createVisitor()
                .literal((Object) null);
        }

        return null;
    }
}
