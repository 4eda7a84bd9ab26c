/*
 * Builds expressions for constructed objects in two ways. Method, Constructor and Field objects
 * from java.lang.reflect are rebuilt as calls to the matching Class lookup method, with the traced
 * constructor arguments as receiver and arguments. Any other class is looked up, first directly
 * and then through its supertypes, in a static table of factory methods filled once at class load.
 * If the trace holds a call to one of those factories that starts before the use-site priority,
 * the result of that call is returned. Proxy classes and classes the loader cannot find are left
 * to other resolvers.
 */
package com.zalviren.cover.ris.c.a.resolve;

import com.zalviren.cover.commons.reflect.ClassSetUtils;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.c.a.graph.ChainBuilder;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.expression.MethodInvocationExpr;
import com.zalviren.cover.ris.expression.UnknownExpr;
import com.zalviren.cover.ris.mock.UseSite;
import com.zalviren.cover.ris.trace.ArrayValue;
import com.zalviren.cover.ris.trace.ClassValue;
import com.zalviren.cover.ris.trace.ConstructorInvocation;
import com.zalviren.cover.ris.trace.InvocationRecord;
import com.zalviren.cover.ris.trace.ObjectValue;
import com.zalviren.cover.ris.trace.SpringModel;
import com.zalviren.cover.ris.trace.TraceElement;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Resolves reflection objects and values created by registered factory methods.
 */
public class ReflectionValueResolver implements ValueResolver {
    private static final Logger LOG = LoggerFactory.getLogger(ReflectionValueResolver.class);
    /**
     * Keyed by the produced type. Insertion order is kept, and repeated registrations for one type
     * append to the same list, so earlier registrations are tried first.
     */
    private static final Map<Class<?>, List<MethodSignature>> factoriesByClass;
    /**
     * Signature of Class.getDeclaredMethod, emitted when a traced Method object has to be rebuilt;
     * the two fields below do the same for getDeclaredConstructor and getDeclaredField.
     */
    private static final MethodSignature declaredMethodFactory;
    private static final MethodSignature declaredConstructorFactory;
    private static final MethodSignature declaredFieldFactory;

    static {
        factoriesByClass = new LinkedHashMap<>();
        // Both Files.newByteChannel overloads end up in one list under FileChannel, in the order
        // they are registered here.
        registerMethodFactory(FileChannel.class, Files.class,
                "newByteChannel", Path.class, OpenOption[].class);
        registerMethodFactory(FileChannel.class, Files.class,
                "newByteChannel", Path.class, Set.class, FileAttribute[].class);
        
        // A pattern-based signature can match several overloads under one registration.
        registerFactories(File.class,
            MethodSignature.forPattern(File.class,
                "createTempFile:\\([^;]*;[^;]*;\\)"));
        
        // Path has two registered sources, Paths.get and then File.toPath; since that is the
        // lookup order, a qualifying Paths.get call is preferred.
        registerFactories(Path.class,
            MethodSignature.forPattern(Paths.class,
                "get:\\(.*\\)Ljava/nio/file/Path;"));
        registerFactories(Path.class,
            MethodSignature.forName(File.class, "toPath"));

        // These lookups name methods that Class declares, so a NoSuchMethodException is rethrown
        // as an AssertionError instead of being handled.
        try {
            Method declMethodFactory =
                Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            declaredMethodFactory = MethodSignature.forMethod(declMethodFactory);

            Method declConstructorFactory =
                Class.class.getDeclaredMethod("getDeclaredConstructor", Class[].class);
            declaredConstructorFactory = MethodSignature.forMethod(declConstructorFactory);

            Method declFieldFactory =
                    Class.class.getDeclaredMethod("getDeclaredField", String.class);
            declaredFieldFactory = MethodSignature.forMethod(declFieldFactory);
        } catch (NoSuchMethodException ex) {
            throw new AssertionError("Unreachable", ex);
        }
    }

    private final SpringModel classFilter;
    private final ClassLoader classLoader;

    public ReflectionValueResolver(final SpringModel classFilter,
            final ClassLoader classLoader) {
        this.classFilter = classFilter;
        this.classLoader = classLoader;
    }

