package com.zalviren.cover.remote_ai.client.context;

import com.zalviren.analysis.ClassRepository;
import com.zalviren.cover.commons.reflect.Methods;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.stream.StreamCollectors;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects methods of a class to make a stub that shows the methods offered by that class.
 **/
public final class MethodLookup {

  private final ClassRepository classFilter;

  public MethodLookup(ClassRepository classFilter) {
    this.classFilter = classFilter;
  }

  /**
   * Find the methods of the given class. Static initializers and synthetic methods are skipped.
   *
   * @param classId  The class to find methods in.
   * @param method   The access value each method is checked against.
   * @param isStatic If false, only constructors and methods that are used elsewhere are kept.
   *
   * @return The relevant methods in the class.
   */
  public final Set<MethodIdentifier> methodsOf(ClassName classId, String method, boolean isStatic) {
    // Constructors are added first and pass none of the filters below. Declared methods follow,
    // minus <clinit>, synthetic and inaccessible ones.
    Set<MethodIdentifier> context = new LinkedHashSet<>();
    context.addAll(classFilter.getConstructors(classId.getBinaryClassName()));
    Set<?> referencedInRepo = classFilter.getUsedSignatures(classId.getBinaryClassName());
    context.addAll(classFilter.findMethods(c -> c.equals(classId.getBinaryClassName()))
                       .stream()
                       .filter(type -> !type.getMethodName().equals("<clinit>"))
                       .filter(m -> !Methods.isSynthetic(classFilter.getMethodModifiers(m)))
                       .filter(mId -> classFilter.isAccessible(mId, method))
                       .filter(m -> isStatic || m.isConstructor() || referencedInRepo.contains(m.getSignature()))
                       .collect(StreamCollectors.toSet()));
    return context;
  }
}
