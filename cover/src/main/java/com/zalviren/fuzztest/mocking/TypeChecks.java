/*
 * Collects reflection checks on classes and TIR types, plus fieldTerms, which builds candidate
 * terms for a field of a class-typed term. fieldTerms asks the TypeProvider for type hints for the
 * field's type. It then asks the matcher settings for terms of each hinted type, adding the two
 * ranks. The constructor, valueOf and default-constructor checks run inside SafeExecutor with
 * AbsorbLinkageErrors and false passed as the default result. BeanDetector relies on
 * hasOnlyDefaultConstructor.
 */
package com.zalviren.fuzztest.mocking;

import com.zalviren.cover.commons.support.SupportLevel;
import com.zalviren.cover.fuzzing.checks.ClassSupport;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.TypeHint;
import com.zalviren.cover.provider.TypeProvider;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.sandbox.execution.AbsorbLinkageErrors;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.terms.model.TirTerm;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TypeChecks {
	// Initialise logging for this class.
	static {
		LoggerFactory.getLogger(TypeChecks.class);
	}

	private TypeChecks() {}
	
	public static List<ObjectProviderResult> fieldTerms(
			Field field,
			MatcherExpression term,
			TypeProvider typeProvider,
			ResultMatcherSettings defaultMatching,
			ProviderContext matchers) {
		// The field context lowers depth by one and records the field name; the matcher calls
		// reuse it directly, while the type provider gets a rebuilt copy.
		ProviderContext keepFields = matchers.<ProviderContext>increaseDepth(-1)
				.setFieldName(field.getName())
				.build();
		// The assertion runs only with assertions enabled; otherwise a non-class type fails with
		// ClassCastException at the cast below.
		assert ((TirTerm) term).getType() instanceof ClassTypeTerm : "expected ClassTypeTerm, but got " + ((TirTerm) term).getType();
		// The field's type is resolved against the owning term's class type, not taken from the
		// raw Field alone.
		TypeFactory fieldType =
				TypeTerms.fieldTypeOf((ClassTypeTerm) ((TirTerm) term).getType(), field);
		List<TypeHint> generated =
				typeProvider.provide(fieldType, keepFields.<ProviderContext>increaseDepth(0).build());

		List<ObjectProviderResult> result = new ArrayList<>();
		for (TypeHint tupel: generated) {
			for (ObjectProviderResult methodCallGroupTerm :
					defaultMatching.provide(tupel.type, keepFields)) {
				// Candidate and generated ranks add, so a candidate ranked 3 with a term ranked 2
				// gives 5.
				result.add(new ObjectProviderResult(methodCallGroupTerm.term(),
						methodCallGroupTerm.rank() + tupel.rank, methodCallGroupTerm.provider()));
			}
		}
		return result;
	}

	/**
	 * @return Whether a class doesn't have any other constructor than the default one.
	 */
	public static boolean hasOnlyDefaultConstructor(Class<?> clazz) {
		return SafeExecutor.run(() -> {

			List<Constructor<?>> constructors = Arrays.asList(clazz.getDeclaredConstructors());

			// Declared members include non-public ones, so a class whose only constructor is the
			// implicit one and which declares no methods gives true; adding any method, even
			// private, gives false.
			return clazz.getDeclaredMethods().length == 0
					&& constructors.size() == 1
					&& constructors.get(0).getParameterCount() == 0;
		}, AbsorbLinkageErrors::run, false);
	}

	public static boolean hasStringConstructor(TypeFactory typeFactory) {

		// Only public constructors are examined, and exactly one String parameter is required; a
		// (String, int) constructor does not count.
		return SafeExecutor.run(() ->
						Arrays.stream(typeFactory.getRuntimeClass().get().getConstructors()).anyMatch(constructor -> constructor
								.getParameterCount() == 1
								&& constructor.getParameterTypes()[0].equals(
								String.class)),
				AbsorbLinkageErrors::run,
				false);
	}

	public static boolean hasSelfValueOf(TypeFactory t) {
		return SafeExecutor.run(() -> {
			// Array, primitive and other non-class types answer false.
			if (!(t instanceof ClassTypeTerm)) {
				return false;
			}
			ClassTypeTerm typeFactory = (ClassTypeTerm) t;
			// Only a valueOf(String) declared on the class itself counts, and it must return
			// exactly that class, not a subtype or Object.
			Method valueOfMethod =
					typeFactory.getJavaClass().getDeclaredMethod("valueOf", String.class);
			return valueOfMethod.getReturnType().equals(typeFactory.getJavaClass());
		}, AbsorbLinkageErrors::run, false);
	}

	/** Whether the fuzzer writes no tests for the class (see {@link ClassSupport}). */
	public static boolean isUnsupported(Class<?> cls) {
		return !ClassSupport.isSupported(cls, SupportLevel.DEFAULT);
	}
}
