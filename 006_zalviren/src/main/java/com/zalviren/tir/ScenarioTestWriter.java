package com.zalviren.tir;

public class ScenarioTestWriter {
}
