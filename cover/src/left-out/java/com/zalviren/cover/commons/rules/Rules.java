package com.zalviren.cover.commons.rules;

import com.zalviren.cover.logging.LoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.CheckReturnValue;

import org.slf4j.Logger;

/**
 * Splits a set of {@link Fact} instances into groups as follows:
 *
 * <ul>
 * <li>Unconditional
 * <li>Deferred
 * <li>Required facts dependencies
 * <li>Optional facts dependencies
 * </ul>
 *
 * <p>{@param <Listener>} The type of the listener to which the rules are dispatched.
 */
@SuppressWarnings("WeakerAccess")
public abstract class Rules<Listener> {
    /**
     * Never read in the code shown.
     */
    private static final Logger logger = LoggerFactory.getLogger(Rules.class);

    /**
     * Fields holding all lists required to categorise rules.
     */
    protected static final class RuleLists {
        private final List<Fact<?>> unconditional;
        private final List<Fact<?>> deferred;
        private final List<Fact<?>> required;
        private final List<Fact<?>> optional;

        /**
         * Each stream is collected once, keeping the first occurrence of equal facts and their
         * order. For example, a, b, a becomes a, b. The lists are wrapped unmodifiable, so getters
         * can hand them out directly.
         */
        private RuleLists(
                Stream<Fact<?>> unconditional,
                Stream<Fact<?>> deferred,
                Stream<Fact<?>> required,
                Stream<Fact<?>> optional) {
            this.unconditional =
                    Collections.unmodifiableList(
                            unconditional.distinct().collect(Collectors.toList()));
            this.deferred =
                    Collections.unmodifiableList(deferred.distinct().collect(Collectors.toList()));
            this.required =
                    Collections.unmodifiableList(required.distinct().collect(Collectors.toList()));
            this.optional =
                    Collections.unmodifiableList(optional.distinct().collect(Collectors.toList()));
        }

        /**
         * The receiver is not modified, so ignoring the result drops the added facts.
         */
        @CheckReturnValue
        public final RuleLists withUnconditional(final Fact<?> ... facts) {
            return new RuleLists(
                    Stream.concat(this.unconditional.stream(), Stream.of(facts)),
                    this.deferred.stream(),
                    this.required.stream(),
                    this.optional.stream());
        }

        @CheckReturnValue
        public final RuleLists withDeferred(final Fact<?> ... facts) {
            return new RuleLists(
                    this.unconditional.stream(),
                    Stream.concat(this.deferred.stream(), Stream.of(facts)),
                    this.required.stream(),
                    this.optional.stream());
        }

        /**
         * Required facts are also appended to the deferred list, so they are dispatched like
         * deferred rules as well.
         */
        @CheckReturnValue
        public final RuleLists withRequired(final Fact<?> ... facts) {
            return new RuleLists(
                    this.unconditional.stream(),
                    Stream.concat(this.deferred.stream(), Stream.of(facts)),
                    Stream.concat(this.required.stream(), Stream.of(facts)),
                    this.optional.stream());
        }

        /**
         * Optional facts are also appended to the deferred list, just as withRequired does.
         */
        @CheckReturnValue
        public final RuleLists withOptional(final Fact<?> ... facts) {
            return new RuleLists(
                    this.unconditional.stream(),
                    Stream.concat(this.deferred.stream(), Stream.of(facts)),
                    this.required.stream(),
                    Stream.concat(this.optional.stream(), Stream.of(facts)));
        }
    }

    /**
     * Starting point for building rule lists with the with* methods.
     */
    protected static RuleLists empty() {
        return new RuleLists(Stream.empty(), Stream.empty(), Stream.empty(), Stream.empty());
    }

    private final RuleLists rules;

    protected Rules(RuleLists rules) {
        this.rules = rules;
    }

    /**
     * Gets the deferred rules.
     */
    public final List<Fact<?>> getDeferred() {
        // Unmodifiable list; it includes every required and optional fact added through
        // withRequired and withOptional.
        return rules.deferred;
    }

    /**
     * Gets the unconditional rules.
     */
    public final List<Fact<?>> getUnconditional() {
        // Unmodifiable list.
        return rules.unconditional;
    }

    /**
     * Checks that all required and optional facts of the rule set are available in <code>facts</code>.
     *
     * @param facts
     *            all known facts
     * @return true, if no required or optional fact is missing, else false
     */
    public final boolean isCompatible(Facts facts) {
        // A required fact counts as available only when both its result and its value are present.
        List<Fact<?>> missingRequired = rules.required.stream().filter(fact -> {
            if (fact.getResult(facts).isPresent() && fact.getValue(facts).isPresent()) return false;
            return true;
        }).collect(Collectors.toList());
        // An optional fact counts as available when its result is present, whether it holds a
        // value, no value or an error.
        List<Fact<?>> missingOptional = rules.optional.stream().filter(fact -> {
            if (fact.getResult(facts).isPresent()) return false;
            return true;
        }).collect(Collectors.toList());
        // With no required and no optional facts, this is always true.
        boolean compatible = missingRequired.isEmpty() && missingOptional.isEmpty();
        if (!compatible) {
            // The descriptions of the missing facts are built but not reported.
            if (!missingRequired.isEmpty()) {
                missingRequired.stream().map(Fact::toString).collect(Collectors.joining(", "));
            }
            if (!missingOptional.isEmpty()) {
                missingOptional.stream().map(Fact::toString).collect(Collectors.joining(", "));
            }
        }
        return compatible;
    }

    /**
     * Called with the full set of facts.
     */
    protected abstract void dispatch(Facts facts, Listener listener);

    /**
     * Returns the simple name of the rules class.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
