package com.zalviren.cover.commons.parsing;

import com.zalviren.shaded.com.github.javaparser.ParserConfiguration;
import com.zalviren.shaded.com.github.javaparser.StaticJavaParser;

/**
 * Sets up the process's shared Java parser (the one StaticJavaParser uses) for the language level
 * that the combiner's own parsers read.
 */
public final class ParserInitializer {
  private ParserInitializer() {}

  public static void initialize() {
    StaticJavaParser.getParserConfiguration().setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_21);
  }
}
