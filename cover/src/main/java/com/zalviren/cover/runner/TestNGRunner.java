/*
 * Runs a TestNG class or a single method through proxies made by the registry's TestNG factory. A
 * listener added before the run collects the failed tests, which are returned when TestNG reports
 * a failure, and an exception thrown by the run is returned as a one-element list.
 */
package com.zalviren.cover.runner;

import com.zalviren.cover.commons.io.ScopedSysoutFilter;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.proxy.registry.ServiceRegistry;
import com.zalviren.fuzztest.shared.proxy.testng.ITestListener;
import com.zalviren.fuzztest.shared.proxy.testng.ITestNG;
import com.zalviren.fuzztest.shared.proxy.testng.TestNGFactories;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class TestNGRunner extends Runner {
	private static final Logger logger = LoggerFactory.getLogger(TestNGRunner.class);

	public TestNGRunner(ClassLoader loader) {
		super(loader);
	}

	/**
	 * Custom code in order to run the test and return the failures as a list of Throwables
	 */
	@Override
	public final List<Throwable> runTest(Class testClass, @Nullable String methodName) {
		TestNGFactories testNGFactories = (TestNGFactories)this.registry.getFactory(ServiceRegistry.FactoryType.TestNGFactory);
		ITestNG testNG = testNGFactories.makeTestNG();
		// A null method name runs the whole class, and any other name runs only that method.
		if (methodName != null) {
			testNG.setMethod(testClass, methodName);
		} else {
			testNG.setClass(testClass);
		}
		// The listener must be attached before run. Its failed-test list is what gets returned
		// later.
		ITestListener result = testNGFactories.makeTextListener();
		testNG.addListener(result);

		// An Exception from run, or from opening or closing the filter, is returned instead of
		// propagating.
		try (ScopedSysoutFilter ignored = new ScopedSysoutFilter()) {
			testNG.run();
		} catch (Exception e) {
			return Arrays.asList(new Throwable[]{e});
		}

		// TestNG itself decides whether any test failed, and the listener's list is returned as it
		// is.
		if (testNG.hasFailure()) {
			return result.getFailedTests();
		}
		return new ArrayList<>();
	}
}
