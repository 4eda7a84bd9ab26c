package com.zalviren.tir.replay.scenario.mock;

/** The invocations of the mocks of a replayed scenario. */
public class MockMethodInvocations extends com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations {
}
