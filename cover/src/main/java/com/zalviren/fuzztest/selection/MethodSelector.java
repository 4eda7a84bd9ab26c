/*
 * Ranks fuzz-test candidate methods and returns the identifiers of the first N of them. Candidates
 * from anonymous or local classes are dropped unless every candidate is one. The rest are sorted
 * with accessible declaring classes first. Within the same accessibility, methods whose class has
 * the cheaper constructor come first, and ties fall back to method identifier order. Constructor
 * cost sums a per-argument price, so classes buildable from primitives or cheap types rank ahead
 * of those needing arbitrary objects.
 */
package com.zalviren.fuzztest.selection;

import com.zalviren.analysis.MethodCandidate;
import com.zalviren.analysis.testability.TestabilityReason;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Selects methods and their constructors to use for fuzz testing.
 */
public class MethodSelector {

  static {
    LoggerFactory.getLogger(MethodSelector.class);
  }

  /**
   * Matches candidates declared in anonymous or local classes.
   */
  private static final Predicate<MethodCandidate> reflectableFilter =
      candidate -> candidate.methodId.isAnonymousClass() || candidate.methodId.isLocalClass();

  /**
   * Object types listed here cost 10 per argument instead of 1000.
   */
  private static Set<String> cheapTypes = new LinkedHashSet<>();

  static {
    cheapTypes.add("java.lang.String");
    cheapTypes.add("java.io.InputStream");
  }

  private static Comparator<MethodCandidate> candidateOrder = new Comparator<MethodCandidate>() {
    @Override
    public int compare(MethodCandidate lhs, MethodCandidate rhs) {
      // An accessible declaring class sorts before an inaccessible one, whatever its cost.
      return lhs.classInfo.accessible == rhs.classInfo.accessible
          ? compareCost(lhs, rhs)
          : !lhs.classInfo.accessible ? 1 : -1;
    }

    private int compareCost(MethodCandidate lhs, MethodCandidate rhs) {
      // A class with no callable constructor costs Integer.MAX_VALUE, so it sorts after every
      // constructible class of the same accessibility.
      int lhsCost = minimumConstructorCost(lhs.classInfo.constructors);
      int rhsCost = minimumConstructorCost(rhs.classInfo.constructors);
      if (lhsCost == rhsCost) {
        // When constructors have equal cost, sort alphabetically to keep stable ordering between
        // runs
        return lhs.methodId.compareTo(rhs.methodId);
      }
      return Integer.compare(lhsCost, rhsCost);
    }
  };

  private static int minimumConstructorCost(Map<MethodIdentifier, TestabilityReason> constructors) {
    // An empty map, or one where every entry is NOT_CALLABLE, leaves this at Integer.MAX_VALUE.
    int cost = Integer.MAX_VALUE;
    for (Map.Entry<MethodIdentifier, TestabilityReason> entry : constructors.entrySet()) {
      if (entry.getValue().getCategory().equals(TestabilityMessage.Category.NOT_CALLABLE)) {
        continue;
      }

      MethodIdentifier ctorId = entry.getKey();
      int ctorCost;
      // Callable entries that are not real constructors, such as factory methods, get the worst
      // cost.
      if (!ctorId.methodName.equals("<init>")) {
        ctorCost = Integer.MAX_VALUE;
      } else {
        Type[] argumentTypes = Type.getArgumentTypes(ctorId.descriptor);
        // Example: a constructor taking (String, int[], Object) costs 10 + (1 + 1) + 1000 = 1012.
        ctorCost =
            Stream.of(argumentTypes)
                .collect(
                    Collectors.reducing(
                        0, MethodSelector::argumentCost, (sum, current) -> sum + current));
      }

      cost = Integer.min(ctorCost, cost);
    }
    return cost;
  }

  private static int argumentCost(Type argument) {
    if (argument.getSort() == Type.ARRAY) {
      // Each array dimension adds 1 to the element's cost, so String[][] costs 2 + 10 = 12.
      return argument.getDimensions() + argumentCost(argument.getElementType());
    }

    if (argument.getSort() != Type.OBJECT) {
      return 1;
    }

    String className = argument.getClassName();
    if (cheapTypes.contains(className)) {
      return 10;
    }
    return 1000;
  }

  public static List<MethodIdentifier> selectCandidates(
      Set<MethodCandidate> candidates, int numberOfMethodsToConsider) {
    Stream<MethodCandidate> filteredCandidates = candidates.stream();
    // When not every candidate matches the filter, drop the ones that do.
    if (candidates.stream().allMatch(reflectableFilter) == false) {
      filteredCandidates = filteredCandidates.filter(reflectableFilter.negate());
    }

    // Stream.limit throws IllegalArgumentException when numberOfMethodsToConsider is negative.
    List<MethodIdentifier> methodIds =
        filteredCandidates
            .sorted(candidateOrder)
            .limit(numberOfMethodsToConsider)
            .map(candidate -> candidate.methodId)
            .collect(Collectors.toList());
    return methodIds;
  }
}
