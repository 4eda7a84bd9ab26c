package com.zalviren.fuzztest.candidates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.fuzztest.selection.MethodSelector;

import java.util.AbstractQueue;
import java.util.AbstractSequentialList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The fixed implementations of library types. */
class SubtypeIndexTest {

  @Test
  void fixedImplementationsLoadAndFitTheType() throws ClassNotFoundException {
    SubtypeIndex index = new SubtypeIndex(null, new MethodSelector(), "");
    for (Class<?> type : List.of(Map.Entry.class, AbstractSequentialList.class, AbstractQueue.class)) {
      List<String> names = index.implementationsOf(type, 15);
      assertFalse(names.isEmpty(), type.getName());
      for (String name : names) {
        assertTrue(type.isAssignableFrom(Class.forName(name)), name);
      }
    }
  }
}
