package com.zalviren.cover.tir2jdt.template;

import static com.zalviren.cover.tir2jdt.template.TemplateParser.parse;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.tir2jdt.template.TemplateParser.SeparatorPart;
import com.zalviren.cover.tir2jdt.template.TemplateParser.TemplatePart;
import com.zalviren.cover.tir2jdt.template.TemplateParser.VariablePart;
import com.zalviren.tir.TestContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Scheme for test methods.
 *
 * <p>Template variables are represented textually as {@code ${...}}, where the content of the
 * braces specify the variable name. The following variables may be used:
 *
 * <ul>
 *   <li>{@code INNER}, {@code INNER_CLASS} or {@code INNER_CLASS_NAME} - the name of the inner
 *       class for the method under test, or blank.
 *   <li>{@code UNIT} or {@code UNIT_NAME} - a summary of the methods under test.
 *   <li>{@code METHOD} or {@code METHOD_NAME} - the name of the first method under test.
 *   <li>{@code GIVEN} - a summary of the conditions before testing, or <em>blank</em> if no
 *       summary is available.
 *   <li>{@code WHEN} - a summary of the conditions under test, or <em>blank</em> if no summary is
 *       available.
 *   <li>{@code THEN} - a summary of the test's consequences, or <em>blank</em> if no summary is
 *       available.
 *   <li>{@code _} - an underscore, or a blank string if there are no values to separate.
 * </ul>
 */
public final class MethodNameTemplate extends NameTemplate {

  /** Variables resolvable within the method name template. */
  private static final Set<VariablePart> METHOD_VARIABLES;

  /**
   * Constructors resolve to the fixed word "constructor".
   */
  private static String methodNameOf(
      final ClassName cn, final MethodIdentifier method, final TestContext context) {
    if (method.isConstructor()) {
      return "constructor";
    }
    return method.getMethodName();
  }

  /**
   * Builds the nesting path below the outermost class, listed outside-in and joined by
   * underscores. Outer.Mid.Inner gives "Mid_Inner", and a top-level class gives "".
   */
  private static String innerClassPath(
      final ClassName cn, final MethodIdentifier method, final TestContext context) {
    final Deque<String> path = new LinkedList<>();
    // The header has no condition or update. The loop ends at the outermost class or at a null
    // enclosing class, and addFirst reverses the inside-out walk.
    for (ClassName out = cn.getOutermostClassName(), in = cn; /*Empty*/ ; /*Empty*/ ) {
      if (in != null && !in.equals(out)) {
        path.addFirst(in.getSimpleName());
      } else {
        break;
      }
      in = in.getEnclosingClassName();
    }

    return String.join("_", path);
  }

  static {
    // These names, aliases and descriptions repeat the class Javadoc list, and the two must agree.
    METHOD_VARIABLES =
        Stream.of(
                new VariablePart(
                    "INNER",
                    Arrays.asList("INNER_CLASS", "INNER_CLASS_NAME"),
                    "the name of the inner class for the method under test, or blank.",
                    MethodNameTemplate::innerClassPath),
                new VariablePart(
                    "UNIT",
                    Collections.singletonList("UNIT_NAME"),
                    "a summary of the methods under test.",
                    (cn, mh, con) -> con.summary().unit()),
                new VariablePart(
                    "METHOD",
                    Collections.singletonList("METHOD_NAME"),
                    "the name of the first method under test.",
                    MethodNameTemplate::methodNameOf),
                new VariablePart(
                    "GIVEN",
                    Collections.emptyList(),
                    "a summary of the conditions before testing, "
                        + "or blank if no summary is available.",
                    (cn, mh, con) -> con.summary().given()),
                new VariablePart(
                    "WHEN",
                    Collections.emptyList(),
                    "a summary of the conditions under test, "
                        + "or blank if no summary is available.",
                    (cn, mh, con) -> con.summary().when()),
                new VariablePart(
                    "THEN",
                    Collections.emptyList(),
                    "summary of the test's consequences, or blank if no summary is available.",
                    (cn, mh, con) -> con.summary().then()),
                new SeparatorPart())
            .collect(StreamCollectors.toSet());
  }

  /**
   * Parses a {@link Configuration} to obtain an appropriate template for naming test methods.
   *
   * @param configuration The configuration to use.
   * @return A template for specifying test method names.
   * @throws BaseException If the given configuration is invalid.
   */
  public static MethodNameTemplate fromConfiguration(final Configuration configuration) {
    final String scheme = configuration.getMethodScheme();
    // No literal-length limits are applied here, unlike class schemes, so "${METHOD}" on its own
    // is accepted.
    final List<TemplatePart> parts = parse(scheme, false, METHOD_VARIABLES);
    return new MethodNameTemplate(parts);
  }

  //-------------- private constructor -----------------------

  private MethodNameTemplate(final List<TemplatePart> parts) {
    super(parts);
  }
}
