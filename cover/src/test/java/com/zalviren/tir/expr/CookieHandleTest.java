package com.zalviren.tir.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.tir.term.executable.Term;
import org.junit.jupiter.api.Test;

class CookieHandleTest {

  @Test
  void aCopyOfAPlaceholderIsStillThePlaceholderToFill() {
    final CookieHandle copy = CookieHandle.placeholder(Term.of(String.class), "name").copy();
    assertTrue(copy.isPlaceholder());
    assertEquals("name", copy.getName());
  }
}
