package com.zalviren.fuzztest.errors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.indexer.MethodSignature;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ErrorReportTest {

  private static String main(String... args) {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      ErrorReport.main(args);
    } finally {
      System.setOut(out);
    }
    return bytes.toString();
  }

  @Test
  void printsTheCountsPerCodeOfAWrittenReport(@TempDir Path dir) throws Exception {
    ErrorReport report = new ErrorReport();
    report.add(MethodSignature.parse("a(I)V"), new ReportedError("R1", "Rare", "d", "h"));
    report.add(MethodSignature.parse("b()V"), new ReportedError("C1", "Common", "y", "h"));
    report.add(MethodSignature.parse("c()V"), new ReportedError("C1", "Other", "x", "h"));
    Path file = dir.resolve("report.json");
    try (Writer writer = Files.newBufferedWriter(file)) {
      report.writeJson(writer);
    }

    assertEquals("\n== begin report ==\nFile: '" + file + "':\nStatistics:\n"
        + "     0  Methods to test\n"
        + "     2  Error C1: Other\n"
        + "     1  Error R1: Rare\n"
        + "== end report ==\n\n", main(file.toString()));
  }

  @Test
  void withoutFilesPrintsTheUsage() {
    assertTrue(main().startsWith("Usage: "));
  }
}
