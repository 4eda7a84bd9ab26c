package com.zalviren.cover.runner;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.config.FuzzTestConfigBuilder;
import com.zalviren.fuzztest.errors.ExecutionOptions;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Stand-in for running the older fuzz engine. The command creates the essential tests of one
 * method with that engine generation (FuzzTestRunner and its generators, left out of the build
 * with the rest of 006's fuzz engine), so it creates none and reports a run that did not succeed.
 * Its options travel to the assertion-suggestion service as they are.
 */
public class EssentialTestsCommand {
  private static final Logger logger = LoggerFactory.getLogger(EssentialTestsCommand.class);

  public String methodName = "";
  public String logLevel = "";
  public String indexPath = "";
  public String configFile = "";
  public String reportFileName = "";
  public String outputDir = "";
  public int timeout;
  public String classPath = "";
  public int dFuzzCount;
  public List<String> mockPrefixes = new ArrayList<>();

  public EssentialTestsCommand configure(FuzzTestConfigBuilder builder) {
    return this;
  }

  public ExecutionOptions execute() {
    logger.warn("No essential tests for {}: the engine that creates them is not in this build.",
        methodName);
    return ExecutionOptions.create();
  }
}
