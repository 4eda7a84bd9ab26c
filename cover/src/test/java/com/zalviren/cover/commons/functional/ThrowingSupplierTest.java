package com.zalviren.cover.commons.functional;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class ThrowingSupplierTest {

  @Test
  void applyThrowsTheDeclaredCheckedException() {
    ThrowingSupplier<String, IOException> supplier = () -> {
      throw new IOException("unreadable");
    };
    assertThrows(IOException.class, supplier::apply);
  }
}
