package com.zalviren.fuzztest.coverage.criteria;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.fuzztest.engine.RunResult;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.IntStream;

import org.slf4j.Logger;

/**
 * Tracks the values passed as the first enum argument of the method under test.
 *
 * <p>For example,
 *
 * <pre><code>
 *  void badPattern(int i, final MyEnum e) {
 *   switch(e) {
 *    case A:
 *     doSomething();
 *   ...
 *   }
 *  }
 * </code></pre>
 *
 */
public class EnumArgumentCoverage implements Coverage {
  private static final Logger logger = LoggerFactory.getLogger(EnumArgumentCoverage.class);

  /**
   * Index into result.args of the first enum parameter, or -1 when there is none. Enum parameters
   * after the first are never tracked.
   */
  private final int firstEnumIndex;
  private final Set<Object> seenEnums = new LinkedHashSet<>();
  private final ExecutableInvocation method;

  /**
   * Create new enum coverage for the given method.
   *
   * @param method The method we are tracking coverage of enum arguments
   */
  public EnumArgumentCoverage(final ExecutableInvocation method) {
    this.method = method;
    final TypeFactory[] parameterTypes = method.parameterTypes();
    // Look for the first enum argument in the parameter list.
    // Set to -1 if no enum is found.
    this.firstEnumIndex = IntStream.range(0, parameterTypes.length)
        .filter((i) -> parameterTypes[i].isEnum())
        .findFirst()
        .orElse(-1);
    if (RefinementLoop.verboseLogging) {
      logger.info("firstEnumArgument = {}", firstEnumIndex);
    }
  }

  /**
   * A missing argument list or a null enum argument is never novel, and record skips the same
   * cases, so null is never stored.
   */
  @Override
  public final boolean isNovel(final RunResult result) {
    // If there are no enums, then there will be no novel enum argument values found.
    if (firstEnumIndex == -1) {
      return false;
    }
    final Object enumValue = firstEnumValue(result);
    if (enumValue == null) { // no value for the first enum argument
      return false;
    } else {
      final boolean isKnown = seenEnums.contains(enumValue);
      if (RefinementLoop.verboseLogging) {
        logger.info("Argument value {} already recorded: {}", enumValue, isKnown);
      }
      return !isKnown;
    }
  }

  /**
   * This stays empty for methods without an enum parameter, so it counts as empty inside
   * CombinedCoverage.
   */
  @Override
  public boolean isEmpty() {
    return seenEnums.isEmpty();
  }

  @Override
  public final void record(final RunResult result) {
    if (firstEnumIndex == -1) {
      // Method does not have an enum argument, so nothing to record.
      return;
    }
    // Get the argument value for the first enum argument.
    final Object enumValue = firstEnumValue(result);
    if (enumValue == null) {
      // If no value found for first enum. Return.
      return;
    }
    if (RefinementLoop.verboseLogging) {
      logger.info("Recording enum argument value {}", enumValue);
    }
    seenEnums.add(enumValue);
  }

  /**
   * Callers must check firstEnumIndex first. result.args is expected to hold one value per
   * parameter, and the assertions only run when assertions are enabled.
   */
  private Object firstEnumValue(final RunResult result) {
    assert firstEnumIndex >= 0 : "This method must not be called if the MUT has no enum argument";
    if (result.args == null) {
      // If arguments have not been set yet, return null.
      return null;
    }
    assert (firstEnumIndex < result.args.size())
        : String.format(
            "The firstEnumArgument (%d) should be in the bounds of argumentValues (size=%d):"
                + " %s for mut: %s with executable: %s",
            firstEnumIndex, result.args.size(), result.args, method, method.getExecutable());
    return result.args.get(firstEnumIndex);
  }
}
