package com.zalviren.cover.commons.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class ConsoleCaptureTest {

  @Test
  void keepsTheLastLineWithoutNewlineAtClose() throws ReflectiveOperationException {
    ConsoleCapture capture = new ConsoleCapture();
    System.out.print("first\nlast");
    capture.close();
    Field captured = ConsoleCapture.class.getDeclaredField("captured");
    captured.setAccessible(true);
    assertEquals(Arrays.asList("out first", "out last"), (List<?>) captured.get(capture));
  }
}
