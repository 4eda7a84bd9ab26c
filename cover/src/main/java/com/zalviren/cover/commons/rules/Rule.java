/*
 * Describes a rule for the inference engine: a Linkage lists the facts the rule provides and
 * needs, and each subclass supplies the action that sets the provided facts. The engine reads
 * getRequiredFacts to schedule providers and getProvidedFacts to check and log results, and it
 * calls evaluateCondition before evaluateAction.
 */
package com.zalviren.cover.commons.rules;

import com.zalviren.cover.logging.LoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.CheckReturnValue;

import org.slf4j.Logger;

/**
 * Rule does not override equals, so the engine's sets and deque match rules by identity.
 */
public abstract class Rule<Listener> {

  protected static class Linkage {
    private final List<Fact<?>> providedFacts;
    private final List<Fact<?>> requiredFacts;
    private final List<Fact<?>> requiredFactsWithValue;
    private final List<Fact<?>> requiredFactsWithError;

    private Linkage(
        Stream<Fact<?>> providedFacts,
        Stream<Fact<?>> requiredFacts,
        Stream<Fact<?>> requiredFactsWithValue,
        Stream<Fact<?>> requiredFactsWithError) {
      this.providedFacts =
          Collections.unmodifiableList(providedFacts.distinct().collect(Collectors.toList()));
      this.requiredFacts =
          Collections.unmodifiableList(requiredFacts.distinct().collect(Collectors.toList()));
      this.requiredFactsWithValue =
          Collections.unmodifiableList(
              requiredFactsWithValue.distinct().collect(Collectors.toList()));
      this.requiredFactsWithError =
          Collections.unmodifiableList(
              requiredFactsWithError.distinct().collect(Collectors.toList()));
    }

    @CheckReturnValue
    public Linkage withProvidedFacts(Fact<?>... providedFacts) {
      return new Linkage(
          Stream.concat(this.providedFacts.stream(), Stream.of(providedFacts)),
          requiredFacts.stream(),
          requiredFactsWithValue.stream(),
          requiredFactsWithError.stream());
    }

    @CheckReturnValue
    public Linkage withRequiredFacts(Fact<?>... requiredFacts) {
      return new Linkage(
          providedFacts.stream(),
          Stream.concat(this.requiredFacts.stream(), Stream.of(requiredFacts)),
          requiredFactsWithValue.stream(),
          requiredFactsWithError.stream());
    }

    @CheckReturnValue
    public Linkage withRequiredFactsWithValue(Fact<?>... requiredFactsWithValue) {
      // Also adds the facts to requiredFacts, so the engine schedules their providers;
      // withRequiredFacts alone schedules providers but adds no condition, so the rule fires
      // whatever those facts hold.
      return new Linkage(
          providedFacts.stream(),
          Stream.concat(requiredFacts.stream(), Stream.of(requiredFactsWithValue)),
          Stream.concat(this.requiredFactsWithValue.stream(), Stream.of(requiredFactsWithValue)),
          requiredFactsWithError.stream());
    }

    @CheckReturnValue
    public Linkage withRequiredFactsWithError(Fact<?>... requiredFactsWithError) {
      return new Linkage(
          providedFacts.stream(),
          Stream.concat(requiredFacts.stream(), Stream.of(requiredFactsWithError)),
          requiredFactsWithValue.stream(),
          Stream.concat(this.requiredFactsWithError.stream(), Stream.of(requiredFactsWithError)));
    }

    /**
     * Every value-required fact must be set with a value, and every error-required fact must be
     * set with an error. For example, with A required with a value and B with an error, the rule
     * fires only when A holds a value and B holds an error; with neither list used, it always
     * fires.
     */
    private boolean evaluateCondition(Rule<?> rule, Facts facts) {
      // Checking get first keeps getValue's and getError's assertions from firing on an unset
      // fact.
      List<Fact<?>> requiredFactsWithoutValue =
          requiredFactsWithValue.stream()
              .filter(fact -> !fact.get(facts).isPresent() || !fact.getValue(facts).isPresent())
              .collect(Collectors.toList());

      List<Fact<?>> requiredFactsWithoutError =
          requiredFactsWithError.stream()
              .filter(fact -> !fact.get(facts).isPresent() || !fact.getError(facts).isPresent())
              .collect(Collectors.toList());

      boolean result = requiredFactsWithoutValue.isEmpty() && requiredFactsWithoutError.isEmpty();
      if (!result) {
        logger.trace("Rule {} did not fire:", rule);
        if (!requiredFactsWithoutValue.isEmpty()) {
          logger.trace(
              "  Expected facts with value: {}",
              requiredFactsWithoutValue.stream().map(Fact::toString).collect(Collectors.joining(", ")));
        }
        if (!requiredFactsWithoutError.isEmpty()) {
          logger.trace(
              "  Expected facts with error: {}",
              requiredFactsWithoutError.stream().map(Fact::toString).collect(Collectors.joining(", ")));
        }
      }
      return result;
    }
  }

  private static final Logger logger = LoggerFactory.getLogger(Rule.class);

  private final Linkage linkage;

  /**
   * The empty starting point for building a rule's Linkage with the with methods.
   */
  protected static Linkage linkage() {
    return new Linkage(Stream.empty(), Stream.empty(), Stream.empty(), Stream.empty());
  }

  protected Rule(Linkage linkage) {
    this.linkage = linkage;
  }

  public List<Fact<?>> getRequiredFacts() {
    return linkage.requiredFacts;
  }

  public List<Fact<?>> getProvidedFacts() {
    return linkage.providedFacts;
  }

  public boolean evaluateCondition(Facts facts) {
    return linkage.evaluateCondition(this, facts);
  }

  protected abstract void evaluateAction(Facts facts, Listener listener);

  @Override
  public String toString() {
    // Used in engine logs and assertion messages; an anonymous subclass has an empty simple name.
    return getClass().getSimpleName();
  }
}
