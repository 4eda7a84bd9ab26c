package com.zalviren.testability;

import com.zalviren.cover.logging.LogConfig;

import org.slf4j.Logger;

/**
 * Holds only a logger; TestabilityAnalyzer also creates its logger under this class.
 */
public class CoverageBootstrap {
    private static final Logger LOGGER = LogConfig.getLogger(CoverageBootstrap.class);
}
