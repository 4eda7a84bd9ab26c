package com.zalviren.cover.ris.c.a.resolve;

import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.expression.ChainNode;
import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.mock.UseSite;
import com.zalviren.cover.ris.trace.ConstructorInvocation;
import com.zalviren.cover.ris.trace.InvocationRecord;
import com.zalviren.cover.ris.trace.ObjectIdValue;
import com.zalviren.cover.ris.trace.SpringModel;
import com.zalviren.cover.ris.trace.TraceElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves constructed objects and object ids to typed expressions,
 * resolving proxy instances through their interfaces.
 */
public class ProxyInstanceResolver implements ValueResolver {
    private static final Logger logger =
        LoggerFactory.getLogger(ProxyInstanceResolver.class);

    private final SpringModel model;

    public ProxyInstanceResolver(final SpringModel model) {
        this.model = model;
    }

    @Override
    public final Expr resolve(final TraceElement element,
            final UseSite usage, final StepGraph chainSite) {
        // Acts only on constructor invocations and object ids; everything else returns null.
        if (!(element instanceof ConstructorInvocation)
                && !(element instanceof ObjectIdValue)) {
            //nothing to do, we need to operate on a constructed instance or id
            return null;
        }

        //skip the value produced by the last step of the chain
        ChainNode node;
        // Assumes the last step targets an InvocationRecord. A value identical to that step's
        // result is skipped, so a step never resolves to its own output.
        if ((node = chainSite.lastStep()) != null) {
            if (((InvocationRecord) node.target).result == element) {
                return null;
            }
        }

        if (element instanceof ConstructorInvocation) {
            ConstructorInvocation creation = (ConstructorInvocation) element;

            final String className = creation.method.className;
            if (model.hasProxyInterfaces(className)) {
                return SpringBeanResolver.resolveProxy(model, chainSite, creation);
            }

            logger.trace("Adding proxy instance constructor for {}",
                    element.getDescription());

           // Constructor invocations without recorded proxy interfaces get a typed expression of
           // their constructed class.
           return chainSite.createVisitor()
                .typedExpr(element, className);
        }

        //no constructor to be found for object id value
        logger.trace("Adding proxy instance type for {}",
            element.getDescription());

        // Object ids carry no class name, so the typed expression is given null.
        return chainSite.createVisitor()
            .typedExpr(element, (String) null);
    }
}
