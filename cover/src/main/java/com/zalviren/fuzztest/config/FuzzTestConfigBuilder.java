package com.zalviren.fuzztest.config;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.system.ComplianceLevel;
import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.utils.DefaultConfiguration;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The configuration builder of the fuzz engine that an EssentialTestsCommand runs: the fuzz test
 * session's configuration over the project's class path, as the command-line session builds it,
 * with the tests going to the output directory. A timeout (seconds, the per-method soft timeout)
 * or fuzz count (the fuzzing iterations) of 0 keeps the default.
 */
public final class FuzzTestConfigBuilder {

  public Configuration build(final String classPath, final Path outputDir,
      final List<String> mockPrefixes, final int timeout, final int dFuzzCount) {
    final Configuration configuration = Configuration.buildConfiguration(
            DefaultConfiguration.getDefaultWorkingDirectory(), Classpath.parseClasspath(classPath))
        .withTestOutputDirectory(outputDir)
        .withObserverMethodSpecification(new MethodSpecification())
        .withComplianceLevel(ComplianceLevel.getDefault())
        .withMockPrefixes(new ArrayList<>(mockPrefixes))
        .withPerMethodTimeouts(timeout > 0
            ? new Timeouts(Duration.ofSeconds(timeout), DefaultConfiguration.PER_METHOD_HARD_TIMEOUT,
                DefaultConfiguration.SPRING_STARTUP_TIMEOUT)
            : CommonsDefaults.PER_METHOD_TIMEOUTS);
    return dFuzzCount > 0 ? configuration.withFuzzingIterations(dFuzzCount) : configuration;
  }
}
