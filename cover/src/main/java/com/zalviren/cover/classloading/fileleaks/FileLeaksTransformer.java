/*
 * Selects classes for file-leak instrumentation from the method tables of the close, open and
 * create visitors. Static setup merges those tables into two things: a list of owner classes,
 * returned as the target classes, and a set of internal class names, which appliesTo checks.
 * Classes that match are then visited by FileLeaksClassVisitor.
 */
package com.zalviren.cover.classloading.fileleaks;

import com.zalviren.cover.classloading.InstrumentationStep;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * FileLeaksTransformer scans classes for possible file/sockets leaks.
 */
public final class FileLeaksTransformer implements InstrumentationStep {

    /** Single static instance. */
    public static final InstrumentationStep INSTANCE =
            new FileLeaksTransformer();

    @Override
    public final boolean appliesTo(ClassLoader classLoader,
        String className,
        Class<?> classBeingRedefined) {
        // className must be in slash form, such as java/io/FileInputStream, because the set holds
        // internal names.
        return trackedClassNames.contains(className);
    }

    @Override
    public final ClassVisitor createVisitor(ClassVisitor visitor,
        ClassLoader classLoader) {
        return new FileLeaksClassVisitor(visitor);
    }

    @Override
    public final List<Class<?>> getTargetClasses() {
        return trackedClasses;
    }

    private static final List<Class<?>> trackedClasses;
    private static final Set<String> trackedClassNames;
    static {
        // Reading these maps first runs the visitors' static initialisers, so the maps are filled
        // before they are merged.
        List<Map<MethodReference, Class<?>>> methodMaps =
            Arrays.asList(
                FileCloseVisitor.closeMethods,
                FileOpenVisitor.openMethods,
                FileCreateVisitor.createMethods);
        // distinct drops owners registered for more than one method and keeps first-seen order:
        // close owners, then open, then create.
        trackedClasses =
            methodMaps
                    .stream()
                    .map(Map::values)
                    .flatMap(Collection::stream)
                    .distinct()
                    .collect(Collectors.toList());
        trackedClassNames =
            methodMaps.stream()
                    .map(Map::keySet)
                    .flatMap(Collection::stream)
                    .map(k -> k.className)
                    .collect(StreamCollectors.toSet());
    }
}
