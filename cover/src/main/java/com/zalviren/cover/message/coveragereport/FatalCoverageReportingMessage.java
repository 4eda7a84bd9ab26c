package com.zalviren.cover.message.coveragereport;

/**
 * Marker class for fatal messages from handling JaCoCo related files and actions, whether inside
 * the build system, or when directly handling the report
 */
public abstract class FatalCoverageReportingMessage extends CoverageReportingMessage {}
