/*
 * Joins the test-case production listener and change-set sink contracts into a single type.
 */
package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.listeners.TestCaseProductionListener;

public interface CoverageContext extends TestCaseProductionListener, ChangeSetSink {}
