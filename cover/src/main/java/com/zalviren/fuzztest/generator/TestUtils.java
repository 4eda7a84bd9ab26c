package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.support.SupportLevel;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.fuzzing.checks.ClassSupport;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.LimitationExceptionUtil;
import com.zalviren.tir.FieldEntry;
import com.zalviren.tir.Selectors;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.context.TypeArgumentResolver;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Static utilities on tests.
 * <p>
 * <u>Note to maintainers</u>: these utilities mutate the tests passed as argument.
 */
@CallsUserCodeUnprotected
public class TestUtils {

  private static final Logger logger = LoggerFactory.getLogger(TestUtils.class);

  /**
   * Apply the entries of the first mutation of a test to itself.
   */
  public static void applyFirst(final TestCase testCase) {
    // Only the first mutation is applied; a test with no mutations is left unchanged.
    testCase.getMutations().stream().findFirst()
        .ifPresent(entry -> applyEntries(testCase, entry.getEntries()));
  }

  /** Apply the entries to the test. */
  @SuppressWarnings("unchecked")
  public static void applyEntries(final TestCase testCase,
      final Iterable<FieldEntry> entries) {
    // One writer serves all entries; each assignment is applied as soon as it is built, in the
    // iteration order of the entries.
    final TestCaseWriter writer = TestCaseWriter.forTest(testCase);
    entries.forEach(entry -> writer.assign(entry.field,
        entry.value).apply());
  }

  /**
   * Add a default selector to every test matched by the filter.
   *
   * @param tests Full set of tests to take action upon.
   * @param filter Filter to match the tests.
   * @return true if a change was done upon the tests, false otherwise.
   */
  public static boolean addMatching(final List<TestCase> tests, final MethodSetFilter filter) {
    // True as soon as one test matches; tests that do not match are left untouched.
    boolean changed = false;
    for (TestCase test : tests) {
      if (filter.matchesAnyCall(test)) {
        test.getSelectors().add(Selectors.defaultSelector());
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Add a default selector to every test.
   *
   * @param tests testcases upon which the default selector is applied.
   */
  public static void addDefaults(final List<TestCase> tests) {
    for (TestCase testCase : tests) {
      testCase.getSelectors().add(Selectors.defaultSelector());
    }
  }

  /**
   * Load the {@code Class<?>} matching the given names and
   * returns them.
   *
   * @param names Names of the classes to load.
   * @return The list of classes loaded.
   */
  public static List<Class<?>> loadClasses(List<String> names, ClassLoader classLoader) {
    // Loading stops at the first class that cannot be loaded; the returned list follows the order
    // of names.
    return names
        .stream()
        .map(name -> {
          try {
            return classLoader.loadClass(name);
          } catch (ClassNotFoundException | LinkageError exc) {
            // LinkageError covers classes that are found but fail to link or initialise; both
            // cases become a diagnosed limitation.
            throw new BaseException(
                LimitationExceptionUtil.diagnoseClassLoadingException(exc,
                    Collections.emptyList()));
          }
        })
        .collect(Collectors.toList());
  }

  /**
   * Checks if a class is supported.
   *
   * @param className class to be checked.
   * @return true if a class is supported false otherwise.
   */
  public static boolean isSupported(final Class<?> className) {
    return ClassSupport.isSupported(className, SupportLevel.DEFAULT);
  }

  /**
   * Adds to the test the types resolved for the invocation's parameter types, from the last
   * to the first, and then those resolved for its return type.
   */
  public static void applyTypes(
          final TypeArgumentResolver resolver,
          final ExecutableInvocation invocation,
          final TestCase testCase,
          final ClassLoaderTypes classLoaderTypes) {
    /* Assign the invocation's parameter-types. */
    final List<String> generics = resolver.typeArgumentsOf(invocation.getParameterTypes());
    // Starting the iterator at the end walks the list backwards: for [A, B, C] the parameter types
    // are added C, B, A.
    final ListIterator<String> typeIterator = generics.listIterator(generics.size());
    while (typeIterator.hasPrevious()) {
      final String typeName = typeIterator.previous();
      // Parameter types are all added before any return type.
      TestCaseWriter.forTest(testCase).addParameterType(
              TypeFactory.forType(classLoaderTypes.resolve(typeName)));
    }

    /* Assign the invocation's return-types. */
    resolver.typeArgumentsOf(invocation.getReturnType())
            .forEach(typeName -> TestCaseWriter.forTest(testCase)
                    .addReturnType(TypeFactory.forType(classLoaderTypes.resolve(typeName))));
  }
}
