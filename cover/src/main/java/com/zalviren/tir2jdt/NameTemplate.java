package com.zalviren.tir2jdt;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.ClassNameTemplateOnlyVariableMessage;
import com.zalviren.cover.message.environment.ClassNameTemplateTooLongMessage;
import com.zalviren.cover.message.environment.NameTemplateInvalidCharactersMessage;
import com.zalviren.cover.message.environment.NameTemplateInvalidVariableMessage;
import com.zalviren.cover.message.environment.NameTemplateMissingVariablesMessage;
import com.zalviren.cover.message.environment.NameTemplateUnterminatedVariableMessage;
import com.zalviren.cover.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * A processed instance of a user-inputted naming scheme.
 */
public class NameTemplate {
    /**
     * The purpose of this name template.
     */
    public enum Purpose {
        /**
         * For naming the test class.
         */
        ClassName("class name template", "CLASS_NAME"),
        /**
         * For naming the test method.
         */
        MethodName("method name template",
                "UNIT_NAME",
                "METHOD_NAME",
                "INNER_CLASS_NAME");

        private String displayName;
        /**
         * All tag names permitted for this purpose.
         */
        public String[] allowedTags;

        Purpose(String displayName, String... perm) {
            this.displayName = displayName;
            this.allowedTags = perm;
        }

        @Override
        public final String toString() {
            return this.displayName;
        }
    }

    /**
     * A tag or a literal portion of a scheme.
     */
    interface Part {
        /**
         * @param tagToValue The mapping from tag names to values. If this has a size of zero,
         *                   rendering VariablePart will fail.
         * @param scheme The text rendered so far.
         * @return Renders the part.
         */
        String render(Map<String, String> tagToValue, String scheme);
    }

    /**
     * A constant portion of a name.
     */
    private static class LiteralPart implements Part {
        private String text;

        public LiteralPart(String text) {
            this.text = text;
        }

        @Override
        public final String render(Map<String, String> tagToValue, String scheme) {
            return this.text;
        }
    }

    /**
     * A variable portion of a name.
     */
    private static class VariablePart implements Part {
        private String tag;

        public VariablePart(String tag) {
            this.tag = tag;
        }

        @Override
        public final String render(Map<String, String> tagToValue, String scheme) {
            String value = tagToValue.get(this.tag);
            // A value that follows a letter or digit is capitalized to keep camel case:
            // "test${METHOD_NAME}" with "foo" gives "testFoo". At the start, or after "_", it
            // stays "foo". A missing tag gives a null value and a NullPointerException here;
            // instantiate guards against that.
            if (!scheme.isEmpty()
                    && Character.isLetterOrDigit(scheme.charAt(scheme.length()-1))
                    && !value.isEmpty()) {
                return StringUtils.upperCaseFirst(value);
            } else {
                return value;
            }
        }
    }

    private Part[] parts;
    private Purpose purpose;

    private NameTemplate(Part[] parts, Purpose purpose) {
        this.parts = parts;
        this.purpose = purpose;
    }

