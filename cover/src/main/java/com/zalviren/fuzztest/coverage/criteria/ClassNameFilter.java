package com.zalviren.fuzztest.coverage.criteria;

import com.zalviren.index.MethodIndex;
import com.zalviren.cover.agent.coverage.RecordingFilter;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.logging.LoggerFactory;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;

public class ClassNameFilter implements RecordingFilter {
  private static final Logger logger = LoggerFactory.getLogger(ClassNameFilter.class);

  /**
   * Classes we consider relevant during a test run.
   * This includes the MUT-declaring class and the classes found by the method index that pass the filter.
   */
  private final Set<String> classNames = new LinkedHashSet<>();

  public ClassNameFilter(final MethodIndex methodIndex, final Class<?> mutClass, final int depth) {
    // The MUT's own class is always included, even where the filter below would reject its name.
    classNames.add(mutClass.getName());

    // Rejects array type names, bootstrap classes and names under the Spring and Commons Logging
    // prefixes. Names under org.springframework.samples. pass, except the one excluded class.
    final Predicate<String> filter = (final String name) -> (!name.startsWith("[") // Skip arrays.
            && !ClassNames.isBootstrapClass(name)
            && !name.startsWith("org.springframework.") // Skip Spring classes.
            && !name.startsWith("org.apache.commons.logging")) // Skip Commons Logging.
            || (name.startsWith("org.springframework.samples.") // Keep Spring samples,
                && !name.equals("org.springframework.samples.petclinic.owner.Owner")); // except this one.
    classNames.addAll(methodIndex.reachableClasses(mutClass.getName(), depth, filter));
  }

  /**
   * @param clazz A possibly-instrumented class that has been loaded
   * @return Should the agent count its coverage
   */
  public boolean matches(final Class<?> clazz) {
    // Matching uses only the binary name, so classes with the same name from different loaders all
    // match.
    return classNames.contains(clazz.getName());
  }
}
