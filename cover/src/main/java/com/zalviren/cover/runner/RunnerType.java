/*
 * Maps each runner kind to a new Runner for the given class loader, with None using PlainRunner's
 * framework-free reflection.
 */
package com.zalviren.cover.runner;

public enum RunnerType {
	None {
		@Override
		public final Runner getRunner(ClassLoader loader) {
			return new PlainRunner(loader);
		}
	},
	JUnit4 {
		@Override
		public final Runner getRunner(ClassLoader loader) {
			return new JUnit4Runner(loader);
		}
	},
	JUnit5 {
		@Override
		public final Runner getRunner(ClassLoader loader) {
			return new JUnit5Runner(loader);
		}
	},
	TestNG {
		@Override
		public final Runner getRunner(ClassLoader loader) {
			return new TestNGRunner(loader);
		}
	};

	/**
	 * Each call builds a new runner, which calls ServiceRegistry.forClassLoader again for the
	 * loader.
	 */
	public abstract Runner getRunner(ClassLoader loader);
}
