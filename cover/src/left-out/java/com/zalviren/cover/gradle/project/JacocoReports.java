/*
 * Reads where a JaCoCo report task writes its XML report, either through the deprecated
 * destination getter or through the output-location provider.
 */
package com.zalviren.cover.gradle.project;

import java.io.File;

import org.gradle.testing.jacoco.tasks.JacocoReport;

final class JacocoReports {

  @SuppressWarnings("deprecation")
  private static File getXmlDestination(JacocoReport report) {
    return report.getReports().getXml().getDestination();
  }

  private static File getXmlOutputFile(JacocoReport report) {
    // get() throws if the output location has no value.
    return report.getReports().getXml().getOutputLocation().get().getAsFile();
  }
}
