/*
 * Decides by reflection whether a class counts as bean-like: it can be built without arguments and
 * exposes public members, none of which are accessors. isBeanLike runs rejecting checks in a fixed
 * order. The first group covers exclusion and name filters, classes with neither public methods
 * nor public fields, fields without setters, parameterised public constructors and classes with
 * only a default constructor. It then requires a public no-argument constructor or a constructible
 * inner class. Finally it rejects any declared public method that is an Object or Comparable
 * method, accessor-named, or excluded. A LinkageError during any of this yields false.
 */
package com.zalviren.fuzztest.mocking;

import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.Reflections;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class BeanDetector {

	/**
	 * Names of the methods ClassUtils reports for Object.
	 */
	private final static Set<String> objectAndComparableMethodNames =
			ClassUtils.getMethods(Object.class).stream()
					.map(Method::getName)
					.collect(StreamCollectors.toSet());

	/**
	 * Names of the methods ClassUtils reports for Comparable, checked next to the Object names so
	 * that a class declaring compareTo is rejected.
	 */
	private final static Set<String> comparableMethodNames =
			ClassUtils.getMethods(Comparable.class).stream()
					.map(Method::getName)
					.collect(StreamCollectors.toSet());

	public static boolean isBeanLike(final Class<?> c) {
		try {
			// Only methods the class itself declares are seen here, so public methods inherited
			// from a superclass never cause a rejection.
			List<Method> publicMethods = publicMethods(c);
			String cname = ClassNames.toBinaryName(c.getName());
			// A public constructor whose only parameter is the declaring class does not count as
			// parameterised: for a nested Inner in Outer, Inner(Outer) passes, while Foo(int)
			// rejects the class.
			if (Reflections.isExcludedClass(c) || (
					!ClassUtils.hasDeclaredMethod(c, m -> Modifier.isPublic(m.getModifiers()))
							&& ClassUtils.getFields(c).stream()
							.filter(f -> Modifier.isPublic(f.getModifiers()))
							.collect(Collectors.toList()).isEmpty())
					|| hasNoSetters(c)
					|| ClassUtils.getConstructors(c).stream()
					.filter(constructor ->
							Modifier.isPublic(constructor.getModifiers()))
					.anyMatch(constructor -> constructor.getParameterCount() > 0
							&& !(constructor.getParameterCount() == 1
							&& c.getDeclaringClass() != null
							&& constructor.getParameterTypes()[0].equals(c.getDeclaringClass())))
					|| ClassNames.isIgnored(cname)
					|| TypeChecks.hasOnlyDefaultConstructor(c)
					|| !ClassUtils.acceptableAsImplementationClass(cname)) {
				// Class is not bean-like.
				return false;
			} else if (
							!ClassUtils.getConstructors(c).stream()
							.filter(constructor ->
									Modifier.isPublic(constructor.getModifiers()))
							.anyMatch(constructor ->
									constructor.getParameterCount() == 0)
							&& !isInnerClassConstructible(c)) {
				// A public class must have either a public default constructor
				// or a constructor from the enclosing class
				return false;
			} else if (publicMethods.stream().anyMatch(m -> {
				final String methodName = m.getName();
				// A declared public toString, isEmpty or getName each make the class
				// non-bean-like, as does any name ending in IsNumeric.
				return objectAndComparableMethodNames.contains(methodName)
						|| comparableMethodNames.contains(methodName)
						|| methodName.startsWith("get")
						|| methodName.startsWith("set")
						|| methodName.startsWith("is")
						|| methodName.endsWith("IsNumeric")
						|| Reflections.isExcludedMethod(m);
			})) {
				// has an Object or Comparable method, an accessor, or an excluded method
				return false;
			} else {
				return true;
			}
		} catch (LinkageError e) {
			// Loading a type referenced by the class can fail; such classes are treated as not
			// bean-like.
			return false;
		}
	}

	private static boolean hasNoSetters(Class<?> c) {
		try {
			final List<Method> publicMethods = publicMethods(c);
			final List<Field> publicFields = ClassUtils.getFields(c);
			// Every field ClassUtils.getFields returns is counted here, with no public filter; an
			// empty list means the class is not rejected by this check.
			if (publicFields.size() <= 0) {
				// No public fields.
				return false;
			}
			// public fields, but no setter methods
			return !publicMethods.stream().anyMatch(m -> m.getName().startsWith("set"));
		} catch (LinkageError e) {
			return false;
		}
	}

	/** The public methods the class itself declares. */
	private static List<Method> publicMethods(final Class<?> c) {
		return ClassUtils.getDeclaredMethods(c).stream()
				.filter(m -> Modifier.isPublic(m.getModifiers()))
				.collect(Collectors.toList());
	}

	/**
	 * Checks whether an inner class is constructible.
	 */
	public static boolean isInnerClassConstructible(final Class<?> clazz) {
		// True only when clazz has a declaring class, a public constructor taking exactly that
		// class, and the declaring class has a public no-argument constructor.
		try {
			final Class<?> outerClass = clazz.getDeclaringClass();
			if (outerClass == null) {
					return false;
			}
			// The returned constructors are discarded; each lookup only serves to throw
			// NoSuchMethodException when the constructor is missing or not public.
			clazz.getConstructor(outerClass);
			outerClass.getConstructor();
			return true;
		} catch (NoSuchMethodException e) {
				return false;
		}
	}
}
