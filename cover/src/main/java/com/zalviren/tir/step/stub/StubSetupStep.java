package com.zalviren.tir.step.stub;

import com.zalviren.tir.terms.model.StubbingTerm;

/** A step that stubs a method of a mock. */
public interface StubSetupStep extends StubbingTerm {
}
