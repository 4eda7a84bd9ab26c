/*
 * Resolves a trace element to a step that reads a static field holding it. Object and class values
 * are never resolved here, and neither is an element with no listed static fields. Fields are
 * tried in three tiers: classes under "java.", then "javax.", then any class outside the JDK
 * internal prefixes. Only fields that pass the accessibility check count, and the first such field
 * in list order wins. The chosen field reference goes to the graph's builder together with the
 * element.
 */
package com.zalviren.cover.ris.c.a.resolve;

import com.zalviren.analysis.AccessChecker;
import com.zalviren.cover.commons.reflect.ClassSetUtils;
import com.zalviren.cover.commons.reflect.InstanceMethodReference;
import com.zalviren.cover.commons.reflect.ReflectionException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.lookup.ExecutableLookup;
import com.zalviren.cover.ris.mock.UseSite;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.trace.ClassValue;
import com.zalviren.cover.ris.trace.ObjectValue;
import com.zalviren.cover.ris.trace.SpringModel;
import com.zalviren.cover.ris.trace.TraceElement;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/** Resolves a trace element to a step reading an accessible field that holds it. */
public class FieldLookupResolver implements ChainSelector {

  /**
   * Supplies, per element, the static fields known to hold that value.
   */
  private final SpringModel classPath;
  /**
   * Passed with name to the field matcher to decide whether a field can be used from here.
   */
  private final AccessChecker context;
  private final String name;
  private final ClassLoader classLoader;

  static {
    LoggerFactory.getLogger(FieldLookupResolver.class);
  }

  public FieldLookupResolver(
      SpringModel classPath,
      ClassLoader loader,
      AccessChecker context,
      String name) {
    this.classPath = classPath;
    this.context = context;
    this.name = name;
    this.classLoader = loader;
  }

  @Override
  @Nullable
  public final Expr resolve(
      TraceElement type,
      UseSite context,
      StepGraph graph) {
    if (type instanceof ObjectValue || type instanceof ClassValue) {
      return null;
    }
    List<InstanceMethodReference> fields = classPath.getStaticFields(type);
    if (fields.isEmpty()) {
      return null;
    }
    // Search for fields in `java` or `javax` package first
    InstanceMethodReference match;
    // For fields [com.foo.A.X, java.util.B.Y], both accessible, java.util.B.Y is chosen even
    // though it comes later in the list.
    Optional<InstanceMethodReference> match_java = findByPrefix("java.", fields);
    if (match_java.isPresent()) {
      match = match_java.get();
    } else {
      Optional<InstanceMethodReference> match_javax = findByPrefix("javax.", fields);
      if (match_javax.isPresent()) {
        match = match_javax.get();
      } else {
        // Not found, then we ignore JDK internal classes and proceed
        match = fields.stream()
            .filter(this::isNotJdkClass)
            .filter(this::isAccessibleField)
            .findFirst().orElse(null);
      }
    }
    // Could not find suitable field
    if (match == null) {
      return null;
    }
    // A null from findByPrefix or the fallback has already returned, so match is non-null here.
    return graph.createVisitor().build(type, match);
  }

  /**
   * @param pkg Qualified name, such as `java.`, `java.sql.`
   * @return The first accessible field reference with matching package name, if any
   */
  private Optional<InstanceMethodReference> findByPrefix(
      String pkg,
      List<InstanceMethodReference> fields) {
    return fields.stream()
        .filter(field -> field.getClassName().startsWith(pkg))
        .filter(this::isAccessibleField)
        .findFirst();
  }

  private boolean isAccessibleField(InstanceMethodReference field) {
    Field resolved;
    try {
      // A field that cannot be loaded through this class loader is treated as inaccessible, so it
      // is skipped instead of failing the whole lookup.
      resolved = field.resolveField(classLoader);
    } catch (ReflectionException ex) {
      return false;
    }
    return ClassSetUtils.isValidField(resolved)
        && ExecutableLookup.matchesField(context, resolved, name);
  }

  private boolean isNotJdkClass(InstanceMethodReference field) {
    String className = field.getClassName();
    // Each prefix is checked separately because "com.sun." does not start with "sun.".
    return !className.startsWith("jdk.")
        && !className.startsWith("sun.")
        && !className.startsWith("com.sun.")
        && !className.startsWith("com.oracle.");
  }
}
