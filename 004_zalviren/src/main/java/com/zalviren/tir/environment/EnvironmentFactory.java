package com.zalviren.tir.environment;

public class EnvironmentFactory {
}
