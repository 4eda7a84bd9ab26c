package com.zalviren.tir.analysis.scenario.mocks;

public class SimpleMockMethodInvocations {
}