    /**
     * Looks up a public method by exact name and parameter types; a missing method throws
     * AssertionError, which stops the static initializer.
     */
    private static void registerMethodFactory(
            final Class<?> target, final Class<?> owner,
            final String name, final Class<?> ... params) {
        try {
            Method m = owner.getMethod(name, params);
            registerFactories(target, MethodSignature.forMethod(m));
        } catch (NoSuchMethodException ex) {
            throw new AssertionError("Method not found, this should never happen", ex);
        }
    }

    private static void registerFactories(
            final Class<?> target, final MethodSignature ... factories) {
        registerFactoryList(target, Arrays.asList(factories));
    }

    /**
     * Raw types let signature arrays and lists share this path; an empty list is rejected only
     * when assertions are enabled.
     */
    private static void registerFactoryList(final Class target,
            final List factories) {
        assert !factories.isEmpty() : "You surely didn't intend to do this";
        factoriesByClass.computeIfAbsent(target, key -> new ArrayList<>())
                .addAll(factories);
    }

    @Nullable
    @Override
    public final Expr resolve(final TraceElement arg,
            final UseSite usage, final StepGraph chainSite) {
        // Only constructor invocations can be reflection objects or factory products, so every
        // other element is passed on.
        if (!(arg instanceof ConstructorInvocation)) {
            return null;
        }

        final ConstructorInvocation creation = (ConstructorInvocation) arg;
        // Proxy class names are skipped here so that the Spring and proxy resolvers handle them.
        if (classFilter.hasProxyInterfaces(creation.method.className)) {
            //proxy classes are left to the other resolvers
            return null;
        }

        // Reflection objects are matched by exact class name; any other java.lang.reflect class
        // falls through to the factory lookup below.
        if (creation.method.className
                .startsWith("java.lang.reflect.")) {
            final StepGraph graph = chainSite;
            final ConstructorInvocation copy = creation;
            final MethodInvocationExpr invocationCopy;

            final MethodInvocationExpr invocationExpr;
            switch (creation.method.className) {
                // For Method, argument 0 is a class value, argument 1 an object value and argument
                // 2 an array value; they become receiver, name and parameter types of
                // getDeclaredMethod. The count and types are checked only with assertions enabled.
                case "java.lang.reflect.Method":
                    assert copy.arguments.length == 11 : "j.l.reflect.Method." +
                            "<init> has 11 parameters";

                    assert (copy.arguments[0] instanceof ClassValue) :
                        String.format("Expected first argument to be of type ClassValue but got %s",
                            copy.arguments[0].getClass().getName());
                    assert (copy.arguments[1] instanceof ObjectValue) :
                        String.format("Expected second argument to be of type ImmediateValue but got %s",
                            copy.arguments[1].getClass().getName());
                    assert
                      (copy.arguments[2] instanceof ArrayValue) :
                        String.format("Expected third argument to be of type ArrayValue but got %s",
                            copy.arguments[2].getClass().getName());

                    ChainBuilder visitor = graph.createVisitor();
                    final UnknownExpr receiver =
                            visitor.valueExpr(copy.arguments[0]);
                    final UnknownExpr name =
                            visitor.valueExpr(copy.arguments[1]);
                    final UnknownExpr parameterTypes =
                            visitor.valueExpr(copy.arguments[2]);

                    invocationExpr =
                            visitor.invocation(declaredMethodFactory, copy,
                            receiver, name, parameterTypes);

                    break;
                // For Constructor, argument 0 (a class value) becomes the receiver and argument 1
                // (an array value) the single argument of getDeclaredConstructor.
                case "java.lang.reflect.Constructor":
                    assert copy.arguments.length == 8 : "j.l.reflect.Constructor." +
                            "<init> has 8 parameters";

                    assert (copy.arguments[0] instanceof ClassValue) :
                        String.format("Expected first argument to be of type ClassValue but got %s",
                            copy.arguments[0].getClass().getName());
                    assert (copy.arguments[1] instanceof ArrayValue) :
                        String.format("Expected second argument to be of type ArrayValue but got %s",
                            copy.arguments[1].getClass().getName());


                    visitor = graph.createVisitor();
                    final UnknownExpr declaringClass =
                        visitor.valueExpr(copy.arguments[0]);
                    final UnknownExpr exceptionTypes =
                        visitor.valueExpr(copy.arguments[1]);

                    invocationExpr =
                        visitor.invocation(declaredConstructorFactory, copy,
                            declaringClass, exceptionTypes);

                    break;

                // For Field, only the first two of at least two arguments are used: the class
                // value is the receiver and the object value is the name passed to
                // getDeclaredField.
                case "java.lang.reflect.Field":
                    assert copy.arguments.length >= 2 : new StringBuilder(
                        "j.l.reflect.Field.<init> should have at least " +
                                "2 parameters, but got ").append(copy.arguments.length).toString();

                    assert (copy.arguments[0] instanceof ClassValue) :
                        String.format("Expected first argument to be of type ClassValue but got %s",
                            copy.arguments[0].getClass().getName());
                    assert (copy.arguments[1] instanceof ObjectValue) :
                        String.format("Expected second argument to be of type ImmediateValue but got %s",
                            copy.arguments[1].getClass().getName());


                    visitor = graph.createVisitor();
                    final UnknownExpr fieldClass =
                        visitor.valueExpr(copy.arguments[0]);
                    final UnknownExpr fieldName =
                        visitor.valueExpr(copy.arguments[1]);

                    invocationExpr =
                        visitor.invocation(declaredFieldFactory, copy,
                            fieldClass, fieldName);

                    break;
                // A null here sends the element on to the factory lookup instead of returning.
                default:
                    invocationExpr = null;
            }

            if ((invocationCopy = invocationExpr) != null) {
                return invocationCopy;
            }
        }

        final Class resolved;
        // The factory table is keyed by Class objects, so the name must be loaded through the
        // given loader; an unknown class yields null rather than an error.
        try {
            resolved = this.classLoader.
                    loadClass(creation.method.className);
        } catch (ClassNotFoundException ex) {
            //silently swallow the exception
            return null;
        }

        final List factories;
        // Tries the exact class first, then each supertype in the order ClassSetUtils returns
        // them, and leaves the labelled block at the first one with an entry. For example, a class
        // with no entry of its own but with FileChannel among its supertypes gets the two
        // newByteChannel signatures.
        findFactories: //see if there is a registered factory method
        {
            List regFactories;
            if ((regFactories = factoriesByClass.get(resolved)) == null) {
                for (Class supertype : ClassSetUtils.allSupertypes(resolved)) {
                    if ((regFactories = factoriesByClass.get(supertype))
                            != null) {
                        factories = regFactories;
                        break findFactories;
                    }
                }

                factories = null;
            } else {
                factories = regFactories;
            }
        }

        if (factories == null) {
            //no registered factory for this class
            return null;
        }

        final List<InvocationRecord> calls;
        // Keeps only calls recorded for this element whose method equals one of the factory
        // signatures; with none, there is nothing to build from.
        if ((calls = classFilter.getCalls(arg, false)
                .stream()
                .filter(inv -> factories.contains(inv.method))
                .collect(Collectors.toList())).isEmpty()) {

            //no calls of a registered factory
            return null;
        }

        // The priority is a trace position taken from the use site, and only factory calls that
        // start before it are eligible.
        int priority = ValueResolver.priority(usage);
        Optional<InvocationRecord> selection = Optional.empty();

        assert !factories.isEmpty() : "Expected non-empty list of factories";
        candidates: //try to find an invocation of a registered factory
        {
            // Factories are tried in registration order, and the first factory with an eligible
            // call wins even when a later factory's call started earlier. For example, with
            // priority 10, a Paths.get call at start 5 is chosen over a File.toPath call at start
            // 3.
            for (Object factory : factories) {
                selection = calls.stream()
                        .filter(inv -> inv.method.equals(factory))
                        .filter(inv -> {
                            if (inv.getStart() < priority) {
                                return true;
                            }

                            return false;
                        }).findFirst();

                if (selection.isPresent()) {
                    break candidates;
                }
            }
        }

        // The constructed object itself must also start before the priority, otherwise null is
        // returned.
        if (creation.getStart() >= priority) {
            return null;
        }

        MethodInvocationExpr expr;
        // The expression stands for the result of the chosen factory call.
        return expr = chainSite.createVisitor()
            .invocationResult(selection.get());
    }
}
