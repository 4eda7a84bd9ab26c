package com.zalviren.cover.commons.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class SuppliersTest {

  @Test
  @Timeout(10)
  void retriesTheDelegateAfterItThrewAnError() {
    AtomicInteger calls = new AtomicInteger();
    Supplier<String> memoized = Suppliers.memoize(() -> {
      if (calls.incrementAndGet() == 1) {
        throw new NoClassDefFoundError("Missing");
      }
      return "value";
    });

    assertThrows(NoClassDefFoundError.class, memoized::get);
    assertEquals("value", memoized.get());
  }
}
