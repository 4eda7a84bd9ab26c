package com.zalviren.fuzztest.candidates;

import com.zalviren.index.MethodIndex;
import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.synthesis.CallSite;
import com.zalviren.cover.synthesis.Step;
import com.zalviren.cover.synthesis.SynthesisContext;
import com.zalviren.tir.CodeBlock;
import com.zalviren.tir.code.InstanceNode;
import com.zalviren.tir.model.code.ops.CodeElement;
import com.zalviren.tir.code.expressions.TypedExpression;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.code.classes.ClassModel;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Supplies steps for the Kafka Producer interface that build a MockProducer. It gives nothing for
 * any other type, or when the mock decider mocks Producer.
 */
public final class ProducerMockStrategy extends ConstructorStrategy {

  private final MockingDecider mockFilter;

  public ProducerMockStrategy(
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
  protected final List<Step> buildSteps(
      final ClassModel method, final SynthesisContext context) {
    if (method.modelledClass().getName().equals("org.apache.kafka.clients.producer.Producer")
        && !mockFilter.isMocked(method.modelledClass())) {
      final List<Step> steps = super.buildSteps(method, context);
      // When the parent's steps contain no MockProducer, steps are rebuilt from candidate
      // constructors, keeping only call sites that do, each at score 5. Otherwise the parent's
      // steps are kept, with MockProducer ones raised.
      if (steps.stream().noneMatch(this::isMockCall)) {
        return candidateConstructors(method, context)
            .flatMap(
                candidate ->
                    findConstructorSteps(method, candidate, context, createContext(context))
                        .stream())
            .filter(this::isMockCallSite)
            .map(callSite -> new Step(callSite.code, 5, this))
            .collect(Collectors.toList());
      } else {
        return steps.stream().map(this::adjustCount).collect(Collectors.toList());
      }
    }
    return Collections.emptyList();
  }

  @VisibleForTesting
  final Step adjustCount(final Step step) {
    // For example, a MockProducer step scored 3 becomes 8; other steps keep their score.
    return isMockCall(step) ? step.withScore(step.score() + 5) : step;
  }

  private boolean isMockCall(final Step step) {
    return hasMockProducer(step.code());
  }

  private boolean isMockCallSite(CallSite callSite) {
    return hasMockProducer(callSite.code);
  }

  /**
   * Only the block's top-level elements are inspected; nested code is not searched.
   */
  private static boolean hasMockProducer(final CodeBlock node) {
    for (final CodeElement element : node.elements()) {
      if (element instanceof InstanceNode) {
        if (isMockProducerType((InstanceNode) element)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Expects every instance node to be a TypedExpression whose model is a TypeFactory; any other
   * shape throws ClassCastException.
   */
  private static boolean isMockProducerType(InstanceNode expression) {
    return ((TypeFactory) ((TypedExpression) expression)
        .typeReference()
        .model())
        .matches((Predicate<Class>) cls -> cls.getName().equals("org.apache.kafka.clients.producer.MockProducer"));
  }

  /**
   * Setter candidates are the same steps, so both paths offer only MockProducer-based steps.
   */
  @Override
  protected final List collectSetterCandidates(
    ClassModel method, SynthesisContext context) {
    return buildSteps(method, context);
  }
}
