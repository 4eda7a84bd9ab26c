/*
 * Supplies construction steps for the Kafka Consumer interface that are built around a
 * MockConsumer, reusing the constructor search inherited from ConstructorStrategy. buildSteps lets
 * the superclass produce steps first. If any of them instantiates MockConsumer, those steps get a
 * rank boost and the rest pass through. Otherwise it reruns the constructor search and keeps only
 * the call sites that create one. Any other type gets an empty list, and collectSetterCandidates
 * routes to the same logic.
 */
package com.zalviren.fuzztest.candidates;

import com.zalviren.index.MethodIndex;
import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.CallResult;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.tir.code.InstanceNode;
import com.zalviren.tir.code.expressions.TypedExpression;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.TirType;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.core.Term;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;

public final class ConsumerMockStrategy extends ConstructorStrategy {

  /**
   * Same decider that is handed to the superclass; null is allowed and means Consumer is never
   * treated as mocked here.
   */
  private final MockingDecider mockFilter;

  public ConsumerMockStrategy(
      final int maxArgCount,
      final MethodIndex oracle,
      final ClassLoaderTypes classLoaderTypes,
      @Nullable final MockingDecider mockFilter,
      final CallProvider callProvider,
      final String packageName) {
    super(maxArgCount, oracle, classLoaderTypes, mockFilter, callProvider, packageName);
    this.mockFilter = mockFilter;
  }

  @Override
  protected final List<ObjectProviderResult> buildSteps(
      final TirType method, final ProviderContext context) {
    // The match is on the exact raw-class name, so subtypes of Consumer are not handled, and when
    // the decider reports Consumer as mocked this strategy yields nothing.
    if (method.getRawClass().getName().equals("org.apache.kafka.clients.consumer.Consumer")
        && (mockFilter == null || !mockFilter.isMocked(method.getRawClass()))) {
      final List<ObjectProviderResult> steps = super.buildSteps(method, context);
      if (steps.stream().noneMatch(this::isMockCall)) {
        // In this fallback search, each candidate constructor is expanded with a fresh context
        // from createContext, and only results whose own steps instantiate MockConsumer survive,
        // all at the fixed rank 5.
        return candidateConstructors(method, context)
            .flatMap(
                candidate ->
                    findConstructorSteps(method, candidate, context, createContext(context))
                        .stream())
            .filter(this::isMockCallSite)
            .map(callSite -> new ObjectProviderResult(callSite.term, 5, this))
            .collect(Collectors.toList());
      } else {
        return steps.stream().map(this::adjustCount).collect(Collectors.toList());
      }
    }
    return Collections.emptyList();
  }

  @VisibleForTesting
  final ObjectProviderResult adjustCount(final ObjectProviderResult step) {
    // For example, a result of rank 3 whose term instantiates MockConsumer becomes a new result of
    // rank 8 with the same term and provider, while any other result is returned as the same
    // object.
    return isMockCall(step) ? new ObjectProviderResult(step.term(), step.rank() + 5, step.provider()) : step;
  }

  private boolean isMockCall(final ObjectProviderResult step) {
    return hasMockConsumer(step.term());
  }

  private boolean isMockCallSite(CallResult callSite) {
    return hasMockConsumer(callSite.term);
  }

  /**
   * Only the term's own steps are inspected; nested code is not searched.
   */
  private static boolean hasMockConsumer(final Term node) {
    for (final Step element : node.steps()) {
      if (element instanceof InstanceNode) {
        if (isMockConsumerType((InstanceNode) element)) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean isMockConsumerType(InstanceNode expression) {
    // Casts the node to TypedExpression and its type model to TypeFactory, then compares by fully
    // qualified name string rather than by Class object.
    return ((TypeFactory) ((TypedExpression) expression)
        .typeReference()
        .model())
        .matches((Predicate<Class>) cls -> cls.getName().equals("org.apache.kafka.clients.consumer.MockConsumer"));
  }

  @Override
  protected final List collectSetterCandidates(
    TirType method, ProviderContext context) {
    return buildSteps(method, context);
  }
}
