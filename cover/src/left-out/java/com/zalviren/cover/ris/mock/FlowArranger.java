/*
 * Resolves the unknown steps of the input flow graph one at a time, until a full scan finds none
 * left. Each round walks the graph's consumers in order and checks the receiver first. It then
 * checks the arguments of a method invocation, or the owner of an instance field read.
 * findProducer descends through method outcomes, array or bean elements and array accesses. The
 * first UnknownExpr found becomes a UseSite built by StepFactory. The resolver then picks a
 * replacement expression from the source's trace element, UseSite.resolve installs it, and the
 * next round scans again from the first consumer.
 */
package com.zalviren.cover.ris.mock;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.internalexception.ExtractionFromTraceMessage;
import com.zalviren.cover.ris.extraction.TestDocument;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.extraction.flow.graph.action.ActionOutcome;
import com.zalviren.cover.ris.extraction.flow.graph.action.MethodActions;
import com.zalviren.cover.ris.expression.ArrayAccessExpr;
import com.zalviren.cover.ris.expression.ArrayExpr;
import com.zalviren.cover.ris.expression.BeanExpr;
import com.zalviren.cover.ris.expression.ChainNode;
import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.expression.FieldAccessExpr;
import com.zalviren.cover.ris.expression.InstanceFieldExpr;
import com.zalviren.cover.ris.expression.LiteralExpr;
import com.zalviren.cover.ris.expression.MethodInvocationExpr;
import com.zalviren.cover.ris.expression.UnknownExpr;
import com.zalviren.cover.ris.expression.VariableExpr;
import com.zalviren.cover.ris.c.a.resolve.ChainSelector;
import com.zalviren.cover.ris.c.a.resolve.ChainedValueResolver;
import com.zalviren.cover.ris.trace.TraceElement;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Rewrites the input flow graph of a test document: steps whose value is still unknown are
 * located and resolved one at a time until none are left.
 *
 * @see StepGraph
 */
public class FlowArranger {

  private static final Logger logger = LoggerFactory.getLogger(FlowArranger.class);

  /** Document being manipulated. */
  private final TestDocument document;

  /** Resolves the values of unknown steps. */
  private final ChainSelector resolver;

  /** Which graph this class mutates. */
  private final StepGraph graph;

  public FlowArranger(TestDocument document, ChainedValueResolver chainedResolver) {
    this.document = document;
    this.resolver = chainedResolver;
    this.graph = document.inputFlow;
  }

  /** Resolves the unknown steps of the input flow graph until none are left. */
  public final void arrangeFlow() {
    final FlowArranger self = this;
    // Each round ends in one of three ways: it resolves exactly one step and rescans, it returns
    // once a scan finds nothing, or it throws.
    for (; ; ) {

      UseSite producer = null;
      for (ChainNode<?> consumer : graph.getConsumers()) {
        // expressions already visited while searching from this consumer
        Set<Expr> c = new LinkedHashSet<>();
        search:
        {
          // The receiver is checked before arguments or field owner, so an unknown receiver is
          // chosen even when an argument is also unknown.
          if (consumer.receiver != null) {
            if (consumer.receiver instanceof UnknownExpr) {
              producer = StepFactory.forReceiver(consumer);
              break search;
            }
            // The bridge call is null because the search starts directly at the consumer, not
            // through a method outcome.
            producer = self.findProducer(consumer.receiver, null, consumer, c);
            if (producer != null) {
              break search;
            }
          }
          if (consumer instanceof MethodInvocationExpr) {
            // Arguments are checked left to right, and each one is searched fully before the next.
            // For arguments (a, unknown) where a's subtree holds an unknown step, a's step is
            // chosen first.
            for (int j = 0; j < consumer.children.length; j++) {
              if (consumer.children[j] instanceof UnknownExpr) {
                producer = StepFactory.forArgument(j, ((MethodInvocationExpr) consumer));
                break search;
              }
              producer = self.findProducer(consumer.children[j], null, consumer, c);
              if (producer != null) {
                break search;
              }
            }
          } else {
            // Any consumer that is not a method invocation must be an instance field read.
            assert consumer instanceof InstanceFieldExpr
                : String.format("Unexpected consumer type: %s", consumer.getClass().getName());
            InstanceFieldExpr fieldExpr = (InstanceFieldExpr) consumer;
            if (fieldExpr.owner instanceof UnknownExpr) {
              producer = StepFactory.forFieldOwner(fieldExpr);
            } else {
              producer = self.findProducer(fieldExpr.owner, null, consumer, c);
            }
          }
        }
        // The first consumer that yields a use site ends the scan; unknowns under later consumers
        // wait for later rounds.
        if (producer != null) {
          break;
        }
      }
      // No unknown step left
      if (producer == null) {
        graph.complete();
        graph.getInputSteps().size();
        graph.getOutputSteps().size();
        return;
      }

      // Both ends of the use site are checked before a value is selected for it.
      producer.getSource().check();
      producer.getTarget().check();

      final TraceElement element = producer.getSource().traceElement;
      // The choice is based on the trace element recorded for the source, the use site itself and
      // the current graph.
      Expr resolved = resolver.select(element, producer, graph);

      // A null result means no value could be chosen, and the whole arrangement fails, reporting
      // the target's signature.
      if (resolved == null) {
        throw new BaseException(new ExtractionFromTraceMessage(document.target.getSignature(),
            null));
      }

      producer.resolve(resolved);
      // After each resolution, the graph node for the target must still hold the target record
      // itself.
      assert graph.getNode(document.target).record == document.target : "Malformed arrangeFlow";
    }
  }

