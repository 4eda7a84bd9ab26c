package com.zalviren.tir.replay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zalviren.tir.step.ImmediateStep;
import com.zalviren.tir.step.array.ArrayLengthStep;
import com.zalviren.tir.step.field.FieldReadStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

import java.util.Arrays;
import java.util.Collections;
import org.junit.jupiter.api.Test;

/** The replay of steps that reach through a null value. */
class TestReplayerTest {

  public static final class Box {
    public int size;
  }

  private TestReplayer replay(Step... steps) {
    return new TestReplayer(getClass().getClassLoader(), Collections.emptyList())
        .run(Arrays.asList(steps), -1, false);
  }

  @Test
  void readingAFieldOrTheLengthOfNullEndsTheRunWithANullPointerException() {
    ImmediateStep box = new ImmediateStep(TypeInfo.of(Box.class), null);
    FieldReadStep size = new FieldReadStep(TypeInfo.of(Box.class), box, "size");
    TestReplayer run = replay(box, size);
    assertInstanceOf(NullPointerException.class, run.getException());
    assertSame(size, run.getFailingStep());
    assertFalse(run.isComplete());

    ImmediateStep array = new ImmediateStep(TypeInfo.of(int[].class), null);
    ArrayLengthStep length = new ArrayLengthStep(array);
    assertInstanceOf(NullPointerException.class, replay(array, length).getException());
  }
}
