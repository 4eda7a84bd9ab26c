/*
 * Orders fully qualified candidate class names so that the minimum is the preferred import: names
 * in the owner package first, then java.lang, then the fallback rules in compare.
 * Comparator.comparing on a boolean puts false, which here means the package matches, before true.
 */
package com.zalviren.cover.remote_ai.client.rewrite;

import com.zalviren.cover.commons.reflect.ClassNames;

import java.util.Comparator;

final class ImportOrder implements Comparator<String> {
  private final String prefix;

  private static Comparator<String> byOwnerMatch(final String ownerImport) {
    return Comparator.comparing(i -> !ClassNames.packageOf(i).equals(ownerImport));
  }

  private ImportOrder(final String generatedPackage) {
    prefix = generatedPackage;
  }

  static Comparator<String> create(final String owner, final String generatedPackage) {
    return byOwnerMatch(owner)
        .thenComparing(byOwnerMatch("java.lang"))
        .thenComparing(new ImportOrder(generatedPackage));
  }

  @Override
  public final int compare(final String o1, final String o2) {
    // Names starting with prefix come before all others, then names starting with java (which also
    // covers javax), then the rest alphabetically; two java names compare in reverse.
    if (o1.startsWith(prefix)) {
      if (!o2.startsWith(prefix)) {
        return -1;
      }
    } else if (o1.startsWith("java")) {
      if (o2.startsWith(prefix)) {
        return 1;
      } else if (o2.startsWith("java")) {
        return o2.compareTo(o1);
      } else {
        return -1;
      }
    } else if (o2.startsWith(prefix)) {
      return 1;
    } else if (o2.startsWith("java")) {
      return 1;
    }
    return o1.compareTo(o2);
  }
}
