/*
 * Turns a traced value into an expression by asking a fixed, ordered list of resolvers and keeping
 * the first non-null answer. Each call to resolve builds the chain anew from the document's trace,
 * context, normalized class name of the method under test, type filter, class loader and options,
 * so nothing carries over between calls. An exception thrown by a resolver is dropped and the next
 * resolver is tried. When no resolver produces anything, the use site is marked used and null
 * comes back; otherwise an invocation selector is run over the result before it is returned.
 */
package com.zalviren.cover.ris.c.a.resolve;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.ris.extraction.ExtractionOptions;
import com.zalviren.cover.ris.extraction.SpringMode;
import com.zalviren.cover.ris.extraction.TestDocument;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.mock.UseSite;
import com.zalviren.cover.ris.trace.TraceElement;
import com.zalviren.tir.filter.TypeFilter;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChainedValueResolver implements ValueResolver {

    private static final Logger logger = LoggerFactory.getLogger(ChainedValueResolver.class);
    /**
     * Supplies the trace, the context and the method under test; its class name is normalized into
     * fullClass on every call to resolve.
     */
    private final TestDocument factoryProvider;
    private final ClassLoader classLoader;
    private final TypeFilter typeResolver;
    private final ExtractionOptions contextSettings;

    public ChainedValueResolver(TestDocument factoryProvider, ClassLoader classLoader,
                                TypeFilter typeResolver, ExtractionOptions contextSettings) {

        this.factoryProvider = factoryProvider;
        this.classLoader = classLoader;
        this.typeResolver = typeResolver;
        this.contextSettings = contextSettings;
    }

    @Nullable
    @Override
    public final Expr resolve(final TraceElement element,
                              final UseSite usage, final StepGraph chainSite) {

        //resolvers early in call chain are the most important
        //and will short circuit the rest

        String fullClass = ClassNames.normalize(factoryProvider.methodUnderTest.method.className);

        // List order is priority: Spring beans, field lookups, literals, reflection factories,
        // injected beans, executable calls, chain selection, proxy instances, then the null
        // fallback. Moving an entry changes which expression wins for a value that several
        // resolvers can handle.
        List<ValueResolver> chain = new ArrayList<>();
        chain.add(new SpringBeanResolver(factoryProvider.trace, typeResolver, classLoader, contextSettings));
        chain.add(new FieldLookupResolver(factoryProvider.trace, classLoader, factoryProvider.context, fullClass));
        chain.add(new LiteralValueResolver());
        chain.add(new ReflectionValueResolver(factoryProvider.trace, classLoader));
        // The injection resolver returns null under SpringMode.NONE anyway, so it is only added
        // when some Spring mode is set.
        if (contextSettings.springMode != SpringMode.NONE) {
            chain.add(new SpringInjectionResolver(factoryProvider.trace, contextSettings));
        }
        chain.add(new ExecutableCallStep(factoryProvider.trace, classLoader, factoryProvider.context, fullClass, contextSettings.verbose));
        chain.add(new ValueChainSelector(factoryProvider, typeResolver, classLoader, contextSettings.verbose));
        //if the value is a proxy, resolve the interfaces
        chain.add(new ProxyInstanceResolver(factoryProvider.trace));
        // Kept last because it accepts every ObjectIdValue and marks the use site used, which
        // would hide every resolver placed after it.
        chain.add(new NullValueResolver());


        Expr expr = null;
        for (ValueResolver resolver : chain) {
            // A resolver that throws counts the same as one that returns null: the exception is
            // dropped and the element goes to the next resolver.
            try {
                expr = resolver.resolve(element, usage, chainSite);
                if (expr != null) {
                    logger.debug("{} ~ {}",
                            resolver.getClass().getName(), expr.label());
                    break;
                }
            } catch (Exception ignored) {
            }
        }

        if (expr == null) {
            logger.debug("Failed to resolve value: {}",
                    element.getDescription());
            // The use site is marked used even though no expression was built, and the null result
            // tells the caller that nothing could be produced.
            usage.markUsed();
            return null;
        }

        // runs the selectors on the resolved expression
        List<ValueResolver> selectors = new ArrayList<>();
        // The selector gets the resolved expression at construction; its answer only decides what
        // is logged, and the method still returns the expression found by the chain.
        selectors.add(new InvocationSelector(factoryProvider.trace, classLoader, factoryProvider.context, fullClass, expr));
        for (ValueResolver selector : selectors) {
            try {
                Expr selection = selector.resolve(element, usage, chainSite);
                if (selection != null) {
                    logger.debug("selected by {}", selector.getClass().getName());
                    break;
                }
            } catch (Exception ignored) {
            }
        }

        return expr;
    }
}
