package com.zalviren.tir.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The reserved words of Java, which cannot name a variable. */
public final class JavaKeywords {

  private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
      "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
      "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally",
      "float", "for", "goto", "if", "implements", "import", "instanceof", "int", "interface",
      "long", "native", "new", "package", "private", "protected", "public", "return", "short",
      "static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws",
      "transient", "try", "void", "volatile", "while", "true", "false", "null", "var", "_"));

  private JavaKeywords() {
  }

  public static boolean isKeyword(final String word) {
    return KEYWORDS.contains(word);
  }
}
