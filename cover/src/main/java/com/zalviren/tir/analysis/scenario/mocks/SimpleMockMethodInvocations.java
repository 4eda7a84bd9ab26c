package com.zalviren.tir.analysis.scenario.mocks;

import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;

/** The invocations of the mocks of a run, tracked without recording their arguments elsewhere. */
public class SimpleMockMethodInvocations extends MockMethodInvocations {
}
