/*
 * Builds predecessor finders that place a method declaration after a related method of the same
 * type, using class info resolved on demand through the given type solver. Each finder looks the
 * type up by binary name, maps the method to a method reference, fetches the matching references,
 * then searches the method list from its end. When the type, the method's reference or the
 * matching list cannot be resolved, it hands the call to the generic DefaultPredecessorFinder.
 */
package com.zalviren.combiner.combine;

import com.zalviren.combiner.ordering.ClassInfo;
import com.zalviren.combiner.ordering.DefaultPredecessorFinder;
import com.zalviren.combiner.ordering.PredecessorFinder;
import com.zalviren.shaded.com.github.javaparser.ast.body.MethodDeclaration;
import com.zalviren.shaded.com.github.javaparser.resolution.TypeSolver;
import com.zalviren.shaded.com.github.javaparser.resolution.declarations.ResolvedReferenceTypeDeclaration;
import com.zalviren.shaded.com.github.javaparser.resolution.model.SymbolReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

final class MethodPredecessorFinder {

  /**
   * Maps a binary name to class info, or to empty when the solver cannot resolve it; it is applied
   * afresh on every call of a returned finder.
   */
  private final Function<String, Optional<ClassInfo<MethodDeclaration>>>
      solverLookup;

  private final DefaultPredecessorFinder predecessorFinder;

  MethodPredecessorFinder(TypeSolver baseTypeSolver) {
    this.predecessorFinder =
            new DefaultPredecessorFinder<>();
    this.solverLookup =
        binaryName -> {
          SymbolReference<ResolvedReferenceTypeDeclaration> reference =
              baseTypeSolver.tryToSolveType(binaryName);
          if (reference.isSolved()) {
            return Optional.of(new ResolvedClassInfo(reference.getCorrespondingDeclaration()));
          }
          return Optional.empty();
        };
  }

  /** Constructs a predecessor finder for methods on the type identified by binaryName */
  public final PredecessorFinder<MethodDeclaration> finderFor(
      String binaryName) {
    // m is the method being placed, methods is the current ordering, and finder is passed through
    // to the generic finder and its comparator.
    return (m, methods, finder) -> {
      Optional<ClassInfo<MethodDeclaration>>
          methodClassInfo = this.solverLookup.apply(binaryName);
      // Unknown type: fall back to generic ordering over the list as given; the two checks below
      // fall back the same way.
      if (!methodClassInfo.isPresent()) {
        return this.predecessorFinder.findPredecessor(m, methods, finder);
      }
      ClassInfo<MethodDeclaration> classInfo = methodClassInfo.get();
      Optional<MethodRef> maybeRef = classInfo.resolveMethodRef(m);
      if (!maybeRef.isPresent()) {
        return this.predecessorFinder.findPredecessor(m, methods, finder);
      }

      Optional<List<MethodRef>>
          safeExecutionOrder = classInfo.findMatchingMethods(maybeRef.get());
      if (!safeExecutionOrder.isPresent()) {
        return this.predecessorFinder.findPredecessor(m, methods, finder);
      }
      List<MethodRef> matchingExecution = safeExecutionOrder.get();

      // Reverse both the expected execution order and the current method ordering.
      List<MethodDeclaration> reverseMethods = new ArrayList<>(methods);
      Collections.reverse(reverseMethods);
      // Reverses in place the list that findMatchingMethods returned, so both lists now run from
      // last to first.
      Collections.reverse(matchingExecution);

      // If no method resolves to a method reference, fall back to the generic resolution.
      boolean hasGroundedMethods =
          reverseMethods.stream()
              .map(classInfo::resolveMethodRef)
              .anyMatch(Optional::isPresent);
      if (!hasGroundedMethods) {
        // The generic finder here receives the reversed list, not the original order.
        return this.predecessorFinder.findPredecessor(m, reverseMethods, finder);
      }

      // Otherwise, find the first reversed method whose reference matches the reversed
      // execution order.
      Optional<MethodDeclaration> matchingChain =
          matchingExecution.stream()
              .flatMap(
                  first ->
                      reverseMethods.stream()
                          .filter(
                              e ->
                                  classInfo
                                      .resolveMethodRef(e)
                                      .map(first::equals)
                                      .orElse(false)))
              .findFirst();
      // Example: expected refs [a, b] become [b, a], and methods [x→a, y→b, z→a] become [z, y, x];
      // ref b is tried first and yields y. With no match at all, the empty result is returned
      // directly, without the generic fallback.
      if (!matchingChain.isPresent()) {
        return matchingChain;
      }
      Optional<MethodRef> matchRef =
          classInfo.resolveMethodRef(matchingChain.get());
      Optional<MethodRef> myRef = classInfo.resolveMethodRef(m);
      // m resolved at the start, so myRef is present here; this branch runs when the latest
      // matching method shares m's reference.
      if (matchRef.isPresent() && myRef.isPresent() && matchRef.get().equals(myRef.get())) {
        // Collect the methods with the same reference as ours, in sorted order.
        List<MethodDeclaration> candidates =
            reverseMethods.stream()
                .filter(
                    e ->
                        classInfo
                            .resolveMethodRef(e)
                            .map(classInfo.resolveMethodRef(m).get()::equals)
                            .orElse(false))
                .distinct()
                .collect(Collectors.toList());
        candidates.sort(DefaultPredecessorFinder.comparator(finder));

        Optional<MethodDeclaration> predecessor =
            this.predecessorFinder.findPredecessor(m, candidates, finder);
        if (predecessor.isPresent()) {
          return predecessor;
        }

        // Otherwise use the method just before the first candidate.
        MethodDeclaration candidate = candidates.get(0);
        // candidates is never empty here, since the matched method has m's reference and passes
        // the filter. Example: methods [p, q, r] with first candidate q gives index 1 and returns
        // p; a candidate at index 0 gives empty.
        int foundIndex = methods.indexOf(candidate);
        final int preceding = foundIndex - 1;
        if (preceding >= 0 & preceding < methods.size()) {
          return Optional.of(methods.get(preceding));
        } else {
          return Optional.empty();
        }
      }
      // The matched method has a different reference from m and becomes its predecessor.
      return matchingChain;
    };
  }
}
