/*
 * A scenario source that never yields a plan. Both plan-building methods throw a BaseException
 * carrying the message given at construction, so the failure surfaces wherever a plan is
 * requested.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.fuzztest.session.AbstractScenarioSource;
import com.zalviren.fuzztest.session.TestPlan;

@DoesNotCallUserCode
public class FailingFuzzHandler extends AbstractScenarioSource {

  private final BaseMessage message;

  @DoesNotCallUserCode
  public FailingFuzzHandler(MethodGroup targets, BaseMessage message) {
    super(targets);
    this.message = message;
  }

  @Override
  public final String describe() {
    return "SeF";
  }

  @Override
  @DoesNotCallUserCode
  public TestPlan buildPlan() {
    // The same stored message is thrown on every call, and no plan is returned.
    throw new BaseException(this.message);
  }

  @Override
  @DoesNotCallUserCode
  public TestPlan buildFallbackPlan() {
    throw new BaseException(this.message);
  }
}
