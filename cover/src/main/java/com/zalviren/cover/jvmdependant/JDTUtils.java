package com.zalviren.cover.jvmdependant;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;

public class JDTUtils {
  public static int getLatestSupportedJavaLanguageSpecificationVersion() {
    // Always returns the latest language specification version supported by the bundled JDT.
    return AST.getJLSLatest();
  }
}
