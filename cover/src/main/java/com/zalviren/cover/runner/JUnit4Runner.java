/*
 * Runs a JUnit 4 test class, or one method of it, through JUnit 4 proxies made by the factory in
 * this runner's service registry, and turns the outcome into a list of Throwables. A text listener
 * reports progress to the test output stream, and the run itself happens inside a
 * ScopedSysoutFilter scope. An empty list means success, and each failed test adds its exception.
 */
package com.zalviren.cover.runner;

import com.zalviren.cover.commons.io.OutputStreams;
import com.zalviren.cover.commons.io.ScopedSysoutFilter;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.proxy.registry.ServiceRegistry;
import com.zalviren.fuzztest.shared.proxy.junit4.IFailure;
import com.zalviren.fuzztest.shared.proxy.junit4.IJUnitCore;
import com.zalviren.fuzztest.shared.proxy.junit4.IRequest;
import com.zalviren.fuzztest.shared.proxy.junit4.IResult;
import com.zalviren.fuzztest.shared.proxy.junit4.JUnit4Factories;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class JUnit4Runner extends Runner {

	public JUnit4Runner(ClassLoader loader) {
		super(loader);
	}

	private static final Logger logger = LoggerFactory.getLogger(JUnit4Runner.class);

	/**
	 * Custom code in order to run the test and return the failures as a list of Throwables
	 */
	@Override
	public final List<Throwable> runTest(Class testClass, @Nullable String methodName) {
		// The registry was built for the class loader passed to the constructor, so the factory
		// and every proxy it makes belong to that loader.
		JUnit4Factories jUnit4Factories = (JUnit4Factories)this.registry.getFactory(ServiceRegistry.FactoryType.JUnit4Factory);
		IJUnitCore junit = jUnit4Factories.makeJUnitCore();

		final IRequest request;
		// A null method name runs the whole class, and any other name runs only that method.
		if (methodName == null) {
			request = jUnit4Factories.requestClass(testClass);
		} else {
			request = jUnit4Factories.requestMethod(testClass, methodName);
		}
		final IResult result;

		// The listener has to be added before run so that it receives the run's events.
		junit.addListener(jUnit4Factories.makeTextListener(new PrintStream(OutputStreams.testOutput)));
		// Try-with-resources closes the filter even if run throws, and any Exception from run, or
		// from opening or closing the filter, comes back as a one-element list instead of
		// propagating.
		try (ScopedSysoutFilter ignored = new ScopedSysoutFilter()) {
			result = junit.run(request);
		} catch (Exception e) {
			return Arrays.asList(new Throwable[]{e});
		}
		if (!result.wasSuccessful()) {
			// Each failure becomes its exception, so two failed methods give a two-element list.
			return (List)result.getFailures().stream().map(IFailure::getException).collect(Collectors.toList());
		}
		return new ArrayList<>();
	}
}
