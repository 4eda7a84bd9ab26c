package com.zalviren.shaded.cover.ris.runtime;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

class SpringContextRecorderTest {

  @Test
  void aBeanThatCannotBeFetchedIsSkippedAndTheContextStillRecorded() {
    GenericApplicationContext context = new GenericApplicationContext();
    context.registerBean("failing", Failing.class, definition -> definition.setScope("prototype"));
    context.refresh();
    assertDoesNotThrow(() -> SpringContextRecorder.recordContext(context));
  }

  public static class Failing {
    public Failing() {
      throw new IllegalStateException("cannot be created");
    }
  }
}
