package com.zalviren.inject;

import com.zalviren.tir.model.call.CallSiteHelper;
import com.zalviren.tir.step.reflection.ReflectiveFieldWriteStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.steps.values.LValue;

import java.util.Collections;
import java.util.List;

/** Steps that put a value in a field of an object of the test. */
public final class FieldSteps {

  private FieldSteps() {
  }

  /**
   * Sets the named field of the object to the value. Injected fields are usually private, so the
   * field is written through reflection.
   */
  public static List<LValue> setField(final CallSiteHelper callSite, final LValue object,
      final String fieldName, final LValue value) {
    final Step target = (Step) object;
    return Collections.singletonList(
        new ReflectiveFieldWriteStep(target.getType(), target, fieldName, (Step) value));
  }
}
