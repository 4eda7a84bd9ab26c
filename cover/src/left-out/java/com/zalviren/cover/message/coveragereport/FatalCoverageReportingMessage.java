/*
 * Abstract coverage-report message subtype, declaring no members of its own.
 */
package com.zalviren.cover.message.coveragereport;

public abstract class FatalCoverageReportingMessage extends CoverageReportingMessage {}
