package com.zalviren.shaded.cover.ris.runtime;

import com.zalviren.shaded.cover.ris.transform.InstrumentingTransformer;
import com.zalviren.shaded.cover.ris.transform.decision.AccessorDecider;

/**
 * Descriptor for a tracked member (method or constructor).
 */
public final class TrackedMember {
  /**
   * The member id.
   */
  public final int memberId;

  /**
   * The member metadata.
   */
  public final MethodId descriptor;

  /**
   * Whether the member is to be instrumented.
   */
  public final boolean target;

  /**
   * Whether the member's class is a metadata class.
   */
  public final boolean isStatic;

  /**
   * Whether the member is executable and an extended getter.
   */
  public final boolean isInstrumentable;

  /**
   * Remaining calls to record.
   */
  int remainingCalls;

  /**
   * Whether all calls have been recorded.
   */
  public boolean exhausted;

  public TrackedMember(MethodId descriptor, int memberId, boolean target, int maxIpm) {
    // Checked only with assertions enabled. Otherwise a negative value is stored and, like zero,
    // means claimInvocation never claims this member.
    assert (maxIpm >= 0) : "The max IPM must be a non-negative number";
    this.memberId = memberId;
    this.descriptor = descriptor;
    this.target = target;
    this.isStatic = InstrumentingTransformer.isMetadataClass(descriptor.className);
    this.isInstrumentable = descriptor.kind.isExecutable()
        && AccessorDecider.isExtendedGetter(descriptor.methodName, descriptor.descriptor);
    // Decremented only by claimInvocation. Starting at 0, the member is never claimed and
    // exhausted stays false.
    this.remainingCalls = maxIpm;
    this.exhausted = false;
  }

  @Override
  public final String toString() {
    return this.descriptor + ", target " + target + ", count " + remainingCalls;
  }

}
