/*
 * Abstract base for coverage-report messages, adding no members to BaseMessage.
 */
package com.zalviren.cover.message.coveragereport;

import com.zalviren.cover.message.BaseMessage;

public abstract class CoverageReportingMessage extends BaseMessage {}
