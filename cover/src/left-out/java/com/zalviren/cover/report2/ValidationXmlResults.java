/*
 * Holds the paths of validation XML results and prints them as the list's own string. It also
 * joins a qualified name's qualifier and name with a dot, so qualifier "a.b" and name "C" give
 * "a.b.C".
 */
package com.zalviren.cover.report2;

import com.zalviren.cover.commons.adt.QualifiedName;
import com.zalviren.cover.logging.LoggerFactory;

import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;

public class ValidationXmlResults {

  private static final Logger logger = LoggerFactory.getLogger(ValidationXmlResults.class);

  private List<Path> paths;

  @Override
  public String toString() {
    return paths.toString();
  }

  private static String toQualifiedName(QualifiedName qualifiedName) {
    return String.format("%s.%s", qualifiedName.qualifier, qualifiedName.name);
  }
}
