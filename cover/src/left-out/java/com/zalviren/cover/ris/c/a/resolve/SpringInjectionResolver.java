/*
 * Resolves an element that has a bean definition in the Spring model to a bean expression. It does
 * so only when a Spring mode is set, and only if the element is the result of the chain's last
 * step or mocking is enabled. The static isConstructorCall, also used by SpringBeanResolver, tests
 * whether the last step's recorded result is this very element.
 */
package com.zalviren.cover.ris.c.a.resolve;

import com.zalviren.cover.ris.extraction.ExtractionOptions;
import com.zalviren.cover.ris.extraction.SpringMode;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.expression.ChainNode;
import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.mock.UseSite;
import com.zalviren.cover.ris.trace.Bean;
import com.zalviren.cover.ris.trace.InvocationRecord;
import com.zalviren.cover.ris.trace.MethodInvocation;
import com.zalviren.cover.ris.trace.SpringModel;
import com.zalviren.cover.ris.trace.TraceElement;

import javax.annotation.Nullable;

public class SpringInjectionResolver implements ValueResolver {

    private final SpringModel model;
    private final ExtractionOptions contextSettings;

    public SpringInjectionResolver(SpringModel model, ExtractionOptions contextSettings) {
        this.model = model;
        this.contextSettings = contextSettings;
    }

    @Nullable
    @Override
    public final Expr resolve(final TraceElement element,
            final UseSite usage, final StepGraph chainSite) {

        if (contextSettings.springMode == SpringMode.NONE) {
            return null;
        }

        final Bean spring;
        if ((spring =
                model.getBeanDefinition(element)) == null) {
            return null;
        }

        // With mocking disabled, only a bean produced by the last step is resolved here; those are
        // exactly the beans SpringBeanResolver skips.
        if (!isConstructorCall(element, chainSite)
            && !contextSettings.mockingEnabled) {
            return null;
        }

        return chainSite.createVisitor()
            .beanExpr(spring);
    }

    /**
     * Compares by reference, so an equal but distinct element does not match, and an empty chain
     * gives false. The last step's target is cast to InvocationRecord without a check.
     */
    public static boolean isConstructorCall(TraceElement element, StepGraph chainSite) {
        ChainNode node;
        boolean isConstructor =
            (node = chainSite.lastStep()) != null
            && ((InvocationRecord) node.target).result == element;
        assert !isConstructor || node.target instanceof MethodInvocation
            : "If we return true then the MUT is not a constructor";
        return isConstructor;
    }
}