  /**
   * Searches the expressions reachable from {@code producer} for an unknown step.
   *
   * @param producer expression being explored
   * @param bridgeCall outcome through which {@code producer} was reached, if any
   * @param consumer the consumer the search started from
   * @param keys set of already analyzed expressions
   * @return the use site of the first unknown step found, or null if there is none
   */
  @Nullable
  private UseSite findProducer(
      Expr producer,
      @Nullable ActionOutcome bridgeCall,
      ChainNode<?> consumer,
      Set<Expr> keys) {
    // The loop lets an array access continue with its index by reassigning producer instead of
    // recursing; every other case returns within one pass.
    while (true) {
      // The visited set is shared by every recursive call made from one consumer, so an expression
      // reached twice is searched only once.
      if (keys.contains(producer)) {
        return null;
      }

      keys.add(producer);

      // Outcomes are searched in order. An outcome whose value is unknown becomes the use site.
      // Otherwise a non-null value is searched with that outcome as the bridge call, so deeper use
      // sites record which outcome led to them. Null values are skipped.
      if (producer instanceof MethodActions) {
        MethodActions actions = (MethodActions) producer;
        for (ActionOutcome child : actions.getOutcomes()) {
          Expr expr = child.getValue();
          if (expr instanceof UnknownExpr) {
            return StepFactory.forOutcome(child, consumer);
          }
          if (expr != null) {
            UseSite found = findProducer(expr, child, consumer, keys);
            if (found != null) {
              return found;
            }
          }
        }
        return null;
      }

      // Elements are searched in index order, and the bridge call received is passed on unchanged.
      if (producer instanceof ArrayExpr || producer instanceof BeanExpr) {
        for (int j = 0; j < producer.children.length; j++) {
          if (producer.children[j] instanceof UnknownExpr) {
            return StepFactory.forElement(j, producer, bridgeCall, consumer);
          }
          UseSite found = findProducer(producer.children[j], bridgeCall, consumer, keys);
          if (found != null) {
            return found;
          }
        }
        return null;
      }

      // The array is checked before the index, both for being unknown and for containing unknown
      // steps.
      if (producer instanceof ArrayAccessExpr) {
        ArrayAccessExpr accessExpr = (ArrayAccessExpr) producer;

        if (accessExpr.array instanceof UnknownExpr) {
          return StepFactory.forArray(accessExpr, bridgeCall, consumer);
        }

        if (accessExpr.index instanceof UnknownExpr) {
          return StepFactory.forIndex(accessExpr, bridgeCall, consumer);
        }

        UseSite result = findProducer(accessExpr.array, bridgeCall, consumer, keys);
        if (result != null) {
          return result;
        }

        producer = accessExpr.index;
        continue;
      }

      // Other chain nodes are not descended into here.
      if (producer instanceof ChainNode) {
        return null;
      }

      // Every caller checks for UnknownExpr before recursing, so only leaves without unknown steps
      // reach this point: variables, literals and field accesses.
      assert !(producer instanceof UnknownExpr)
          : String.format("Unexpected step type: %s", producer.getClass().getName());
      assert producer instanceof VariableExpr
          || producer instanceof LiteralExpr
          || producer instanceof FieldAccessExpr
          : String.format("Unexpected step type: %s", producer.getClass().getName());
      return null;
    }
  }
}
