/*
 * Wraps plain values into Terms and pairs each with a score and matcher settings as an
 * ObjectProviderResult. Each Term is built around a single CookieHandle. createTerm handles one
 * value, and createTerms applies it across an array with falling priority. The list and
 * default-scorer overloads convert their input or supply NoPenaltyScorer and then delegate to
 * createTerms. findMatchingTerm instead resolves a method through the class-loader types and asks
 * a CallProvider for a term, keeping only the first result.
 */
package com.zalviren.fuzztest.mocking;

import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.ExecutionContext;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.fuzztest.scoring.NoPenaltyScorer;
import com.zalviren.fuzztest.scoring.Scorer;
import com.zalviren.fuzztest.scoring.ZeroValueScorer;
import com.zalviren.tir.term.core.Term;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.model.loading.ClassLoaderTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Contains utility methods for dealing with creating/extracting {@link Term}s
 */
public final class TermFactory {
	/**
	 * Shared scorer that createTermsWithDefaults and createTermsFromObjects pass when no scorer is
	 * given.
	 */
	public static final NoPenaltyScorer defaultSource = new NoPenaltyScorer();

	private TermFactory() {}

	public static ObjectProviderResult createTerm(
			TypeFactory typeObject,
			@Nullable Object value,
			int priority,
			ResultMatcherSettings defaultMatching,
			Scorer scorer) {
		// The same handle is both the only element of the term's list and its result value.
		final CookieHandle handle = new CookieHandle(typeObject, value);
		final Term mainTerm = new Term(Collections.singletonList(handle),
				handle);
		return new ObjectProviderResult(
				mainTerm,
				scorer.score(typeObject, value, priority),
				defaultMatching);
	}

	public static List<ObjectProviderResult> createTerms(
			TypeFactory typeObject,
			@Nullable Object[] values,
			int initPriority,
			ResultMatcherSettings defaultMatching,
			Scorer scorer) {
		List<ObjectProviderResult> result = new ArrayList<>();
		// A null array gives an immutable empty list, while an empty array gives an empty
		// ArrayList.
		if (values == null) {
			return Collections.emptyList();
		}
		// Priority falls by one per position: initPriority 10 with three values scores them at 10,
		// 9 and 8, and long arrays can reach negative priorities.
		for (int i = 0; i < values.length; ++i) {
			result.add(createTerm(
					typeObject,
					values[i],
					initPriority - i,
					defaultMatching,
					scorer));
		}
		return result;
	}

	public static List createTermsFromList(
			TypeFactory collectionType,
			List values,
			int initPriority,
			ResultMatcherSettings matchingTypes,
			ZeroValueScorer scorer) {
		// values must be non-null, since toArray on a null list throws NullPointerException.
		return createTerms(
				collectionType,
				values.toArray(),
				initPriority,
				matchingTypes,
				scorer);
	}

	public static List createTermsWithDefaults(
			TypeFactory collectionType,
			Object[] values,
			int priority,
			ResultMatcherSettings matchingNumberType) {
		return createTerms(
				collectionType,
				values,
				priority,
				matchingNumberType,
				defaultSource);
	}

	public static List createTermsFromObjects(
			ClassTypeTerm c,
			List values,
			int priority,
			ResultMatcherSettings matchingTypes) {
		// A ClassTypeTerm is accepted where a TypeFactory is expected, so objects are typed by
		// that class term.
		return createTerms(
				c,
				values.toArray(),
				priority,
				matchingTypes,
				defaultSource);
	}

	/**
	 * Resolves the member on c against the given formal parameter types. It then asks the provider
	 * using a level-0 config limited to the context's scope. The result is empty when the provider
	 * finds nothing.
	 */
	public static Optional<Term> findMatchingTerm(
	    ClassTypeTerm c,
		NameAndDescriptor member,
		TypeFactory[] formalParameterTypes,
		ExecutionContext context,
	    ClassLoaderTypes types,
		CallProvider callProvider
	) {
		// Only the first result the provider returns is used, so the provider's ordering decides
		// which term is chosen.
		return callProvider.provide(
			ExecutableInvocation.of(
				types.getMethodInfo(
					c,
					member.name,
					member.descriptor,
					Arrays.asList(formalParameterTypes)
				)
			),
			context.<ProviderContext>increaseDepth(0).build()
		).stream().findFirst().map(result -> result.term);
	}
}
