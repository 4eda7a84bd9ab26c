package com.zalviren.combiner.combine.naming;

import com.zalviren.combiner.combine.PrintTransform;
import com.zalviren.combiner.combine.StringTransform;
import com.zalviren.shaded.com.github.javaparser.printer.configuration.PrinterConfiguration;

/**
 * The names transform of the combiner's text: it runs on the source text before parsing and on
 * the printed output. Names are kept as they are written, so both directions return the text
 * unchanged.
 */
public final class NameTransform implements StringTransform, PrintTransform {

  @Override
  public String transform(String source) {
    return source;
  }

  @Override
  public String transformPrinted(String printed, PrinterConfiguration configuration) {
    return printed;
  }
}
