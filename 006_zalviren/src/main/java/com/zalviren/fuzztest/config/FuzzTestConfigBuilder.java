package com.zalviren.fuzztest.config;

/**
 * Stand-in. The configuration builder of the fuzz engine that an EssentialTestsCommand runs. That
 * engine generation (FuzzTestRunner, its configuration and generators) is not in the build, so
 * there is nothing to configure.
 */
public final class FuzzTestConfigBuilder {
}
