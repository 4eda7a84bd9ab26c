/*
 * Adds calls on mocked objects to a test spec. injectMocks works on the normalized spec and
 * handles two kinds of target: each mock-bean field read from this, and each MockInstance step
 * located through MockResolver. For every target, injectCalls inserts steps right after the
 * target's index, one call per candidate method. Candidates come from findCandidates: the owner
 * type's non-constructor methods that load and pass the member filter, minus those
 * collectReferences finds already called on the target through BeanInjection steps. Each call's
 * steps come from the first match the rewriter returns.
 */
package com.zalviren.fuzztest.calls;

import com.zalviren.cover.annotations.ComponentType;
import com.zalviren.cover.annotations.util.Pair;
import com.zalviren.resolution.MockResolver;
import com.zalviren.fuzztest.rules.DefaultRewriter;
import com.zalviren.fuzztest.rules.InvocationRewriter;
import com.zalviren.fuzztest.rules.RewriteContext;
import com.zalviren.fuzztest.rules.RuleMatch;
import com.zalviren.fuzztest.selection.FilterOptions;
import com.zalviren.fuzztest.selection.MemberFilter;
import com.zalviren.indexer.MethodSignature;
import com.zalviren.indexer.SignatureIndex;
import com.zalviren.tir.ClassBuilder;
import com.zalviren.tir.FieldSpec;
import com.zalviren.tir.TirSpec;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.ThisReference;
import com.zalviren.tir.steps.field.FieldGet;
import com.zalviren.tir.steps.core.actions.ArgumentSpec;
import com.zalviren.tir.steps.statements.BeanInjection;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.steps.statements.arguments.TypedArgument;
import com.zalviren.tir.steps.mock.MockInstance;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Injects calls on mocks into the TirSpec.
 */
public class MockBeanInjector {
  /** Wraps all method parameters in {@link TypedArgument}. */
  public static List<ArgumentSpec> wrapAll(MethodRef method) {
    // Produces one TypedArgument per parameter type, in declaration order; a method with no
    // parameters gives an empty list.
    return Arrays.stream(method.getParameterTypes())
        .map(TypedArgument::new)
        .collect(Collectors.toList());
  }

  public static TirSpec injectMocks(
      TirSpec tirSpec,
      DefaultRewriter rewriter,
      SignatureIndex index,
      MemberFilter filter,
      FilterOptions options,
      int depth) {
    TirSpec newSpec = tirSpec.normalize();
    ClassBuilder factory = newSpec.buildClassSpec();
    // Mock-bean fields are filtered with this fresh enabled option set, while the caller's options
    // are used only for MockInstance sites.
    FilterOptions mockOptions = FilterOptions.builder().setEnabled(true).build();
    // Fields annotated as mock beans
    for (FieldSpec field :
        newSpec.getFields().stream()
            .filter(
                f ->
                    f.getAnnotations().stream()
                        .anyMatch(a -> a.getType().equals(ComponentType.MOCK_BEAN)))
            .collect(Collectors.toList())) {
      // Find the step reading this field from this, or add one at the start.
      Pair<Step, Integer> getField = null;
      // Counts the steps before the match, so on break it holds the index of the field read.
      int position = 0;
      for (Step step : newSpec.getSteps()) {
        if (step.getType().equals(StepType.fieldGet)
            && ((FieldGet) step).getTarget() instanceof ThisReference
            && ((FieldGet) step).getFieldName().equals(field.getName())) {
          getField = Pair.of(step, position);
          break;
        }
        position++;
      }
      // With no existing read, a this reference goes in at index 0 and the field read at index 1,
      // so calls are inserted from index 2 and every earlier step shifts right by two.
      if (getField == null) {
        newSpec.buildClassSpec();
        ThisReference thisRef = new ThisReference();
        newSpec.getSteps().add(0, thisRef);
        newSpec.buildClassSpec();
        FieldGet get = ClassBuilder.createFieldGet(field, thisRef);
        newSpec.getSteps().add(1, get);
        getField = Pair.of(get, 1);
      }
      // Calls on mocks are injected to a fixed depth of 5.
      injectCalls(
          newSpec,
          getField.second + 1,
          getField.first,
          rewriter,
          factory,
          index,
          filter,
          mockOptions,
          5);
    }
    // Sites are gathered before any injection, so steps added below are never treated as sites.
    // Each site is then resolved against the spec as it stands, so its index reflects earlier
    // insertions.
    List<Step.MockSite> mockSites =
        newSpec
            .getSteps()
            .stream()
            .filter(step -> step instanceof MockInstance)
            .map(Step::toMockSite)
            .collect(Collectors.toList());
    for (Step.MockSite site : mockSites) {
      Optional<Pair<Step, Integer>> resolve = MockResolver.resolve(newSpec, site);
      assert resolve.isPresent();
      injectCalls(
          newSpec,
          resolve.get().second + 1,
          resolve.get().first,
          rewriter,
          factory,
          index,
          filter,
          options,
          5);
    }
    return newSpec;
  }

