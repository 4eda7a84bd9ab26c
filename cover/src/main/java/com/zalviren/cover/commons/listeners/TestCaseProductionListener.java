package com.zalviren.cover.commons.listeners;

/**
 * A listener that is interested in the test creation lifecycle and the timings.
 *
 */
public interface TestCaseProductionListener extends TestCreationListener, TimingsListener, VerificationListener {

}
