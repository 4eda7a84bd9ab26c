package com.zalviren.tir.steps.core.actions;

import com.zalviren.tir.steps.base.mocking.CallRealMethodSpec;

/** The stubbed method calls the real method. */
public class CallRealMethodAction extends CallRealMethodSpec {
}
