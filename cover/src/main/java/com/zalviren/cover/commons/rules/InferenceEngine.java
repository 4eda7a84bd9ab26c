/*
 * Runs rules over a shared Facts map as a worklist, moving each rule's pending providers ahead of
 * it so that facts are set before the rules that need them. Each step looks at the head of the
 * deque. If a required fact is unset and its provider has not run, the provider moves to the front
 * and the loop repeats. Otherwise the head's condition is tested, its action runs if the condition
 * holds, and the rule is marked processed and removed. The deque and processed set are fields, so
 * a completed run leaves nothing for a later run, and cancel stops the loop between steps.
 */
package com.zalviren.cover.commons.rules;

import com.zalviren.cover.commons.cancellation.ICancellable;
import com.zalviren.cover.commons.dependency.detector.DependencyDetectorException;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogLevel;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.BaseMessage;

import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

public class InferenceEngine<Listener> implements ICancellable {

  private static final Logger logger = LoggerFactory.getLogger(InferenceEngine.class);
  private final MessageFormatter formatter;

  /**
   * Drained by run; getRules exposes this live deque, so rules still pending after cancel can be
   * seen there.
   */
  private final Deque<Rule<? super Listener>> rules;

  /**
   * Rules already evaluated, whether or not they fired; requiredRules uses this set so that a
   * provider is never scheduled a second time.
   */
  private final Set<Rule<? super Listener>> processedRules = new LinkedHashSet<>();

  /**
   * Built once in the constructor; each fact maps to its single provider.
   */
  private final Map<Fact<?>, Rule<? super Listener>> factProviders = new LinkedHashMap<>();
  private volatile boolean cancelled = false;
  /**
   * Receives summary progress and is separate from the per-run listener that run passes to each
   * rule's action; it may be null.
   */
  private final InferenceEngineListener listener;

  public InferenceEngine(
      MessageFormatter formatter,
      List<Rule<? super Listener>> rules,
      InferenceEngineListener listener) {
    this.formatter = formatter;
    this.rules = new LinkedList<>(rules);
    // We assume there's only a single provider for any given fact
    for (Rule<? super Listener> rule : rules) {
      for (Fact<?> fact : rule.getProvidedFacts()) {
        assert !factProviders.containsKey(fact)
            : String.format(
                "Fact %s provided by two providers %s and %s", fact, rule, factProviders.get(fact));
        factProviders.put(fact, rule);
      }
    }

    // Every required fact must have a provider somewhere.
    for (Rule<? super Listener> rule : rules) {
      for (Fact<?> fact : rule.getRequiredFacts()) {
        assert factProviders.containsKey(fact)
            : String.format("Fact %s required by %s is never provided", fact, rule);
      }
    }

    this.listener = listener;
  }

  public void run(Facts facts, Listener listener) {
    // True when the logger level is not DEBUG or above; only then can logProvidedFacts log an
    // error with its stack trace.
    boolean traceLog = !LoggerFactory.getLoglevel().isGreaterOrEqual(LogLevel.DEBUG);
    StopWatch runTimer = StopWatch.createStarted();
    int previousRulesSize = rules.size();
    while (!rules.isEmpty() && !cancelled) {
      Rule<? super Listener> rule = rules.getFirst();
      logger.debug("Processing rule {}", rule);
      Set<Rule<? super Listener>> requiredRules = requiredRules(rule, facts);
      // Removing the providers and re-adding them with addFirst reverses the collected order: for
      // a rule R that needs unset facts from providers P and then Q, the deque becomes Q, P, R, so
      // Q is processed first and R waits.
      rules.removeAll(requiredRules);
      requiredRules.forEach(rules::addFirst);

      // The head is still this rule only when requiredRules found nothing to schedule; otherwise
      // the loop restarts with the new head, which may pull in providers of its own.
      if (rules.getFirst() == rule) {
        StopWatch ruleTimer = StopWatch.createStarted();
        if (rule.evaluateCondition(facts)) {
          logger.debug("  Rule fired");

          try {
            rule.evaluateAction(facts, listener);
          } catch (RuntimeException | LinkageError e) {
            // A rule that fails ends there: the facts it did not set carry its failure, and the
            // other rules go on.
            logger.warn("{} failed: {}", rule, e.toString());
            // The catch also covers LinkageError, so a rule that hits a missing class records the
            // error on its unset facts; facts it had already set keep their values.
            unsetFacts(rule, facts).forEach(fact -> fact.setError(facts, e));
          }
          // After a normal return, this asserts that the action set every provided fact; after the
          // catch it always passes.
          checkNotProvidedFacts(rule, facts);

          logAndInformListenerProvidedFacts(rule, facts, traceLog);
        } else {
          logger.debug("  Rule did not fire");
        }
        // Rules whose condition failed also count as processed. Their facts stay unset, so only
        // rules that can do without them (plain required facts) still fire.
        processedRules.add(rule);
        rules.removeFirst();
        ruleTimer.stop();
        logger.debug(
            "Processing rule {} took {}ms", rule, ruleTimer.getTime(TimeUnit.MILLISECONDS));
      }
      logger.trace("Worklist size old -> new: {} -> {}", previousRulesSize, rules.size());
      previousRulesSize = rules.size();
    }
    logger.trace("Inference engine finished in {}ms", runTimer.getTime(TimeUnit.MILLISECONDS));
  }

