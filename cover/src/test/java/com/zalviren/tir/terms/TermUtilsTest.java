package com.zalviren.tir.terms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.tir.term.executable.Term;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class TermUtilsTest {

  static <K, V extends Number> Map<K, List<? extends V>> bounded() {
    return null;
  }

  @Test
  void resolvesVariablesInWildcardBounds() throws Exception {
    final Term type = Term.of(TermUtilsTest.class.getDeclaredMethod("bounded").getGenericReturnType());
    assertEquals("java.util.Map<java.lang.Object, java.util.List<? extends java.lang.Number>>",
        TermUtils.resolveTypeVariables(type, Set.of("K", "V")).toString());
  }
}
