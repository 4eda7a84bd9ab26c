package com.zalviren.cover.message.coveragereport;

import com.zalviren.cover.message.BaseMessage;

/**
 * Marker class for messages from handling JaCoCo related files and actions, whether inside the
 * build system, or when directly handling the report
 */
public abstract class CoverageReportingMessage extends BaseMessage {}
