/*
 * Resolves values that are Spring beans, plus constructor invocations of classes that pass the
 * type filter. With a Spring mode set and a bean entry for the element, it returns a bean
 * expression. That expression uses the bean's class and name when the class is available, and a
 * plain bean reference otherwise; a bean that is the result of the chain's last step is skipped.
 * Constructed proxy classes become proxy expressions typed by their first interface through the
 * static resolveProxy, which ProxyInstanceResolver also calls. Other constructed classes become
 * typed expressions when isClassAvailable accepts them.
 */
package com.zalviren.cover.ris.c.a.resolve;

import com.zalviren.cover.ris.extraction.ExtractionOptions;
import com.zalviren.cover.ris.extraction.SpringMode;
import com.zalviren.cover.ris.c.a.graph.ChainBuilder;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.mock.UseSite;
import com.zalviren.cover.ris.trace.Bean;
import com.zalviren.cover.ris.trace.ConstructorInvocation;
import com.zalviren.cover.ris.trace.SpringModel;
import com.zalviren.cover.ris.trace.TraceElement;
import com.zalviren.tir.filter.TypeFilter;

import java.lang.reflect.Proxy;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * If the method invocation is constructing one of the beans, or the type of
 * this bean, return an expression to obtain that bean
 */
public class SpringBeanResolver implements ValueResolver {
    private static final Logger logger =
        LoggerFactory.getLogger(SpringBeanResolver.class);

    private final ExtractionOptions contextSettings;
    private final SpringModel model;
    private final TypeFilter typeFilter;
    private final ClassLoader classLoader;

    public SpringBeanResolver(final SpringModel model,
        final TypeFilter typeFilter,
        final ClassLoader classLoader,
        ExtractionOptions contextSettings) {
        this.model = model;
        this.typeFilter = typeFilter;
        this.classLoader = classLoader;
        this.contextSettings = contextSettings;
    }

    @Nullable
    @Override
    public final Expr resolve(final TraceElement element,
            final UseSite usage, final StepGraph chainSite) {

        final String className;
        // The bean path needs both a Spring mode other than NONE and a bean entry in the model for
        // this exact element.
        if (contextSettings.springMode != SpringMode.NONE
                && model.hasBean(element)) {

            assert contextSettings.springMode != SpringMode.NONE
                : "Expected a SpringContext kind";
            assert element != SpringModel.NULL_OBJECT
                : "Use literals for injected `null` values";

            // A bean that the last chain step produced is skipped here; SpringInjectionResolver
            // handles exactly that case further down the chain.
            if (SpringInjectionResolver.isConstructorCall(
                element, chainSite)) {
                return null;
            }

            final Bean beanDefinition = model.getBeanDefinition(element);
            assert beanDefinition != null :
                "The bean was supposed to be a Spring bean";
            // Private bean classes are allowed here. If the class still fails the filter, the bean
            // is referenced through its definition instead of by class and name.
            if (!isClassAvailable(beanDefinition.className, true)) {
                return chainSite.createVisitor()
                    .beanExpr(beanDefinition);
            }

            return chainSite.createVisitor().beanValue(element,
                beanDefinition.className,
                beanDefinition.name);
        }

        if (!(element instanceof ConstructorInvocation)) {
            return null;
        }

        final ConstructorInvocation creation = (ConstructorInvocation) element;
        className = creation.method.className;

        // A proxy is only built if java.lang.reflect.Proxy or one of its interfaces passes the
        // filter; otherwise no resolver here produces an expression for it.
        if (model.hasProxyInterfaces(className)) {
                //constructs an expression that returns a proxy class item
                //if at least one component interface is available

                if (!isProxyAvailable(creation.method.className, false)) {
                    //can't construct the proxy
                    return null;
                }

                return resolveProxy(model, chainSite, creation);
        }

        // Private classes are not allowed here, unlike for beans. A class the loader cannot find
        // counts as available, so it still gets a typed expression.
        if (isClassAvailable(className, false)) {
            ChainBuilder visitor = chainSite.createVisitor();
            return visitor.typedExpr(element,
                creation.method.className);
        }

        return null;
    }

    /**
     * With several interfaces, only the first is used as the type and the full list goes to the
     * debug log. For example, interfaces [A, B] give a proxy expression typed as A.
     */
    public static Expr resolveProxy(SpringModel model,
            StepGraph chainSite, ConstructorInvocation creation) {

        final String[] interfaces = model.getProxyInterfaces(creation.method.className);
        assert interfaces != null :
            "The object was expected to be a proxy instance";
        assert interfaces.length > 0 :
            String.format("Expected interfaces.length > 0 but got %d",
                interfaces.length);

        if (interfaces.length > 1) {
            logger.debug(
                "Proxy class instance ({}) has multiple implemented interfaces [{}]: {}",
                creation.getDescription(), interfaces.length,
                String.join(", ", interfaces));
        }

        return chainSite.createVisitor()
            .proxyExpr(creation, interfaces[0]);
    }

    //returns true if the class passes the type filter; classes that
    //cannot be loaded count as available
    private boolean isClassAvailable(final String className,
            final boolean allowPrivate) {

        // A proxy class name is judged by its interfaces rather than by loading the class itself.
        if (model.hasProxyInterfaces(className)) {
            return isProxyAvailable(className, allowPrivate);
        }

        try {
            final Class resolved;
            resolved = classLoader.loadClass(className);
            return typeFilter.accepts(resolved, allowPrivate);
        } catch (ClassNotFoundException | NoClassDefFoundError ex) {
            logger.trace(ex.getMessage());
            return true;
        }
    }

    /**
     * Returns true if java.lang.reflect.Proxy passes the filter (checked without private access),
     * or else if any one interface passes; false only when every check fails.
     */
    private boolean isProxyAvailable(final String className,
            final boolean allowPrivate) {

        if (isClassAvailable(Proxy.class.getName(), false)) {
            return true;
        }

        final String[] interfaces = model.getProxyInterfaces(className);
        assert interfaces != null : "Class '"
            + className
            + "' was expected to be a proxy class";
        for (String component : interfaces) {
            if (isClassAvailable(component, allowPrivate)) {
                return true;
            }
        }

        return false;
    }
}
