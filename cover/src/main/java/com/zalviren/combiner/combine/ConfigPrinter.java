package com.zalviren.combiner.combine;

import com.zalviren.shaded.com.github.javaparser.ast.Node;
import com.zalviren.shaded.com.github.javaparser.printer.DefaultPrettyPrinter;
import com.zalviren.shaded.com.github.javaparser.printer.Printer;
import com.zalviren.shaded.com.github.javaparser.printer.configuration.PrinterConfiguration;

/** Prints the merged unit with the combiner's printer configuration. */
final class ConfigPrinter implements Printer {

  private PrinterConfiguration configuration;

  ConfigPrinter(PrinterConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public String print(Node node) {
    return new DefaultPrettyPrinter(configuration).print(node);
  }

  @Override
  public Printer setConfiguration(PrinterConfiguration configuration) {
    this.configuration = configuration;
    return this;
  }

  @Override
  public PrinterConfiguration getConfiguration() {
    return configuration;
  }
}
