package com.zalviren.fuzztest.scoring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.tir.model.types.jvm.TypeFactory;
import org.junit.jupiter.api.Test;

/** The scorer lowers the value of empty and zero inputs. */
class ZeroValueScorerTest {

  @Test
  void emptyPrimitiveArrayIsScoredAsEmpty() {
    assertEquals(2, new ZeroValueScorer().score(TypeFactory.forClass(int[].class), new int[0], 10));
  }
}
