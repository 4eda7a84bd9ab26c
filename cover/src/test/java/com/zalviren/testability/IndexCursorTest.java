package com.zalviren.testability;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.api.Test;

class IndexCursorTest {

  @Test
  void scansToAndRemovesFromAKey() {
    IndexCursor cursor = new IndexCursor();
    cursor.commit(2);
    assertDoesNotThrow(() -> cursor.scanTo("demo.Calc"));
    assertDoesNotThrow(() -> cursor.removeFrom("demo.Calc"));
  }
}
