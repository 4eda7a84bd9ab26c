package com.zalviren.tir.replay.scenario.mock;

public class MockMethodInvocations {
}
