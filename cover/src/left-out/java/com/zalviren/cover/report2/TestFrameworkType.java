/*
 * Records which test framework a project uses, decided solely by whether a JUnit Jupiter path is
 * present. Equality, hashing and the printed name all derive from that one nullable path.
 */
package com.zalviren.cover.report2;

import com.zalviren.cover.logging.LoggerFactory;

import java.nio.file.Path;
import java.util.Objects;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class TestFrameworkType {
  private static final Logger logger = LoggerFactory.getLogger(TestFrameworkType.class);

  /** When non-null uses JUnit Jupiter as opposed to Junit4 / TestNG */
  @Nullable private Path jupiterPath;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    TestFrameworkType that = (TestFrameworkType) o;
    return Objects.equals(jupiterPath, that.jupiterPath);
  }

  @Override
  public int hashCode() {
    return Objects.hash(jupiterPath);
  }

  @Override
  public String toString() {
    // Any non-null path, whatever it points to, is reported as JUnit Jupiter.
    return jupiterPath == null ? "JUnit 4, TestNG, or unknown" : "JUnit Jupiter";
  }
}
