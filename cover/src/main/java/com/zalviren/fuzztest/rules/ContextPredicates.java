/*
 * Builds Predicate<ContextView> matchers that test a context's class name, method name or
 * parameter name, or all three joined into one string, against a regular expression, plus helpers
 * that combine two predicates with and/or. Each factory method returns a new small predicate
 * object that holds its pattern or its two operands, and the composite ones delegate to
 * java.util.function.Predicate's and/or. Every regex test uses Matcher.matches, so the whole name
 * must match, not just part of it. A missing method identifier or parameter name makes the
 * name-based predicates return false. Each predicate's toString gives a readable form such as
 * className=~Foo.*, and the composites nest these.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.provider.context.ContextView;
import com.zalviren.cover.commons.reflect.MethodIdentifier;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * Provides a variety of context matchers based on regular expressions.
 */
public final class ContextPredicates {
    /***
     * Matches all Contexts
     */
    public static Predicate<ContextView> anyContext() {
        return new AnyContextPredicate();
    }

    /***
     * Matches classes and methods with names that match the regex.
     */
    public static Predicate<ContextView> classOrMethodName(Pattern regex) {
        // The same regex is tried on the class name and then on the method name, so a context
        // whose class name fails but whose method is bar still matches Pattern.compile("bar")
        // through the second test.
        Predicate<ContextView> className = classNameMatching(regex);
        Predicate<ContextView> methodName = methodNameMatching(regex);
        return new OrPredicate(className, methodName);
    }

    /***
     * Matches classes with names that match the regex.
     */
    public static Predicate<ContextView> classNameMatching(Pattern regex) {
        return new ClassNamePredicate(regex);
    }

    /***
     * Matches methods with names that match the regex.
     */
    public static Predicate<ContextView> methodNameMatching(Pattern regex) {
        return new MethodNamePredicate(regex);
    }

    /***
     * Matches parameters with names that match the regex.
     */
    public static Predicate<ContextView> parameterNameMatching(Pattern regex) {
        return new ParameterNamePredicate(regex);
    }

    /***
     * Matches the method's qualified name and the parameter name, joined by a colon.
     */
    public static Predicate<ContextView> concatenatedMatching(Pattern regex) {
        return new ConcatenatedPredicate(regex);
    }

    /***
     * Matches if both predicates match.
     */
    public static Predicate<ContextView> and(Predicate<ContextView> a,
                                                  Predicate<ContextView> b) {
        return new AndPredicate(a, b);
    }

    private static final class AnyContextPredicate implements Predicate<ContextView> {
        private AnyContextPredicate() { }

        @Override
        public String toString() {
            return "any context";
        }

        @Override
        public boolean test(ContextView context) {
            // Accepts every context, including one with no method identifier or parameter name,
            // because the argument is never read.
            return true;
        }
    }

    private static final class ClassNamePredicate implements Predicate<ContextView> {
        private final Pattern pattern;

        public ClassNamePredicate(Pattern pattern) {
            this.pattern = pattern;
        }

        @Override
        public String toString() {
            // Gives className=~ followed by the pattern's source text, e.g. className=~.*Service.
            return "className=~" + pattern.pattern();
        }

        @Override
        public boolean test(ContextView context) {
            // Each Optional step short-circuits, so a null method identifier or a null class name
            // leaves the Optional empty and the result is false rather than an exception. Matches
            // needs the full name to match, so pattern Serv fails on MyService while .*Serv.*
            // succeeds.
            return Optional
                    .ofNullable(
                            context.getMethodIdentifier())
                    .map(
                            MethodIdentifier::getClassName)
                    .map(pattern::matcher)
                    .map(Matcher::matches)
                    .orElse(Boolean.FALSE);
        }
    }

    private static final class MethodNamePredicate implements Predicate<ContextView> {
        private final Pattern pattern;

        public MethodNamePredicate(Pattern pattern) {
            this.pattern = pattern;
        }

        @Override
        public String toString() {
            return "methodName=~" + pattern.pattern();
        }

        @Override
        public boolean test(ContextView context) {
            // Same chain as the class-name predicate but on the method name; a null identifier or
            // a null name gives false.
            return Optional
                    .ofNullable(
                            context.getMethodIdentifier())
                    .map(
                            MethodIdentifier::getMethodName)
                    .map(pattern::matcher)
                    .map(Matcher::matches)
                    .orElse(Boolean.FALSE);
        }
    }

    private static final class ParameterNamePredicate implements Predicate<ContextView> {
        private final Pattern pattern;

        public ParameterNamePredicate(Pattern pattern) {
            this.pattern = pattern;
        }

        @Override
        public String toString() {
            return "parameterName=~" + pattern.pattern();
        }

        @Override
        public boolean test(ContextView context) {
            // Tests the parameter name alone, and a context without one (null) gives false.
            // Because matching is full-match, ^[Tt][Oo]$ and [Tt][Oo] behave the same here.
            return Optional
                    .ofNullable(
                            context.getParameterName())
                    .map(pattern::matcher)
                    .map(Matcher::matches)
                    .orElse(Boolean.FALSE);
        }
    }

    private static final class ConcatenatedPredicate implements Predicate<ContextView> {
        private final Pattern pattern;

        public ConcatenatedPredicate(Pattern pattern) {
            this.pattern = pattern;
        }

        @Override
        public String toString() {
            return "concatenated=~" + pattern.pattern();
        }

        @Override
        public boolean test(ContextView context) {
            MethodIdentifier classInfo = context.getMethodIdentifier();
            // The first segment is class.method. With no identifier the fixed prefix .: is used
            // instead, so parameter to then gives the text .::to.
            String className = classInfo == null ? ".:"
                    : classInfo.getClassName() + "." + classInfo.getMethodName();
            // A null parameter name becomes empty, so com.Foo.bar with no parameter gives
            // com.Foo.bar: and the pattern must allow the trailing colon.
            String parameterName = Optional
                    .ofNullable(context.getParameterName())
                    .orElse("");
            String text = className + ":" + parameterName;
            Matcher match = pattern.matcher(text);
            return match.matches();
        }
    }

    private static final class AndPredicate implements Predicate<ContextView> {
        private final Predicate<ContextView> left;
        private final Predicate<ContextView> right;

        private AndPredicate(Predicate<ContextView> left, Predicate<ContextView> right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public String toString() {
            return String.format("%s && %s", left, right);
        }

        @Override
        public boolean test(ContextView context) {
            // Predicate.and short-circuits: right is not evaluated when left returns false.
            return left.and(right).test(context);
        }
    }

    private static final class OrPredicate implements Predicate<ContextView> {
        private final Predicate<ContextView> left;
        private final Predicate<ContextView> right;

        private OrPredicate(Predicate<ContextView> left, Predicate<ContextView> right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public String toString() {
            // The parentheses keep precedence visible when an or is nested in an and's toString,
            // e.g. (className=~A || methodName=~A) && parameterName=~to.
            return String.format("(%s || %s)", left, right);
        }

        @Override
        public boolean test(ContextView context) {
            // Predicate.or short-circuits: right runs only when left returns false.
            return left.or(right).test(context);
        }
    }
}
