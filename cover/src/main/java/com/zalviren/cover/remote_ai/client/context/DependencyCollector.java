package com.zalviren.cover.remote_ai.client.context;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;

/**
 * Determines which classes and methods are directly
 * or indirectly referenced from the test target.
 */
public class DependencyCollector {
    /** Source of the classes related to a class. */
    private final NullTypeSource classReferences;

    /** Finder of concrete overrides of a class within the scope. */
    private final ImplementationFinder methodClassFinder;

    /** Lookup of the methods of a class. */
    private final MethodLookup classMethodFinder;

    /** Collector of the classes referenced by a method. **/
    private final SignatureClassCollector scopeFinder;

    /** Collector of the visible dependencies of a method. */
    private final VisibleDependencyCollector methodFieldFinder;

    /** Which scope to use for resolution during collection. **/
    private final String scope;

    /** The initial classes; the first one is the main class. */
    private final List<ClassName> seedClasses;

    /** The initial methods. */
    private final List<MethodIdentifier> seedMethods;

    /** The classes collected so far. */
    private final Set<ClassName> visitedClasses = new LinkedHashSet<>();

    /** The methods collected so far. */
    private final Set<MethodIdentifier> visitedMethods = new LinkedHashSet<>();

    /**
     * Stores the collaborators and seeds and asserts that
     * at least one class is given.
     *
     * @param classReferences Source of the classes related to a class.
     * @param methodClassFinder Finder of concrete overrides of a class within the scope.
     * @param classMethodFinder Lookup of the methods of a class.
     * @param scopeFinder Collector of the classes referenced by a method.
     * @param methodFieldFinder Collector of the visible dependencies of a method.
     * @param scope Which scope to use for resolution during collection.
     * @param classesUnderTest The initial classes; the first one is the main class.
     * @param methodsUnderTest The initial methods.
     * */
    public DependencyCollector(
        NullTypeSource classReferences,
        ImplementationFinder methodClassFinder,
        MethodLookup classMethodFinder,
        SignatureClassCollector scopeFinder,
        VisibleDependencyCollector methodFieldFinder,
        String scope,
        List<ClassName> classesUnderTest,
        List<MethodIdentifier> methodsUnderTest
    ) {
        this.classReferences = classReferences;
        this.methodClassFinder = methodClassFinder;
        this.classMethodFinder = classMethodFinder;
        this.scopeFinder = scopeFinder;
        this.methodFieldFinder = methodFieldFinder;
        this.scope = scope;
        this.seedClasses = classesUnderTest;
        this.seedMethods = methodsUnderTest;
        // Checked only when assertions are enabled. Otherwise an empty list fails later at get(0)
        // in collectDependencies.
        assert !classesUnderTest.isEmpty() : "non-empty classes expected";
    }

    /**
     * Breadth-first search over the classes and methods reachable
     * from the seeds, alternating between new classes and new methods
     * until neither yields anything not visited before.
     */
    public final void collectDependencies() {
        final ClassName mainClass = seedClasses.get(0);
        Set<ClassName> currentClasses = new LinkedHashSet<>();
        currentClasses.addAll(seedClasses);
        Set<MethodIdentifier> currentMethods = new LinkedHashSet<>();
        currentMethods.addAll(seedMethods);

        // Each round passes on only unvisited classes and methods and the visited sets only grow,
        // so the loop ends once a round finds nothing new.
        while (!currentClasses.isEmpty() || !currentMethods.isEmpty()) {
            Set<ClassName> nextClasses = new LinkedHashSet<>();
            Set<MethodIdentifier> nextMethods = new LinkedHashSet<>();

            // The class and every enclosing class are added, so outer classes of a nested class
            // are always collected.
            for (final ClassName currentClass : currentClasses) {
                // the class itself and all classes enclosing it
                final Set<ClassName> enclosedBy = new LinkedHashSet<>();
                ClassName encl = currentClass;
                do {
                    enclosedBy.add(encl);
                } while ((encl = encl.getEnclosingClassName()) != null);
                nextClasses.addAll(enclosedBy);

                nextClasses.addAll(
                    methodClassFinder.findConcreteOverride(currentClass, scope));
            }

            for (final MethodIdentifier methodId : currentMethods) {
                nextClasses.addAll(scopeFinder.referencedClasses(methodId));
                nextClasses.addAll(methodFieldFinder.visibleDependencies(methodId));
            }

            // Removing visited classes first ensures each class is expanded once. Seed classes
            // reach the visited set this way, since they re-add themselves above.
            nextClasses.removeAll(visitedClasses);
            visitedClasses.addAll(nextClasses);

            // The flag is true only for the first seed class.
            for (final ClassName nextClass : nextClasses) {
                    nextMethods.addAll(
                        classMethodFinder.methodsOf(
                            nextClass, scope, nextClass.equals(mainClass)));
            }

            currentClasses.clear();
            currentClasses.addAll(nextClasses);

            nextMethods.removeAll(visitedMethods);
            // Only methods returned by methodsOf are recorded. A seed method appears in the
            // visited set only if some class lookup returns it again.
            visitedMethods.addAll(nextMethods);

            currentMethods.clear();
            currentMethods.addAll(nextMethods);
        }
    }

    /**
     * Accessor for the visited classes.
     * @return The visited classes.
     */
    public final Set<ClassName> getVisitedClasses() {
        // The live set is returned in discovery order, and it changes if collection runs again.
        return visitedClasses;
    }

    /**
     * Accessor for the visited methods.
     * @return The visited methods.
     */
    public final Set<MethodIdentifier> getVisitedMethods() {
        return visitedMethods;
    }
}