  /**
   * Every candidate's sequence is inserted at the same position, so later candidates end up before
   * earlier ones. For example, candidates a then b with one-step sequences A and B at position 3
   * leave B at index 3 and A at index 4.
   */
  private static void injectCalls(
      TirSpec tirSpec,
      int position,
      Step target,
      InvocationRewriter invocationRewriter,
      ClassBuilder factory,
      SignatureIndex index,
      MemberFilter filter,
      FilterOptions filterOptions,
      int depth) {
    // Methods already invoked on target are excluded, so none is called on it twice.
    Set<MethodRef> existingCalls = collectReferences(tirSpec, target);
    List<MethodRef> candidates =
        findCandidates(
            target.getOwnerType(), existingCalls, factory, index, filter, filterOptions);
    if (candidates.isEmpty()) {
      return;
    }
    for (MethodRef candidate : candidates) {
      List<RuleMatch> results =
          invocationRewriter.rewrite(target, candidate, RewriteContext.of(depth).build());
      // Only the first match is used; with assertions off, an empty result makes get(0) throw
      // IndexOutOfBoundsException.
      assert (!results.isEmpty());
      RuleMatch r = results.get(0);
      tirSpec.getSteps().addAll(position, r.sequence.getSteps());
    }
  }

  /**
   * Matches call steps by identity against target, so an equal but distinct step does not count.
   */
  private static Set<MethodRef> collectReferences(TirSpec tirSpec, Step target) {
    return tirSpec
        .getSteps()
        .stream()
        .filter(step -> step instanceof BeanInjection)
        .filter(
            step -> {
              BeanInjection injection = (BeanInjection) step;
              if (injection.getCallStep() == target) {
                return true;
              }
              return false;
            })
        .map(step -> ((BeanInjection) step).getLiteral())
        .collect(Collectors.toSet());
  }

  private static List<MethodRef> findCandidates(
      TypeInfo ownerType,
      Set<MethodRef> referenced,
      ClassBuilder factory,
      SignatureIndex index,
      MemberFilter filter,
      FilterOptions filterOptions) {
    // Constructors, named <init>, are dropped, leaving only members that can be called on an
    // existing instance.
    Collection<MethodSignature> signatures =
        index
            .lookup(ownerType.getInternalName())
            .stream()
            .filter(
                s -> {
                  if (s.name.equals("<init>")) {
                    return false;
                  }
                  return true;
                })
            .collect(Collectors.toList());
    // Interfaces also contribute every public method that reflection reports, including inherited
    // ones.
    if (ownerType.isInterface()) {
      signatures.addAll(
          Arrays.stream(ownerType.getJavaClass().getMethods())
              .map(m -> MethodSignature.of(m))
              .collect(Collectors.toList()));
    }
    // Signatures that fail to load become null and are dropped. Then already-referenced methods,
    // compared with MethodRef equality, and those the member filter rejects are removed.
    return signatures
        .stream()
        .map(
            s ->
                MethodCallFactory.loadExecutableType(factory.getLoadContext(), ownerType, s)
                    .orElse(null))
        .filter(Objects::nonNull)
        .filter(
            c -> {
              if (referenced.contains(c)) {
                return false;
              } else {
                return true;
              }
            })
        .filter(t -> filter.matchesMethod(t, index))
        .collect(Collectors.toList());
  }
}
