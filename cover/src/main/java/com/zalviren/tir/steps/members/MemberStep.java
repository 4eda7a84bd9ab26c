package com.zalviren.tir.steps.members;

import com.zalviren.tir.steps.model.Step;

/** A step that uses a member of the value of another step. */
public interface MemberStep {

  /** The step whose member is used; none for static members. */
  Step getOwner();
}
