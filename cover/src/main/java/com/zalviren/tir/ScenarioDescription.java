package com.zalviren.tir;

public class ScenarioDescription {
}
