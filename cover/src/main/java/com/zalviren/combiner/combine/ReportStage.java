package com.zalviren.combiner.combine;

import java.util.function.BiConsumer;

/** Output stage that holds where renamed names (old name, new name) are reported. */
final class ReportStage implements UnitStage {

  private final BiConsumer<String, String> nameRewriteReport;

  ReportStage(BiConsumer<String, String> nameRewriteReport) {
    this.nameRewriteReport = nameRewriteReport;
  }
}
