/*
 * Supplies a java.util.Properties value by reading a named resource relative to the class under
 * test. matches first applies the base rule checks and then actually loads the resource at
 * analysis time, so the rule applies only when the resource exists and parses. generate then emits
 * test code that repeats the same steps: create Properties, get the class with Class.forName, open
 * the resource stream, load it and close the stream. The three library methods that the emitted
 * code calls are resolved once by reflection when the class is initialised.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.tir.model.type.node.ReferenceType;
import com.zalviren.tir.CodeFragment;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.cover.provider.context.ContextView;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.commons.reflect.ReflectionUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * Creates a java.util.Properties instance by loading a resource
 * from the classpath of the target class.
 */
public class PropertiesResourceRule extends Rule {
    private static final Logger log = LoggerFactory.getLogger(PropertiesResourceRule.class);
    private static final Marker logMarker = LoggerFactory.getMarker();
    private static final MethodIdentifier getResourceAsStreamMethod;
    private static final MethodIdentifier loadPropertiesMethod;
    private static final MethodIdentifier closeStreamMethod;

    private final String resourceName;

    static {
        try {
            // These are resolved eagerly so the emitted calls refer to the exact JDK signatures;
            // if any lookup fails, class initialisation fails with an AssertionError.
            getResourceAsStreamMethod = MethodIdentifier.of(
                    Class.class.getMethod("getResourceAsStream", String.class));
            loadPropertiesMethod = MethodIdentifier.of(
                    Properties.class.getMethod("load", InputStream.class));
            closeStreamMethod = MethodIdentifier.of(
                    Closeable.class.getMethod("close"));
        } catch (NoSuchMethodException exception) {
            throw new AssertionError("Standard library method not found", exception);
        }
    }

    protected PropertiesResourceRule(ClassLoaderTypes loaderProvider,
            Predicate<ContextView> matcher,
            @Nullable Path file,
            String ruleName,
            String resourceName) {
        super(loaderProvider, matcher, file, ruleName);
        this.resourceName = resourceName;
    }

    @Override
    protected final boolean supportsType(TypeFactory factory) {
        // Only the one Properties type held by PropertiesFileProvider is supported, compared by
        // equality.
        return factory.equals(PropertiesFileProvider.propertiesType);
    }

    /***
     * Tries to read the resource
     * @param context the context of the usage
     * @return true if the resource was found (and can be read in)
     */
    @Override
    public final boolean matches(ContextView context, Path packageDirectory) {
        if (super.matches(context, packageDirectory)) {
            // The resource is looked up through the class named by the context's method
            // identifier, loaded with the rule's class loader, so a relative resourceName resolves
            // against that class's package as Class.getResourceAsStream defines. This call sits
            // outside the try, so its exceptions are not caught here.
            Class<?> invocationTarget =
                    context.getMethodIdentifier().getClass(classLoaderProvider.getClassLoader());
            try (InputStream input = invocationTarget
                    .getResourceAsStream(resourceName)
            ) {
                Properties props = new Properties();
                // For a missing resource getResourceAsStream returns null. Try-with-resources
                // skips closing a null resource, and load(null) throws NullPointerException, which
                // the catch turns into a false result. The loaded properties are discarded,
                // because this read only checks that the resource is present and parseable.
                props.load(input);
                log.info(logMarker, "Found properties resource: {}", resourceName);
                return true;
            } catch (IOException | NullPointerException exception) {
                // The failure is logged at info level with its exception, and the method falls
                // through to return false.
                log.info(logMarker, "Unable to read properties resource: {}", resourceName, exception);
            }
        }
        return false;
    }

    @Override
    protected final CodeFragment generate(
            final ReferenceType invocationTarget,
            ContextView context) {
        TestWriter testWriter =
                TestWriter.create(classLoaderProvider);
        // Emits new Properties() through the no-argument constructor descriptor ()V and keeps it
        // in a variable for the later load and return.
        MatcherExpression props = testWriter.newInstance(
                ExecutableInvocation.of(classLoaderProvider.getConstructor(
                        classLoaderProvider.getType(Properties.class.getName()),
                        "()V",
                        Collections.emptyList()
                )),
                new Expression[]{}
        ).assign();

        MethodIdentifier.of(ReflectionUtils.getDeclaredMethod(Class.class, "forName", new Class<?>[]{String.class}));
        // Emits Class.forName with the class name from the context, so the generated test opens
        // the resource relative to the same class that matches checked.
        MatcherExpression cls = testWriter.invokeStatic(
                ModelAttributeNames.classForName(),
                new Expression[]{((Expression) testWriter.literal(
                        context.getMethodIdentifier().getClassName()
                )).asArgument()}
        ).assign();

        // Emits cls.getResourceAsStream(resourceName) and keeps the stream in a variable, which
        // both the load and the close below use.
        MatcherExpression stream = testWriter.invoke(
                ExecutableInvocation.of(classLoaderProvider.getMethod(
                        classLoaderProvider.getType(getResourceAsStreamMethod.className),
                        getResourceAsStreamMethod.methodName,
                        getResourceAsStreamMethod.descriptor,
                        Collections.emptyList()
                )),
                cls,
                new Expression[]{(
                (Expression) testWriter.literal(
                        resourceName)).asArgument()
                }
        ).assign();

        // In the emitted code load must come before close, because reading from a closed stream
        // would fail.
        testWriter.invoke(
                ExecutableInvocation.of(classLoaderProvider.getMethod(
                        classLoaderProvider.getType(loadPropertiesMethod.className),
                        loadPropertiesMethod.methodName,
                        loadPropertiesMethod.descriptor,
                        Collections.emptyList()
                )),
                props,
                new Expression[]{stream}
        ).assign();

        // close is looked up on Closeable but invoked on the stream variable.
        testWriter.invoke(
                ExecutableInvocation.of(classLoaderProvider.getMethod(
                        classLoaderProvider.getType(closeStreamMethod.className),
                        closeStreamMethod.methodName,
                        closeStreamMethod.descriptor,
                        Collections.emptyList()
                )),
                stream,
                new Expression[0]
        ).assign();


        // The generated fragment returns the filled Properties instance.
        return testWriter
                .returning(props);
    }

    @Override
    public String toString() {
        // Gives, for example, name properties-resource type==T && matcher => app.properties,
        // showing the rule name, the supported type, the matcher and the resource.
        return String.format(
                "%s properties-resource type==%s && %s => %s",
                ruleName,
                PropertiesFileProvider.propertiesType,
                matcher,
                resourceName
        );
    }
}
