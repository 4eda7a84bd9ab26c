/*
 * Runs one named method on a new instance of the test class by plain reflection, without any test
 * framework. A missing method, a missing no-argument constructor, an abstract class or a failing
 * constructor is returned as a one-element list. Any exception from invoking the test method is
 * wrapped in a BaseException and thrown rather than returned. Success gives an empty list.
 */
package com.zalviren.cover.runner;

import com.zalviren.cover.commons.reflect.ReflectionUtil;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.internalexception.TestRunnerMessage;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class PlainRunner extends Runner {
	private static final Logger logger = LoggerFactory.getLogger(PlainRunner.class);

	public PlainRunner(ClassLoader loader) {
		super(loader);
	}

	/**
	 * Basic test runner that ignores any test runner specific annotations
	 */
	@Override
	public final List<Throwable> runTest(Class testClass, String methodName) {
		// The last method with a matching name wins
		final Method testMethod = ReflectionUtil.getAllMethods(testClass)
			.stream()
			.reduce(null, (found_method, m) -> {
				// A match replaces any earlier one and logs a warning, so with two methods named
				// "a" the later one in getAllMethods order is used. A null name matches nothing.
				if (m.getName().equals(methodName)) {
					if (found_method != null) {
						logger.warn("Name {} matches more than one method.", methodName);
					}
					return m;
				}
				// A non-matching method keeps the earlier result.
				return found_method == null ? null : found_method;
			});
		if (testMethod == null) {
			// The exception carries the requested name, which is null if none was given.
			return Collections.singletonList(new NoSuchMethodException(methodName));
		}
		try {
			List<Field> fields = ReflectionUtil.getAllFields(testClass);
			for (final Field f : fields) {
				f.setAccessible(true);
			}
			// This needs a no-argument constructor. Without one, NoSuchMethodException is caught
			// below and returned. An abstract class gives InstantiationException, which is
			// returned the same way.
			final Constructor constructor = testClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			final Object instance;
			try {
				instance = constructor.newInstance();
			} catch (IllegalAccessException | InvocationTargetException | NoClassDefFoundError e) {
				// An exception thrown inside the constructor is returned still wrapped in
				// InvocationTargetException.
				return Collections.singletonList(e);
			}
			testMethod.setAccessible(true);
			try {
				// The method is invoked with no arguments. Both catch branches wrap the exception
				// in a BaseException with a TestRunnerMessage and throw it, so the test's own
				// failure leaves this method and is never in the returned list.
				testMethod.invoke(instance);
			} catch (InvocationTargetException e) {
				throw new BaseException(new TestRunnerMessage(e));
			} catch (Exception e) {
				throw new BaseException(new TestRunnerMessage(e));
			}
		} catch (InstantiationException | NoSuchMethodException e) {
			return Collections.singletonList(e);
		}
		return new ArrayList<>();
	}
}
