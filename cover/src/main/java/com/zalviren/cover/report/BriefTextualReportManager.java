/*
 * Abstract textual report manager adding no members beyond its interface.
 */
package com.zalviren.cover.report;

public abstract class BriefTextualReportManager implements TextualReportManager {
}
