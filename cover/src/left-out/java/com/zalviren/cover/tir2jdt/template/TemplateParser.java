package com.zalviren.cover.tir2jdt.template;

import com.zalviren.cover.commons.messages.MessageBuilder;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.NameTemplateInvalidCharactersMessage;
import com.zalviren.cover.message.environment.NameTemplateInvalidVariableMessage;
import com.zalviren.cover.message.environment.NameTemplateMissingVariablesMessage;
import com.zalviren.cover.message.environment.NameTemplateUnterminatedVariableMessage;
import com.zalviren.tir.TestContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides logic for parsing name templates.
 *
 * <p>This utility class handles the details of parsing a template into component parts.
 */
final class TemplateParser {
  /**
   * Tests a template scheme against a given set of resolution variables and provides a parsed
   * representative output.
   *
   * @param scheme The scheme to be parsed whose output will be checked against the input string.
   * @param isClass True if dealing with a class name, false if dealing with a method name.
   * @param variables A set of resolution variables to interpret parts of the template.
   * @return A list of evaluated parts of the template printed in sequence.
   * @throws BaseException If the given template is invalid.
   */
  static List<TemplatePart> parse(
      final String scheme, final boolean isClass, final Set<VariablePart> variables) {
    // Primary names and aliases share one map. A name repeated across variables is resolved to
    // whichever was put last.
    final Map<String, VariablePart> nameResolutions = new LinkedHashMap<>();
    for (VariablePart part : variables) {
      nameResolutions.put(part.getName(), part);
      part.getAliases().forEach(alias -> nameResolutions.put(alias, part));
    }

    final List<TemplatePart> parts = new ArrayList<>();

    // Each round takes the literal text up to the next "${", then one variable up to its "}". The
    // body sets positionOfNextVariable to where the next round starts.
    for (int position = 0, positionOfNextVariable;
        position < scheme.length();
        position = positionOfNextVariable) {
      String literalPart;
      if ((positionOfNextVariable = scheme.indexOf("${", position)) == -1) {
        literalPart = scheme.substring(position);
      } else {
        literalPart = scheme.substring(position, positionOfNextVariable);
      }
      if (!literalPart.isEmpty()) {
        // Check viability of the literal part and reject otherwise.
        if (!literalPart.chars().allMatch(Character::isJavaIdentifierPart)) {
          throw new BaseException(new NameTemplateInvalidCharactersMessage(isClass, scheme));
        } else if (position == 0 && Character.isDigit(literalPart.charAt(0))) {
          // Java identifiers cannot begin with a digit.
          throw new BaseException(new NameTemplateInvalidCharactersMessage(isClass, scheme));
        }
        parts.add(new LiteralPart(literalPart));
      }
      if (positionOfNextVariable == -1) {
        // With no variable left, this jumps to the end so the loop exits.
        positionOfNextVariable = scheme.length();
        continue; // early-out
      }
      // Handle variable
      final int positionOfEndOfVariable = scheme.indexOf("}", positionOfNextVariable);
      if (positionOfEndOfVariable == -1) {
        throw new BaseException(new NameTemplateUnterminatedVariableMessage(isClass, scheme));
      }
      final VariablePart variable =
          nameResolutions.get(scheme.substring(positionOfNextVariable + 2, positionOfEndOfVariable));
      if (variable == null) {
        throw new BaseException(
            new NameTemplateInvalidVariableMessage(
                isClass,
                scheme,
                scheme.substring(positionOfNextVariable, positionOfEndOfVariable + 1)));
      } else {
        parts.add(variable);
      }
      positionOfNextVariable = positionOfEndOfVariable + 1;
    }
    // At least one variable is required. An empty scheme has no parts and is rejected here too.
    if (parts.stream().allMatch(LiteralPart.class::isInstance)) {
      throw new BaseException(new NameTemplateMissingVariablesMessage(isClass, scheme));
    }
    return parts;
  }