  @Override
  public void cancel() {
    cancelled = true;
  }

  /**
   * Collects providers only for required facts that are still unset, in required-fact order and
   * without duplicates; facts already set to a value or an error need nothing.
   */
  private Set<Rule<? super Listener>> requiredRules(Rule<? super Listener> rule, Facts facts) {
    Set<Rule<? super Listener>> rules = new LinkedHashSet<>();
    for (Fact<?> fact : rule.getRequiredFacts()) {
      // Only add this required rule if this fact has not been provided.
      if (!fact.get(facts).isPresent()) {
        Rule factProvider = factProviders.get(fact);
        assert factProvider != null : "Rule " + rule + " requires fact " + fact + " not provided anywhere";

        if (processedRules.contains(factProvider)) {
          // The provider for this fact did not, for some reason, produce the fact: the rule's
          // condition decides whether it fires without it.
          logger.trace("  Requires rule {} for fact {} (failed to provide)", factProvider, fact);
        } else {
          // the provider for this fact still needs to execute.
          rules.add(factProvider);
          logger.trace("  Requires rule {} for fact {}", factProvider, fact);
        }
      }
    }
    return rules;
  }

  private void logAndInformListenerProvidedFacts(
      Rule<? super Listener> rule, Facts facts, boolean traceLog) {
    rule.getProvidedFacts().stream()
        .filter(fact -> fact.get(facts).isPresent())
        .forEach(
            fact -> {
              logProvidedFacts(facts, traceLog, fact);
              informOnSummaryProgress(facts, fact);
            });
  }

  private void informOnSummaryProgress(Facts facts, Fact<?> fact) {
    // getValue's assertion holds here because the caller passes only facts that are set.
    if (fact.getValue(facts).isPresent() && fact.isAlwaysInSummary() && listener != null) {
      listener.onSummaryProgress(fact, fact.getSummaryValue(facts));
    }
  }

  private void logProvidedFacts(Facts facts, boolean traceLog, Fact<?> fact) {
    if (fact.getValue(facts).isPresent()) {
      logger.trace("  Value provided for {}: {}", fact, fact.getValue(facts).get());
    } else {
      // Reached only for a fact that is set without a value, so the error is read from its Result.
      Throwable error = fact.getError(facts).get();
      // Stack traces are logged only at trace level and only for errors that
      // showTraceLogStackTrace accepts; otherwise a BaseException logs its formatted code and
      // summary, and any other error logs its class name and message.
      if (traceLog && showTraceLogStackTrace(error)) {
        logger.trace("  Error provided for {}: {}", fact, error.getClass().getSimpleName(), error);
      } else if (error instanceof BaseException) {
        BaseMessage message = ((BaseException) error).getBaseMessage();
        logger.debug(
            "  Error provided for {}: {}: {}",
            fact,
            formatter.getCode(message),
            formatter.getSummary(message));
      } else {
        logger.debug(
            "  Error provided for {}: {}: {}", fact, error.getClass().getSimpleName(), error.getMessage());
      }
    }
  }

  /**
   * False for errors without a stack trace and for any DependencyDetectorException, which is
   * tested before the BaseException branch; a BaseException defers to its message's flag, and
   * every other error shows its trace.
   */
  private static boolean showTraceLogStackTrace(Throwable error) {
    if (error.getStackTrace() == null || error.getStackTrace().length == 0) {
      return false;
    }
    if (error instanceof DependencyDetectorException) {
      return false;
    }
    if (error instanceof BaseException) {
      return ((BaseException) error).getBaseMessage().showTraceLogStackTrace();
    }
    return true;
  }

  private static List<Fact<?>> unsetFacts(Rule<?> rule, Facts facts) {
    return rule.getProvidedFacts().stream()
        .filter(fact -> !fact.get(facts).isPresent())
        .collect(Collectors.toList());
  }

  /**
   * Checked only when assertions are enabled; the message lists each unset fact by name.
   */
  private void checkNotProvidedFacts(Rule<? super Listener> rule, Facts facts) {
    List<Fact<?>> notProvidedFacts = unsetFacts(rule, facts);
    assert notProvidedFacts.isEmpty()
        : "Rule "
            + rule
            + " did not provide facts: "
            + notProvidedFacts.stream().map(Fact::toString).collect(Collectors.joining(", "));
  }

  public Deque<Rule<? super Listener>> getRules() {
    return rules;
  }

  /**
   * A live view of factProviders' keys: every fact that some rule provides, in registration order.
   */
  public Set<Fact<?>> getFacts() {
    return factProviders.keySet();
  }
}
