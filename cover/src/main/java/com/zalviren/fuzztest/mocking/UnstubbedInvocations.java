/*
 * Finds, for mock terms in a TIR test case, the methods MockMethodInvocations reports as called
 * only without a stubbing. collectUnstubbedTerms maps a term to its runtime mock objects and reads
 * those methods with their first observed arguments. It instantiates them as ExecutableInvocations
 * against the term's type. It then drops any invocation already matched by a StubbingTerm in the
 * body or not accessible from the test target's scope. hasUnstubbedCalls and anyUnstubbedCalls
 * reduce this to a yes/no for one term or for any term of the body.
 */
package com.zalviren.fuzztest.mocking;

import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.fuzztest.shared.proxy.mockito.IMockedStatic;
import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.terms.mocks.MockInstanceTerm;
import com.zalviren.tir.terms.model.StubbingTerm;
import com.zalviren.tir.terms.model.TirTerm;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.types.generics.InstantiateTypeParameters;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class UnstubbedInvocations {

	public static boolean hasStubbing(
			TestCase testCase, TirTerm mock, ExecutableInvocation m) {

		// A stub matches only when its mock equals the term and its invocation equals the
		// candidate, so the same method instantiated with different arguments counts as unstubbed.
		Function<StubbingTerm, Boolean> containsArtificial =
			stub -> Objects.equals(stub.getMock(), mock)
					&& stub.getInvocation().equals(m);

		return testCase.getBody().getTerms().stream()
										.filter(t -> t instanceof StubbingTerm)
										.anyMatch(t -> containsArtificial.apply((StubbingTerm) t));
	}

	public static List<ExecutableInvocation> collectUnstubbedTerms(
			TirTerm term,
			TestCase testCase,
			Map<?, Object> termToObjectMap,
			MockMethodInvocations mockMethodInvocations,
			InstantiateTypeParameters instantiator) {

		// Non-mock terms never have unstubbed calls.
		if (!term.isMock()) {
			return Collections.emptyList();
		}

		final List<ExecutableInvocation> collectedMethods;
		// Instance mocks are not looked up in the map: every recorded mocked object whose runtime
		// class equals the term's runtime class contributes, so two mocks of one class pool their
		// methods; an unknown runtime class matches none.
		if (term instanceof MockInstanceTerm) {
			final TypeFactory mockType = term.getType();

			// for each mock object we can get the used mocks
			List<Object> allMocks =
					mockMethodInvocations.getMockedObjects().stream()
							.filter(m -> mockType.getRuntimeClass()
									.map(clazz -> clazz.equals(m.getClass()))
									.orElse(Boolean.FALSE))
							.collect(Collectors.toList());
			collectedMethods =
				allMocks.stream()
						.flatMap(m -> collectUnstubbedFor(
								m,
								mockType,
						 		mockMethodInvocations,
								instantiator).stream())
						.collect(Collectors.toList());
		} else {
			// Other mock terms use the object mapped to the term, which is null when the map lacks
			// it.
			collectedMethods =
					collectUnstubbedFor(
							termToObjectMap.get(term),
							term.getType(),
							mockMethodInvocations,
							instantiator);
		}
		return collectedMethods.stream()
								// Remove any invocation with underlying stubbing.
								.filter(m -> !hasStubbing(testCase, term, m))
								.filter(m ->
									ReflectionUtils.isAccessibleFrom(
										m.getExecutable(),
										testCase.getTarget().getOwner().getScope()))
								.collect(Collectors.toList());
	}

	private static List<ExecutableInvocation> collectUnstubbedFor(
			Object mockedObject,
			TypeFactory declaringClass,
			MockMethodInvocations mockMethodInvocations,
			InstantiateTypeParameters instantiator) {

		// Static mocks are tracked by their mocked class rather than by the IMockedStatic wrapper.
		Object actualObject =
				mockedObject instanceof IMockedStatic
						? ((IMockedStatic) mockedObject).getMockedClass()
						: mockedObject;

		List<Method> unstubbedMethods =
				mockMethodInvocations.getMethodsInvokedOnlyUnstubbedFor(actualObject);

		List<ExecutableInvocation> result = new ArrayList<>();
		for (Method method : unstubbedMethods) {
			// The arguments of the first observed call of the method.
			List<List<Object>> observed =
					mockMethodInvocations.getObservedArgumentsForMockedMethod(
							actualObject, method);
			// With observed calls [[1,"a"],[2,"b"]] the method is instantiated with [1,"a"]; with
			// none recorded it gets an empty argument list.
			List<Object> paramArguments =
					observed.isEmpty() ? Collections.emptyList() : observed.get(0);
			result.add(instantiator.instantiate(declaringClass, method, paramArguments));
		}
		return result;
	}

	public static boolean hasUnstubbedCalls(
			TirTerm term,
			TestCase testCase,
			Map<?, Object> termToObjectMap,
			MockMethodInvocations mockMethodInvocations,
			InstantiateTypeParameters instantiator) {
		// Runs the full collection, including the stubbing scan over the body, just to test
		// emptiness.
		return !collectUnstubbedTerms(
				term,
				testCase,
				termToObjectMap,
				mockMethodInvocations,
				instantiator)
						.isEmpty();
	}

	public static boolean anyUnstubbedCalls(
			TestCase testCase,
			Map<?, Object> termToObjectMap,
			MockMethodInvocations mockMethodInvocations,
			InstantiateTypeParameters instantiator) {
		// Stops at the first term with unstubbed calls; non-mock terms return false at once.
		return testCase.getBody().getTerms().stream()
										.anyMatch(term -> hasUnstubbedCalls(
												term,
												testCase,
												termToObjectMap,
												mockMethodInvocations,
												instantiator));
	}
}
