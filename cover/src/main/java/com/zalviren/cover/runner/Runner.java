package com.zalviren.cover.runner;

import com.zalviren.cover.proxy.registry.ServiceRegistry;

import java.util.List;

import javax.annotation.Nullable;

/**
 * An empty returned list means the run passed. A null method name selects the whole class, except
 * in PlainRunner.
 */
public abstract class Runner {
	protected final ServiceRegistry registry;

	/**
	 * Framework factories are resolved through a registry tied to the given class loader.
	 */
	protected Runner(ClassLoader loader) {
		this.registry = ServiceRegistry.forClassLoader(loader);
	}

	/**
	*  run the test and takes as input a test class and a test method name
	*/
	public abstract List<Throwable> runTest(Class testClass, @Nullable String methodName);
}
