/*
 * Runs a JUnit 5 class or method through a platform launcher made by proxy factories, and returns
 * the exceptions of failed tests. The launcher gets only the Jupiter and Vintage engines whose
 * classes load, and it falls back to the default launcher if that configuration cannot be built. A
 * named method is checked by reflection before anything runs. A summary listener records the run,
 * and its counts decide the result.
 */
package com.zalviren.cover.runner;

import com.zalviren.cover.commons.io.ScopedSysoutFilter;
import com.zalviren.cover.commons.reflect.ReflectionUtil;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.proxy.registry.ServiceRegistry;
import com.zalviren.fuzztest.shared.proxy.junit5.IDiscoverySelector;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncher;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncherDiscoveryRequest;
import com.zalviren.fuzztest.shared.proxy.junit5.ISummaryGeneratingListener;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestEngine;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestExecutionSummary;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestExecutionSummaryFailure;
import com.zalviren.fuzztest.shared.proxy.junit5.JUnit5Factories;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class JUnit5Runner extends Runner {
	private static final Logger logger = LoggerFactory.getLogger(JUnit5Runner.class);

	public JUnit5Runner(ClassLoader loader) {
		super(loader);
	}

	/**
	 * discover all engines supported by the current JUnit 5 installation.
	 *
	 * @return list of usable {@code ITestEngine}s
	 */
	private static List<ITestEngine> collectEngines(JUnit5Factories jUnit5Factories) {
		// Each engine is added only if its classes can be loaded, and a NoClassDefFoundError is
		// swallowed, so the list may hold zero, one or two engines.
		List<ITestEngine> engines = new ArrayList<>();

		try {
			engines.add(jUnit5Factories.makeJupiterTestEngine());
		} catch (NoClassDefFoundError e) {
			// ignore
		}

		try {
			engines.add(jUnit5Factories.makeVintageTestEngine());
		} catch (NoClassDefFoundError e) {
			// ignore
		}

		return engines;
	}

	/**
	 * Custom runner for JUnit 5
	 */
	@Override
	public final List<Throwable> runTest(Class testClass, @Nullable String methodName) {
		final JUnit5Factories jUnit5Factories;
		try {
			jUnit5Factories = (JUnit5Factories)this.registry.getFactory(ServiceRegistry.FactoryType.JUnit5Factory);
		} catch (NoClassDefFoundError e) {
			throw e;
		}

		ILauncher launcher;

		try {
			// With auto-registration off, the launcher uses only the engines collected here.
			launcher = jUnit5Factories.launcherFactoryCreate(
				jUnit5Factories.launcherConfigBuilder()
					.enableTestEngineAutoRegistration(false) // Use only TestEngines discovered by way of {@link #collectEngines}.
					.addTestEngines(collectEngines(jUnit5Factories).toArray(new ITestEngine[]{}))
					.build()
			);
		} catch (NoClassDefFoundError e) {
			// If building the configured launcher hits a NoClassDefFoundError, the no-argument
			// launcher factory is used instead.
			launcher = jUnit5Factories.launcherFactoryCreate();
		}

		// This check matches on the name only, so any overload counts as a match. A missing name
		// returns one IllegalArgumentException, and no listener is registered and nothing is
		// executed.
		if (methodName != null) {
			// Report a missing method instead of running the launcher
			if (!ReflectionUtil.anyMethodMatches(testClass, method -> methodName.equals(method.getName()))) {
				return Collections.singletonList(new IllegalArgumentException("No method matching the given name"));
			}
		}

		final ISummaryGeneratingListener result;

		// The listener is registered before execute so that its summary covers this run.
		result = jUnit5Factories.makeSummaryGeneratingListener();
		launcher.registerTestExecutionListeners(result);
		final IDiscoverySelector selector;

		// A null method name selects the whole class, and any other name selects that method.
		if (methodName == null) {
			selector = jUnit5Factories.selectClass(testClass);
		} else {
			selector = jUnit5Factories.selectMethod(testClass, methodName);
		}
		final ILauncherDiscoveryRequest launcherDiscoveryRequest = jUnit5Factories.launcherDiscoveryRequestBuilderRequest()
			.selectors(selector)
			.build();

		// Exceptions thrown by execute are not caught here and reach the caller. The filter scope
		// still closes.
		try (ScopedSysoutFilter ignored = new ScopedSysoutFilter()) {
			launcher.execute(launcherDiscoveryRequest);
		}

		final ITestExecutionSummary summary;

		summary = result.getSummary();

		// This is checked before failures, so a class that has no tests returns one "No runnable
		// methods" exception, even if the named method exists.
		if (summary.getTestsFoundCount() == 0) {
			return Collections.singletonList(new Exception("No runnable methods"));
		}
		if (0 < summary.getTotalFailureCount()) {
			// Each failure becomes its exception. With no failures an immutable empty list is
			// returned.
			return (List)summary.getFailures().stream().map(ITestExecutionSummaryFailure::getException).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}
}
