package com.zalviren.cover.commons.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class DumpOutputToLogsTest {

  @Test
  void keepsTheLastLineWithoutNewlineAtClose() {
    DumpOutputToLogs capture = new DumpOutputToLogs();
    System.out.print("first\nlast");
    capture.close();
    assertEquals(Arrays.asList("out first", "out last"), capture.getStdOutLines());
  }
}
