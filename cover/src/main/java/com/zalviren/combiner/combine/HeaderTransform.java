package com.zalviren.combiner.combine;

import com.zalviren.shaded.com.github.javaparser.printer.configuration.PrinterConfiguration;

/** The last transform of the printed output; the header is printed with the unit, so as is. */
final class HeaderTransform implements PrintTransform {

  @Override
  public String transformPrinted(String printed, PrinterConfiguration configuration) {
    return printed;
  }
}