  /**
   * Handles representation of variables that are name aliases.
   *
   * <p>A {@link VariablePart} may have aliases. These are alternate names for that variable. So,
   * for example, one may have the variable &#36;{FOO} can also be expressed as &#36;{BAR},
   * &#36;{BAZ} and &#36;{QUX}.
   */
  static class VariablePart extends TemplatePart {
    private final String name;
    private final List<String> aliases;
    private final String description;
    private final Resolver resolver;

    /**
     * A resolvable variable part of a template.
     *
     * @param name The primary name for the particular variable part.
     * @param aliases Any alternative aliases for the variable part.
     * @param description The description or docstring associated with the variable.
     * @param resolver The resolver of the variable part's semantics.
     */
    VariablePart(
        final String name,
        final List<String> aliases,
        final String description,
        final Resolver resolver) {
      this.name = name;
      // The wrapper is read-only, but the caller's list still backs it.
      this.aliases = Collections.unmodifiableList(aliases);
      this.description = description;
      this.resolver = resolver;
    }

    @Override
    public String get(final ClassName cn, final MethodIdentifier method, final TestContext context) {
      return resolver.get(cn, method, context);
    }

    public final String getName() {
      return name;
    }

    public final List<String> getAliases() {
      return aliases;
    }

    @Override
    public String toString() {
      // Always prints the primary name, even when the template used an alias.
      return String.format("${%s}", name);
    }
  }

  /**
   * get() yields "_", but evaluate() yields a separator entry instead of text, which
   * Evaluation.isSeparator reports.
   */
  static final class SeparatorPart extends VariablePart {
    public SeparatorPart() {
      super(
          "_",
          Collections.emptyList(),
          "an underscore, or a blank string if there are no values " + "to separate.",
          (cn, mh, con) -> "_");
    }

    @Override
    final Evaluation evaluate(
            final ClassName cn, final MethodIdentifier method, final TestContext context) {
      return new Evaluation(this, new MessageBuilder().separator("_"));
    }
  }

  /** Handler for representing a part of a template as a logical term (that can be evaluated). */
  abstract static class TemplatePart implements Resolver {
    Evaluation evaluate(final ClassName cn, final MethodIdentifier method, final TestContext context) {
      return new Evaluation(
          this,
          new MessageBuilder().append(get(cn, method, context)));
    }
  }

  /** A closure representing an evaluated program fragment from a template. */
  static final class Evaluation {
    private final TemplatePart part;
    private final MessageBuilder message;

    Evaluation(final TemplatePart part, final MessageBuilder message) {
      this.part = part;
      this.message = message.copy();
    }

    final MessageBuilder getMessage() {
      return message;
    }

    /**
     * Decided by the part's type, not by its text.
     */
    final boolean isSeparator() {
      return part instanceof SeparatorPart;
    }

    final boolean isBlank() {
      return message.isBlank();
    }
  }

  /**
   * A resolver that understands how to determine the semantics of a part of the template.
   *
   * <p>For example, when we encounter {@code ${METHOD}} in a method template, we need to resolve
   * it.
   */
  interface Resolver {
    String get(final ClassName cn, final MethodIdentifier method, final TestContext context);
  }

  /**
   * A part of a template that is not a variable.
   *
   * <p>These consist of characters that do not require any computation to represent the definition
   * in terms of a named variable. Put another way, the flat Java String characters that make up the
   * parsed output named variable parts of the template.
   */
  static class LiteralPart extends TemplatePart {
    private final String text;

    /**
     * Stashes the given text as a literal part of the template.
     *
     * @param text The textual element of the template.
     */
    public LiteralPart(final String text) {
      this.text = text;
    }

    @Override
    public String get(final ClassName cn, final MethodIdentifier method, final TestContext context) {
      return text;
    }

    public String getText() {
      return text;
    }

    @Override
    public String toString() {
      // fileMatcher quotes this raw text into a regular expression.
      return text;
    }
  }
}
