/*
 * Finds the methods that can be called on a given runtime type under a given name. It reads the
 * indexed methods of the runtime class, keeps those that resolve by reflection in that class's
 * loader and whose executable matches the name, then wraps each as a ranked method scored by
 * scoreBy and sorted. A type with no runtime class, or an index read that fails, gives an empty
 * list.
 */
package com.zalviren.fuzztest.generation;

import com.zalviren.index.MethodIndex;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.MethodReference;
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

/**
 * Implementation of {@link MethodLookup} that looks methods up through the method index and
 * resolves them by reflection.
 */
public class ReflectionCaseProvider implements MethodLookup {
  private static final Logger logger = LoggerFactory.getLogger(ReflectionCaseProvider.class);
  private final MethodIndex methodIndex;
  private final PhaseTimer timer;

  public ReflectionCaseProvider(
      final MethodIndex methodIndex,
      final PhaseTimer timer) {
    this.methodIndex = methodIndex;
    this.timer = timer;
  }

  @Override
  public final List<RankedMethod> lookup(
      final TypeFactory instanceType, final String methodName) {
    if (!instanceType.getRuntimeClass().isPresent()) {
      return Collections.emptyList();
    }

    final Class<?> fuzzedInstanceClass = (Class<?>) instanceType.getRuntimeClass().get();
    final String fuzzedInstanceClassName = fuzzedInstanceClass.getName();

    final Map<MethodIdentifier, String> index;
    // Only the index read is timed, as argument inspection, and its failure is logged as a warning
    // rather than rethrown.
    try (final PhaseTimer.TimerScope ignored = this.timer.timeArgumentInspection()) {
      index = methodIndex.methodsOf(fuzzedInstanceClassName);
    } catch (final Exception ex) {
      logger.warn("Could not read indexed methods of {}", fuzzedInstanceClassName, ex);
      return Collections.emptyList();
    }

    // Each entry's key is both resolved and scored, and its value becomes the optional string of
    // the ranked method.
    return index.entrySet().stream()
        .filter(e -> {
          final Optional<?> executable = ExecutableLookup.find(
              e.getKey(), fuzzedInstanceClass.getClassLoader());
          if (!executable.isPresent()) {
            return false;
          }
          return methodIndex.matchesName((Executable)executable.get(), methodName);
        })
        .map(t -> new RankedMethod(
            t.getKey(),
            Optional.of(t.getValue()),
            scoreBy(fuzzedInstanceClass, t.getKey())))
        .sorted()
        .collect(Collectors.toList());
  }

  /**
   * A receiver that is not a Collection always scores 1. For a Collection, add(Object) scores 2,
   * addAll(Collection) scores -6 and every other method -15. The switch key joins the name with
   * the JVM descriptor, so only those exact signatures count; add(int, Object), for example, falls
   * to the default.
   */
  private static int scoreBy(final Class<?> receiver, final MethodIdentifier signature) {
    int rank = 1;
    if (Collection.class.isAssignableFrom(receiver)) {
      switch (signature.methodName + ":" + signature.descriptor) {
        case "add:(Ljava/lang/Object;)Z":
          rank += 1;
          break;
        case "addAll:(Ljava/util/Collection;)Z":
          rank -= 7;
          break;
        default:
          rank -= 16;
          break;
      }
    }
    return rank;
  }
}
