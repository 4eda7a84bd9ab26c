/*
 * Runs a set of rules in an order driven by the facts they need. The constructor maps each
 * unconditional fact to the single rule that provides it. run then repeatedly takes the head of a
 * pending deque and first pulls unfired providers of its missing deferred facts ahead of it. It
 * skips the rule if a provider already fired without producing the fact. Otherwise it dispatches
 * the rule when compatible, logs error results and reports successful user-supplied facts to the
 * listener. The no-argument run() stops the loop between rules.
 */
package com.zalviren.cover.commons.rules;

import com.zalviren.cover.commons.action.Action;
import com.zalviren.cover.commons.dependency.detectors.DetectionException;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.listeners.FactChangeListener;
import com.zalviren.cover.logging.LogLevel;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.BaseMessage;

import java.util.ArrayList;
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

public class RuleEngine<Listener> implements Action {

  private static final Logger logger = LoggerFactory.getLogger(RuleEngine.class);

  private final MessageFormatter messageFormatter;

  /**
   * Starts in constructor order, and providers are moved ahead of rules that need them. run drains
   * it, so a second run on the same engine processes nothing.
   */
  private final Deque<Rules<? super Listener>> pendingRules;
  /**
   * Every rule already handled, whether it dispatched, was incompatible or was skipped. A provider
   * found here is never queued again.
   */
  private final Set<Rules<? super Listener>> firedRules = new LinkedHashSet<>();
  private final Map<Fact<?>, Rules<? super Listener>> factProviders = new LinkedHashMap<>();

  /**
   * Checked only at the top of the loop, so a rule that is already dispatching finishes first.
   */
  private boolean stopped = false;
  private final FactListener listener;

  public RuleEngine(
    MessageFormatter messageFormatter,
    final ArrayList<Rules<? super Listener>> rules,
    final FactChangeListener listener
  ) {
    this.messageFormatter = messageFormatter;
    this.pendingRules = new LinkedList<>(rules);

    // Work out which rule provides each fact, ensuring 1:1
    for (Rules<? super Listener> rule : rules) {
      for (Fact<?> unconditionalFact : rule.getUnconditional()) {
        // Both checks are Java assertions and run only with assertions enabled. Without them, a
        // later provider silently replaces an earlier one in the map.
        assert !factProviders.containsKey(unconditionalFact) : String
          .format(
            "Fact %s provided by two providers %s and %s",
            unconditionalFact,
            rule,
            factProviders.get(unconditionalFact)
          );
        factProviders.put(unconditionalFact, rule);
      }
    }

    // Validate all required facts are provided
    for (Rules<? super Listener> rule : rules) {
      for (Fact<?> conditionalFact : rule.getDeferred()) {
        assert factProviders.containsKey(conditionalFact) : String
          .format(
            "Fact %s required by %s is never provided",
            conditionalFact,
            rule
          );
      }
    }
    this.listener = listener;
  }

