package com.zalviren.cover.tir2jdt.template;

import static com.zalviren.cover.tir2jdt.template.TemplateParser.parse;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.ClassNameTemplateOnlyVariableMessage;
import com.zalviren.cover.message.environment.ClassNameTemplateTooLongMessage;
import com.zalviren.cover.tir2jdt.template.TemplateParser.LiteralPart;
import com.zalviren.cover.tir2jdt.template.TemplateParser.TemplatePart;
import com.zalviren.cover.tir2jdt.template.TemplateParser.VariablePart;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * A template for use in naming classes.
 *
 * <p>Template variables are represented textually as {@code ${...}}, where the content of the
 * braces specify the variable name. The following variables may be used:
 *
 * <ul>
 *   <li>{@code CLASS} or {@code CLASS_NAME} - the name of the class under test.
 * </ul>
 */
public final class ClassNameTemplate extends NameTemplate {

  /**
   * Variables for the class templates.
   *
   * <p>These resolve the classes variables.
   */
  private static final Set<VariablePart> CLASS_VARIABLES;

  static {
    // Nested classes under test resolve to the outermost class's names.
    CLASS_VARIABLES =
        Collections.singleton(
            new VariablePart(
                "CLASS",
                Collections.singletonList("CLASS_NAME"),
                "the name of the class under test.",
                (cn, mh, con) -> cn.getOutermostClassName().getSourceSimpleNames()));
  }

  /**
   * Parses a {@link Configuration} to obtain an appropriate template for naming test classes.
   *
   * @param configuration The configuration to use.
   * @return A template for specifying test class names
   * @throws BaseException If the given configuration is invalid
   */
  public static ClassNameTemplate fromConfiguration(final Configuration configuration) {
    return parseScheme(configuration.getClassScheme());
  }

  /**
   * Produces a template by parsing a scheme template, explicitly.
   *
   * @param scheme The scheme to use.
   * @return The parsed pattern to utilise.
   * @throws BaseException if the given scheme is invalid.
   */
  private static ClassNameTemplate parseScheme(final String scheme) {
    // isClass only selects the wording of error messages.
    final List<TemplatePart> parts = parse(scheme, true, CLASS_VARIABLES);
    // Only literal text is counted, because variables contribute no characters here.
    // "${CLASS}Test" counts 4.
    final int length =
        parts.stream()
            .filter(LiteralPart.class::isInstance)
            .map(LiteralPart.class::cast)
            .map(LiteralPart::getText)
            .mapToInt(String::length)
            .sum();
    // A scheme made only of variables is rejected, and at most 127 literal characters are allowed.
    if (length == 0) {
      throw new BaseException(new ClassNameTemplateOnlyVariableMessage());
    } else if (length >= 128) {
      throw new BaseException(new ClassNameTemplateTooLongMessage(scheme));
    }
    return new ClassNameTemplate(parts);
  }

  private ClassNameTemplate(final List<TemplatePart> parts) {
    super(parts);
  }

  /**
   * Produces a predicate to identify valid class names.
   *
   * @param scheme A scheme for naming test classes.
   * @return A predicate that identifies the every filename that satisfies the scheme.
   */
  public static Predicate<String> fileMatcher(final String scheme) {
    // The scheme is parsed on every call of the predicate, so an invalid scheme throws when a file
    // name is tested, not here.
    return fileName -> {
      final ClassNameTemplate template = parseScheme(scheme);

      final StringBuilder fileRegExpBuilder = new StringBuilder();
      // Each variable becomes ".*", and adjacent variables share one. "${CLASS}Test" matches
      // "FooTest.java".
      for (TemplatePart part : template.parts) {
        if (part instanceof LiteralPart) {
          fileRegExpBuilder.append(Pattern.quote(part.toString()));
        } else if (fileRegExpBuilder.length() < ".*".length()
            || !fileRegExpBuilder
                .substring(fileRegExpBuilder.length() - ".*".length())
                .equals(".*")) {
          fileRegExpBuilder.append(".*");
        }
      }
      // matches() needs the whole file name, so the ".java" extension is required.
      fileRegExpBuilder.append(Pattern.quote(".java"));
      return Pattern.compile(fileRegExpBuilder.toString()).matcher(fileName).matches();
    };
  }
}
