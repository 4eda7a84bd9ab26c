/*
 * Carries one public final report version string, the same for every instance.
 */
package com.zalviren.cover.report;

public class ReportMetaData {

    public final String reportVersion = "2.5";

}
