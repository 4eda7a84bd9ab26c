package com.zalviren.combiner.combine;

import com.zalviren.shaded.com.github.javaparser.printer.configuration.PrinterConfiguration;

/** Rewrites the printed output unit. */
public interface PrintTransform {

  /** Returns the rewritten text, or null to stop the chain. */
  String transformPrinted(String printed, PrinterConfiguration configuration);
}