    /**
     * Parses and validates a name template scheme.
     * @param scheme The scheme to parse.
     * @param purpose The purpose of this structure of scheme.
     * @return An immutable NameTemplate object.
     */
    public static NameTemplate parse(String scheme, Purpose purpose) {
        List<Part> parts = new ArrayList<>();
        int cur = 0;
        while (cur < scheme.length()) {
            int start = scheme.indexOf("${", cur); // Begins a variable.
            // rest is the literal text from cur up to the next "${", or to the end of the scheme.
            String rest = start == -1 ? scheme.substring(cur) : scheme.substring(cur, start);

            if (!rest.isEmpty()) { // Handles portion of a scheme before variables, or after last variable.
                // The result names a class or method, so literal text may hold only Java
                // identifier characters.
                if (!rest.chars().allMatch(Character::isJavaIdentifierPart)) {
                    throw new BaseException(
                            new NameTemplateInvalidCharactersMessage(
                                    purpose == Purpose.ClassName, scheme));
                } else if (cur == 0 && Character.isDigit(rest.charAt(0))) {
                    // Only a literal at the very start is checked for a leading digit; a scheme
                    // that starts with a variable is not checked.
                    throw new BaseException(
                            new NameTemplateInvalidCharactersMessage(
                                    purpose == Purpose.ClassName, scheme));
                }
                parts.add(new LiteralPart(rest));
            }

            if (start != -1) {
                // Variable found. We should be seeing a standard tag now.
                int end = scheme.indexOf("}", start);
                if (end == -1) {
                    throw new BaseException(
                            new NameTemplateUnterminatedVariableMessage(
                                    purpose == Purpose.ClassName, scheme));
                }

                // The tag is the text between "${" and the first "}", e.g. "${CLASS_NAME}" gives
                // CLASS_NAME. "${}" gives an empty tag, which no purpose allows.
                String tag = scheme.substring(start+2, end);
                if (!Stream.of(purpose.allowedTags).anyMatch(s -> s.equals(tag))) {
                    throw new BaseException(
                            new NameTemplateInvalidVariableMessage(
                                    purpose == Purpose.ClassName,
                                    scheme, scheme.substring(start, end+1)));
                }
                parts.add(new VariablePart(tag));
                // Scanning resumes just after the closing brace.
                cur = end+1;
            } else {
                // There are no more variables, so this ends the loop.
                cur = scheme.length();
            }
        }

        if (purpose == Purpose.ClassName) {
            // Only literal characters count, and LiteralPart ignores its arguments, so nulls are
            // acceptable. The count must be 1 to 127; e.g. "${CLASS_NAME}Test" counts 4.
            int length = parts.stream()
                    .filter(LiteralPart.class::isInstance)
                    .map(LiteralPart.class::cast)
                    .mapToInt(p -> p.render(null, null).length())
                    .sum();
            if (length == 0) {
                throw new BaseException(new ClassNameTemplateOnlyVariableMessage());
            } else if (length >= 128) {
                throw new BaseException(new ClassNameTemplateTooLongMessage(scheme));
            }
        }

        // Requires that the template uses at least one of the allowed variables.
        if (Arrays.stream(purpose.allowedTags).noneMatch(tag ->
                parts.stream()
                        .filter(VariablePart.class::isInstance)
                        .map(VariablePart.class::cast)
                        .anyMatch(p -> p.tag.equals(tag)))) {
            throw new BaseException(
                    new NameTemplateMissingVariablesMessage(
                            purpose == Purpose.ClassName, scheme));
        }
        return new NameTemplate(parts.toArray(new Part[]{}), purpose);
    }

    /**
     * @param tagToValue A mapping from tag name to value. The mapping must contain values for
     *                   all possible tags as constrained by this scheme's Purpose.
     * @return The formatted name.
     */
    public final String instantiate(Map<String, String> tagToValue) {
        // The map must hold every tag allowed for the purpose, even tags this scheme never uses.
        if (!tagToValue.keySet().containsAll(Arrays.asList(this.purpose.allowedTags))) {
            throw new RuntimeException("instantiate must be passed values for all of: " +
                    String.join(", ", this.purpose.allowedTags));
        }
        StringBuilder sb = new StringBuilder();
        for (Part p : this.parts) {
            // The text built so far is passed in so that VariablePart can decide on
            // capitalization.
            sb.append(p.render(tagToValue, sb.toString()));
        }

        return sb.toString();
    }

    /**
     * @param className A full class name with package.
     * @return Derives the component corresponding to ClassName from the FQCN.
     * If nothing is left after removing the literal parts, or if the scheme did not match
     * className, returns an empty Optional.
     */
    public final java.util.Optional<String> deriveClassName(@Nullable String className) {
        if (className == null) {
            return java.util.Optional.empty();
        }
        // Only class name templates can be reversed this way.
        assert purpose.equals(Purpose.ClassName) : "Scheme must have Purpose.ClassName";
        String leftover = className;
        for (Part p : this.parts) {
            if (p instanceof LiteralPart) {
                // Every occurrence of each literal is removed anywhere in the name, not just at
                // the ends. With "${CLASS_NAME}Test", "barTest" leaves "bar".
                leftover = leftover.replace(p.render(Collections.emptyMap(), ""), "");
            }
        }

        // Only a non-blank leftover that differs from the input counts as a derived name.
        if ("".equals(leftover.trim()) || leftover.equals(className)) {
            return java.util.Optional.empty();
        } else {
            // The derived name is capitalized, e.g. "bar" gives "Bar".
            return java.util.Optional.of(StringUtils.upperCaseFirst(leftover));
        }
    }
}
