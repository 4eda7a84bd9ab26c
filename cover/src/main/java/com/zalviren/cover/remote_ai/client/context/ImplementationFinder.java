package com.zalviren.cover.remote_ai.client.context;

import com.zalviren.analysis.ClassEntry;
import com.zalviren.analysis.ClassRepository;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.Visibility;

import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Finds a concrete implementation for an abstract class or interface.
 **/
public final class ImplementationFinder {

  private final ClassRepository classFilter;

  public ImplementationFinder(ClassRepository classFilter) {
    this.classFilter = classFilter;
  }

  /**
   * Find a fitting concrete override of an abstract class or interface.
   *
   * @param classId          The class to find the implementation of.
   * @param requiredAccess   The access requirements passed on to the implementation lookup.
   *
   * @return A set holding the first found implementation, or an empty set.
   */
  public final Set<ClassName> findConcreteOverride(ClassName classId, String requiredAccess) {
    // Holds at most one class. It is empty when the class is neither abstract nor an interface, or
    // when no non-hidden implementation exists.
    Set<ClassName> overrides = new LinkedHashSet<>();
    int modifiers = classFilter.getClassModifiers(classId.getBinaryClassName());
    if (Modifier.isAbstract(modifiers)
        || Modifier.isInterface(modifiers)) {
      // findFirst picks the first non-hidden entry in the order findImplementations returns, so
      // the result depends on that order.
      Optional<ClassEntry> override =
          classFilter.findImplementations(classId.getBinaryClassName(), requiredAccess).stream()
              .filter(cd -> !Visibility.isHidden(cd.name))
              .findFirst();
      if (override.isPresent()) {
        overrides.add(ClassName.ofString(override.get().name));
      }
    }
    return overrides;
  }
}
