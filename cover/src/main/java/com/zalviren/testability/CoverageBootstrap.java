/*
 * Declares only a class-level logger; the class has no other members.
 */
package com.zalviren.testability;

import com.zalviren.cover.logging.LoggerFactory;

import org.slf4j.Logger;

public class CoverageBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(CoverageBootstrap.class);
}
