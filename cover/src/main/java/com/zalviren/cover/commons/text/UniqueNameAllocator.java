package com.zalviren.cover.commons.text;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A utility class to get unique names. The set of used names of which candidate names need to be
 * unique is considered to be an input parameter of generating a unique name.
 */
public class UniqueNameAllocator {
  /**
   * Maps an allocated name to the next suffix to try when that name is asked for as a base.
   */
  private final Map<String, Integer> usedNameSuffixes = new LinkedHashMap<>();
  private final Set<String> usedNames = new LinkedHashSet<>();

  /**
   * Used to centralize the logic that when {@code n} is null it should be ignored and only
   * {@code base} used.
   */
  public static String candidateName(String base, @Nullable Integer n) {
    // For example, ("x", null) gives "x" and ("x", 3) gives "x3".
    if (n == null) {
      return base;
    }
    return base + n;
  }

  private static Integer successor(@Nullable Integer i) {
    // Null stands for the bare name. The next suffix after it is 2, so names run x, x2, x3 with no
    // x1.
    return i == null ? 2 : i + 1;
  }

  public String getUniqueName(String base) {
    // Entries are stored under the allocated name, so repeated calls for "x" start from 2. The
    // calls give "x", then "x2", then rescan "x2" and give "x3".
    Integer latestUsedSuffix = usedNameSuffixes.getOrDefault(base, null);

    latestUsedSuffix = getFirstUnusedSuffix(base, usedNames, latestUsedSuffix);
    String result = candidateName(base, latestUsedSuffix);

    usedNames.add(result);
    usedNameSuffixes.put(result, successor(latestUsedSuffix));
    return result;
  }

  /**
   * Compute the first unused name given a base name, used names and the latest suffix
   * used in the names
   *
   * @param base the base name
   * @param usedNames the set of used names
   * @param latestUsedSuffix the latest suffix that was used for a name, null means that the name
   *     without a suffix is tried first.
   */
  public static String getFirstUnusedName(
      String base, Collection<String> usedNames, @Nullable Integer latestUsedSuffix) {
    Integer firstUsedSuffix = getFirstUnusedSuffix(base, usedNames, latestUsedSuffix);
    return candidateName(base, firstUsedSuffix);
  }

  /**
   * Counts the suffix up from {@code latestUsedSuffix} until the candidate name is not used.
   */
  private static Integer getFirstUnusedSuffix(
      String base, Collection<String> usedNames, @Nullable Integer latestUsedSuffix) {
    // Terminates for any finite collection, since each step tries a new suffix.
    while (usedNames.contains(candidateName(base, latestUsedSuffix))) {
      latestUsedSuffix = successor(latestUsedSuffix);
    }
    return latestUsedSuffix;
  }
}
