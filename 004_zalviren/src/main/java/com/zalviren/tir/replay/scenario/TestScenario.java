package com.zalviren.tir.replay.scenario;

public class TestScenario {
}
