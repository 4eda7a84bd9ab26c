package com.zalviren.fuzztest.generation;

import com.zalviren.index.MethodIndex;
import com.zalviren.cover.commons.adt.Optionals;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.values.executables.ExecutableLookup;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Finds methods by name through the method index, resolves them reflectively and ranks them by
 * where they are declared.
 */
public final class ReflectiveMethodLookup implements MethodLookup {

    private final MethodIndex registry;

    private final ClassLoader classLoader;

    public ReflectiveMethodLookup(MethodIndex registry, ClassLoader classLoader) {
        this.registry = registry;
        this.classLoader = classLoader;
    }

    /**
     * Looks up the methods with the given name on the class of the type
     * factory, ranked by preference.
     *
     * @param factory Method owner class type factory
     * @param name Method name
     * @return List of available methods for given type and name
     */
    @Override
    public final List<RankedMethod> lookup(TypeFactory factory, String name) {
        // A factory with no Java class yields an empty list.
        return factory.runtimeClass().map(clazz -> {
            // Entries with unsupported descriptors are dropped before resolution, and those that
            // fail to resolve in classLoader are silently skipped. The cast requires every index
            // entry to be a MethodIdentifier.
            List<Executable> methods = registry.methodsOf(clazz.getName())
                // Filter entries before resolving them reflectively.
                .keySet().stream()
                .filter(label -> ReflectionUtils.isSupported(label.descriptor))
                .flatMap(given -> Optionals.streamOf(ExecutableLookup.find(given, this.classLoader)))
                .collect(Collectors.toList());
            List<Executable> methodsByRank = new ArrayList<>(methods
                .stream()
                .filter(method -> this.registry.matchesName(method, name))
                .collect(Collectors.toList()));
            String packageName = ClassNames.packagePrefix(clazz);
            // prefer methods declared on the class requested, then methods
            // declared in a type in the same package, then declaring types
            // with fewer type parameters, then by declaring class name
            methodsByRank.sort(
                (Executable e1, Executable e2) -> {
                    boolean directDeclarationE1 = isDeclaredIn(e1, clazz);
                    boolean directDeclarationE2 = isDeclaredIn(e2, clazz);
                    boolean inPackageE1 = isInPackage(e1, packageName);
                    boolean inPackageE2 = isInPackage(e2, packageName);
                    int nTypeParams1 = e1.getDeclaringClass().getTypeParameters().length;
                    int nTypeParams2 = e2.getDeclaringClass().getTypeParameters().length;
                    // Example: a method declared on clazz precedes one inherited from a
                    // same-package supertype. Among other supertypes, one with 0 type parameters
                    // precedes one with 2. Remaining ties are broken by declaring class name.
                    if (directDeclarationE1 != directDeclarationE2) {
                        return directDeclarationE1 ? -1 : 1;
                    } else if (inPackageE1 != inPackageE2) {
                        return inPackageE1 ? -1 : 1;
                    } else if (nTypeParams1 != nTypeParams2) {
                        return nTypeParams1 - nTypeParams2;
                    } else {
                        return e1.getDeclaringClass().getName().compareTo(e2.getDeclaringClass().getName());
                    }
                }
            );
            List<MethodIdentifier> reflectiveMethods = methodsByRank
                .stream()
                .map(MethodIdentifier::of)
                .collect(Collectors.toList());
            List<RankedMethod> rankedMethods = new ArrayList<>();
            // Ranks run 0, -1, -2, ... in sorted order, so the preferred method has the highest
            // rank. RankedMethod.compareTo sorts it last.
            int rank = 0;
            for (MethodIdentifier reflectiveMethod : reflectiveMethods) {
                rankedMethods.add(
                    new RankedMethod(
                        reflectiveMethod,
                        Optional.empty(),
                        rank--));
            }
            return rankedMethods;
        }).orElse(Collections.emptyList());
    }

    private static boolean isDeclaredIn(Executable executable, Class<?> clazz) {
        return clazz.equals(executable.getDeclaringClass());
    }

    private static boolean isInPackage(Executable executable, String packageName) {
        // This is a plain string prefix test on the declaring class name. What matches depends on
        // the exact form packagePrefix returns.
        return executable.getDeclaringClass().getName().startsWith(packageName);
    }

    /**
     * The build methods of the code under test that return the class of the type factory, ranked
     * by position as {@link #lookup} ranks them. Those that do not resolve, or that are already on
     * the call trace, are left out, so no value is built through itself.
     */
    public final List<RankedMethod> findMethods(TypeFactory factory, List<Executable> history) {
        List<RankedMethod> rankedMethods = new ArrayList<>();
        int rank = 0;
        for (MethodIdentifier method : factory.runtimeClass()
                .map(clazz -> registry.buildMethodsFor(clazz.getName()))
                .orElse(Collections.emptyList())) {
            if (ExecutableLookup.find(method, classLoader).filter(e -> !history.contains(e)).isPresent()) {
                rankedMethods.add(new RankedMethod(method, Optional.empty(), rank--));
            }
        }
        return rankedMethods;
    }
}