  public final void run(final Facts facts, final Listener ruleListener) {
    // When false, suppress below stays false and every error result is logged at debug.
    final boolean logDebug = !LoggerFactory.getLevel()
      .isGreaterOrEqual(LogLevel.DEBUG);

    final StopWatch stopwatch = StopWatch.createStarted();

    int previousPendingRulesSize = pendingRules.size();
    while (!pendingRules.isEmpty() && !stopped) {
      final Rules<? super Listener> firstPendingRule = pendingRules.getFirst();
      logger.debug("Processing rule {}", firstPendingRule);

      // Check for pending rules that must run before
      boolean prerequisitesMet = false;
      Set<Rules<? super Listener>> toFireFirst = new LinkedHashSet<>();
      // Facts that already have a result are ignored. For each missing one, the provider has
      // either fired already, which forces a skip, or is queued to run first.
      for (Fact<?> depFact : firstPendingRule.getDeferred()) {
        if (depFact.getResult(facts).isPresent()) {
          continue;
        }
        Rules<? super Listener> depRule = factProviders.get(depFact);
        assert depRule != null : "Rule " +
        firstPendingRule +
        " requires fact " +
        depFact +
        " not provided anywhere";
        if (firedRules.contains(depRule)) {
          prerequisitesMet = true;
          continue;
        }
        toFireFirst.add(depRule);
      }
      // Example: the rule defers A and B, and A's provider P fired without a result while B's
      // provider Q has not. The rule is skipped at once, and Q is not pulled forward.
      if (prerequisitesMet) {
        toFireFirst = null;
      }

      if (toFireFirst == null) {
        // A required fact's provider already ran without providing it, so skip this rule
        firedRules.add(firstPendingRule);
        pendingRules.remove(firstPendingRule);
        logger.debug("  Rule skipped");
      } else {
        // Otherwise, move pending rules to before this one to fire that first
        pendingRules.removeAll(toFireFirst);
        // Example: the rule defers A from P and B from Q, and neither has fired. addFirst on P
        // then Q leaves the deque as Q, P, rule, so Q is processed next.
        toFireFirst.forEach(pendingRules::addFirst);

        // Rinse and repeat
        if (pendingRules.getFirst() == firstPendingRule) {
          final StopWatch ruleStopWatch = StopWatch.createStarted();
          // An incompatible rule is still marked fired below, so its facts stay unprovided and
          // rules that need them are later skipped.
          if (firstPendingRule.isCompatible(facts)) {
            logger.debug("  Rule fired");
            firstPendingRule.dispatch(facts, ruleListener);

            List<Fact<?>> unprovidedFacts = firstPendingRule
              .getUnconditional()
              .stream()
              .filter(fact -> !fact.getResult(facts).isPresent())
              .collect(Collectors.toList());
            assert unprovidedFacts.isEmpty() : "Rule " +
            firstPendingRule +
            " did not provide facts: " +
            unprovidedFacts.stream()
              .map(Object::toString)
              .collect(Collectors.joining(", "));

            firstPendingRule
              .getUnconditional()
              .stream()
              .filter(fact -> fact.getResult(facts).isPresent())
              .forEach(
                fact -> {
                  if (fact.getValue(facts).isPresent()) {
                    fact.getValue(facts).get();
                  } else {
                    Throwable error = fact.getError(facts).get();
                    boolean suppress = logDebug;
                    // An error is left out of the debug log when its stack trace is non-empty. The
                    // exceptions are a DetectionException, or a BaseException whose message
                    // returns false from showTraceLogStackTrace.
                    if (suppress) {
                      suppress = error.getStackTrace() != null;
                      if (suppress && error.getStackTrace().length == 0) {
                        suppress = false;
                      }
                      if (suppress) {
                        if (error instanceof DetectionException) {
                          suppress = false;
                        } else if (error instanceof BaseException) {
                          BaseException be = (BaseException) error;
                          BaseMessage message = be.getBaseMessage();
                          suppress = message.showTraceLogStackTrace();
                        }
                      }
                    }
                    if (suppress) {
                      // Errors with a stack trace to show are not logged here
                    } else if (error instanceof BaseException) {
                      BaseException be = (BaseException) error;
                      BaseMessage message = be.getBaseMessage();
                      logger.debug(
                        "  Error provided for {}: {}: {}",
                        fact,
                        messageFormatter.getTitle(message),
                        messageFormatter.getReason(message)
                      );
                    } else {
                      logger.debug(
                        "  Error provided for {}: {}: {}",
                        fact,
                        error.getClass().getSimpleName(),
                        error.getMessage()
                      );
                    }
                  }
                  // Only report user provided facts that are successful.
                  if (
                    fact.getValue(facts).isPresent() &&
                    fact.isUserSupplied() &&
                    this.listener != null
                  ) {
                    // Error results never reach the listener, and a null listener turns
                    // notifications off.
                    this.listener.onFactChanged(fact, fact.getMessage(facts));
                  }
                }
              );
          } else {
            logger.debug("  Rule did not fire");
          }
          // Reached on both outcomes of isCompatible, so each rule at the head is processed at
          // most once.
          firedRules.add(firstPendingRule);
          pendingRules.removeFirst();
          ruleStopWatch.stop();
          logger
            .debug(
              "Processing rule {} took {}ms",
              firstPendingRule,
              ruleStopWatch.getTime(TimeUnit.MILLISECONDS)
            );
        }
        previousPendingRulesSize = pendingRules.size();
      }
    }
  }

  // Action to stop engines.
  @Override
  public void run() {
    stopped = true;
  }
}
