/*
 * Finds setter methods for a type's runtime class through the method index and keeps those that
 * resolve reflectively and whose names match the requested name. Each match becomes a RankedMethod
 * at rank 0 that carries the index's string for that setter. An empty list is returned when the
 * class cannot be resolved, when it is a Collection, or when the index query fails; the failure is
 * logged.
 */
package com.zalviren.fuzztest.generation;

import com.zalviren.index.MethodIndex;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.values.executables.ExecutableLookup;
import com.zalviren.fuzztest.engine.PhaseTimer;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.lang.reflect.Executable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class FieldAwareLookup implements MethodLookup {

    private static final Logger LOG = LoggerFactory.getLogger(FieldAwareLookup.class);

    private final MethodIndex index;

    private final PhaseTimer timer;

    public FieldAwareLookup(MethodIndex index,
                            PhaseTimer timer) {
        this.index = index;
        this.timer = timer;
    }

    @Override
    public final List<RankedMethod> lookup(TypeFactory factory, String name) {
        // The runtime class is read only after the factory has been resolved.
        factory.resolve();

        Optional<Class<?>> optionalClass = factory.runtimeClass();
        if (!optionalClass.isPresent()) {
            return Collections.emptyList();
        }
        Class<?> clazz = optionalClass.get();

        // Collection types never get setter candidates from this lookup.
        if (Collection.class.isAssignableFrom(clazz)) {
            return Collections.emptyList();
        }

        String className = clazz.getName();
        Map<NameAndDescriptor, String> map;
        try {
            // The timer scope closes even if getSetters throws, so only the index query is timed
            // as argument inspection.
            try (PhaseTimer.TimerScope ignored = this.timer.timeArgumentInspection()) {
                map = index.getSetters(className);
            }
        } catch (Exception e) {
            LOG.warn("Failed to query setters for class {}", className, e);
            return Collections.emptyList();
        }
        // Results follow the iteration order of the index's setter map.
        return map.entrySet().stream()
                .filter(
                        entry -> {
                            Optional<Executable> optionalMethod =
                                    ExecutableLookup.find(
                                            entry.getKey().toMethodIdentifier(className),
                                            clazz.getClassLoader());
                            // Setters that cannot be found in the class's own loader are dropped.
                            if (!optionalMethod.isPresent()) {
                                return false;
                            }
                            return index.matchesName(optionalMethod.get(), name);
                        })
                .map(
                        entry ->
                                new RankedMethod(
                                        entry.getKey().toMethodIdentifier(className),
                                        Optional.of(entry.getValue()),
                                        0))
                .collect(Collectors.toList());
    }
}
